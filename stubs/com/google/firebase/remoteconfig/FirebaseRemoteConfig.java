// Stand-in for Firebase Remote Config, written for this project: there is no remote config
// server here, so no values exist ("" and false for every key) and every fetch fails.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";

    private static FirebaseRemoteConfig sInstance;

    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            mSettings = settings;
        }
        return Tasks.forResult(null);
    }

    /** Always fails: there is no server to fetch from. */
    public Task<Boolean> fetchAndActivate() {
        long interval;
        synchronized (this) {
            interval = mSettings.getMinimumFetchIntervalInSeconds();
        }
        String message = "No remote config server is reachable (minimum fetch interval "
                + interval + " s)";
        Log.w(TAG, "fetchAndActivate: " + message);
        return Tasks.forException(new IllegalStateException(message));
    }

    /** No value is ever fetched, so every key reads as the empty string. */
    public String getString(String key) {
        return "";
    }

    /** No value is ever fetched, so every key reads as false. */
    public boolean getBoolean(String key) {
        return false;
    }
}
