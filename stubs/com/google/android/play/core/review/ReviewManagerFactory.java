// Stand-in for Play in-app review, written for this project: there is no Play Store here, so
// the review dialog cannot be shown; launching the flow is logged (tag "ReviewManager") instead.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new LocalReviewManager();
    }

    private static final class LocalReviewManager implements ReviewManager {

        private static final String TAG = "ReviewManager";

        @Override
        public Task<ReviewInfo> requestReviewFlow() {
            return Tasks.forResult(new ReviewInfo());
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            if (activity == null || reviewInfo == null) {
                return Tasks.forException(
                        new IllegalArgumentException("activity and reviewInfo must not be null"));
            }
            Log.i(TAG, "Review flow launched for " + activity.getClass().getName());
            return Tasks.forResult(null);
        }
    }
}
