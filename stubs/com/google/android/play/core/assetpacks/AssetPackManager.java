// Stand-in for Play asset delivery written for this project: fetches packs and reports their state.
package com.google.android.play.core.assetpacks;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

import java.util.List;

public interface AssetPackManager {
    void registerListener(AssetPackStateUpdateListener listener);

    Task<Void> fetch(List<String> packNames);

    /** Null while the pack has not arrived. */
    AssetPackLocation getPackLocation(String packName);

    /** Asks the user whether to load over mobile data: Activity.RESULT_OK or RESULT_CANCELED. */
    Task<Integer> showCellularDataConfirmation(Activity activity);
}
