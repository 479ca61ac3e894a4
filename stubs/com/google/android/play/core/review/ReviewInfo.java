// Stand-in for Play in-app review, written for this project: there is no Play Store here.
// A ReviewInfo is the token handed from requestReviewFlow to launchReviewFlow.
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
