// Stand-in for Play asset delivery written for this project: the states of a pack.
package com.google.android.play.core.assetpacks;

public final class AssetPackStatus {
    public static final int DOWNLOADING = 2;
    public static final int TRANSFERRING = 3;
    public static final int COMPLETED = 4;
    public static final int FAILED = 5;
    public static final int WAITING_FOR_WIFI = 7;

    private AssetPackStatus() {
    }
}
