// Stand-in for the Play install referrer library, written for this project: there is no Play
// Store here. Callback for the connection made by InstallReferrerClient.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {

    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
