// Stand-in for Firebase Crashlytics, written for this project: no crash reporting service here;
// exceptions and messages are written to the log with tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics sInstance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    /** Writes the exception at ERROR level, with its stack trace. */
    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with a null throwable");
            return;
        }
        Log.e(TAG, "recordException " + throwable, throwable);
    }

    /** Writes a breadcrumb message at INFO level. */
    public void log(String message) {
        Log.i(TAG, "log " + message);
    }
}
