// Stand-in for Play asset delivery written for this project: told of every state change of a pack.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
