// Stand-in for the Play install referrer library, written for this project: there is no Play
// Store here, so the referrer comes from the Java system property "installreferrer.referrer"
// (read at startConnection; missing means ""). The connection is reported OK asynchronously
// on the main looper.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InstallReferrerClient {

    /** Name of the system property that holds the referrer string. */
    private static final String REFERRER_PROPERTY = "installreferrer.referrer";

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private int mState = STATE_DISCONNECTED;
    private String mReferrer;

    private InstallReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final InstallReferrerStateListener listener) {
        final String referrer = System.getProperty(REFERRER_PROPERTY, "");
        synchronized (this) {
            mState = STATE_CONNECTING;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (InstallReferrerClient.this) {
                    if (mState != STATE_CONNECTING) {
                        // endConnection was called before the connection finished.
                        return;
                    }
                    mReferrer = referrer;
                    mState = STATE_CONNECTED;
                }
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
            }
        });
    }

    public synchronized void endConnection() {
        mState = STATE_DISCONNECTED;
        mReferrer = null;
    }

    public synchronized ReferrerDetails getInstallReferrer() {
        if (mState != STATE_CONNECTED) {
            throw new IllegalStateException(
                    "Service not connected. Start a connection before reading the referrer.");
        }
        return new ReferrerDetails(mReferrer);
    }

    public static final class Builder {

        private final Context mContext;

        private Builder(Context context) {
            mContext = context;
        }

        public InstallReferrerClient build() {
            if (mContext == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            return new InstallReferrerClient();
        }
    }

    public static final class InstallReferrerResponse {

        public static final int OK = 0;

        private InstallReferrerResponse() {
        }
    }
}
