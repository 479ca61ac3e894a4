// Stand-in for the Play install referrer library, written for this project: there is no Play
// Store here. Holds the referrer string read by InstallReferrerClient.
package com.android.installreferrer.api;

public class ReferrerDetails {

    private final String mInstallReferrer;

    ReferrerDetails(String installReferrer) {
        mInstallReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return mInstallReferrer;
    }
}
