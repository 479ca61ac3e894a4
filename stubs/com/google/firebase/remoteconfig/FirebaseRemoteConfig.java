// Stand-in for Firebase Remote Config, written for this project: there is no remote config
// server here, so every fetch fails. The values a server would hand out are read from the
// system properties "remoteconfig.<key>" of this machine; a key without one has no value
// ("" and false), so the app's own defaults apply.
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

    public String getString(String key) {
        return System.getProperty("remoteconfig." + key, "");
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
