// Stand-in for Google Mobile Ads, written for this project: there is no ad server here.
// An ad request carries no options in this project.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
