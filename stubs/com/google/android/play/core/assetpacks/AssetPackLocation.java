// Stand-in for Play asset delivery written for this project: where an arrived pack's files are.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /** The pack's assets folder, without a trailing separator. */
    public String assetsPath() {
        return assetsPath;
    }
}
