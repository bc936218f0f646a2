/*
 * Asks the Play in-app review library for review info, and once that request succeeds launches the
 * review flow on the given activity; each outcome is only logged. Both steps are asynchronous, so
 * askUserForReview returns before anything is shown.
 */
package com.fenvanor.ai.Others;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class InAppReviews {

    public void askUserForReview(Activity activity)
    {
         //declare the manager
        ReviewManager manager = ReviewManagerFactory.create(activity);
       //request for the reviews
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {

            try {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    // This listener logs Success on any completion of the flow, without checking
                    // whether it succeeded.
                    flow.addOnCompleteListener(task2 -> {
                        Log.d("TEST", "Success");
                    }).addOnFailureListener(e -> Log.d("TEST", "Failure " + e.getMessage()));
                } else {
                    // If the exception is not a ReviewException, the cast throws and the catch
                    // below logs it instead.
                    ReviewException reviewException = (ReviewException) task.getException();
                    Log.d("TEST", "Failure " + reviewException.getMessage());
                }
            } catch (Exception ex) {
                Log.d("TEST", "Failure " + ex.getMessage());
            }
        }).addOnFailureListener(e -> Log.d("TEST", "Failure " + e.getMessage()));
    }
}
