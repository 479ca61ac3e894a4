// Stand-in for Play asset delivery written for this project: why a pack failed.
package com.google.android.play.core.assetpacks;

public final class AssetPackErrorCode {
    public static final int NO_ERROR = 0;
    public static final int PACK_UNAVAILABLE = -2;
    public static final int NETWORK_ERROR = -6;

    private AssetPackErrorCode() {
    }
}
