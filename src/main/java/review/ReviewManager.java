package review;

import android.app.Activity;

import tasks.PlayTask;

public interface ReviewManager {
  PlayTask<ReviewInfo> requestReviewFlow();

  PlayTask<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
