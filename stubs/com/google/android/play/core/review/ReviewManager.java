// Stand-in for Play in-app review, written for this project: there is no Play Store here.
// Requesting a review flow always succeeds; launching it only writes to the log.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface ReviewManager {

    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
