/*
 * Public entry for in-app reviews. requestReviewFlow delegates to ReviewRequester.
 * launchReviewFlow shows the review through PlayCoreDialogWrapperActivity and returns a task that
 * LaunchReceiver completes on the main thread once the activity reports a result.
 */
package review;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

@SuppressLint("RestrictedApi")
public final class ReviewManagerImpl implements ReviewManager {
  final private ReviewRequester manager;
  /**
   * Bound to the main looper, so LaunchReceiver callbacks run on the main thread.
   */
  final private Handler mainHandler = new Handler(Looper.getMainLooper());

  ReviewManagerImpl(ReviewRequester manager) { this.manager = manager; }

  @Override
  public final Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
    if (reviewInfo.isNoOp()) {
      // A no-op review info shows nothing and returns an already completed task.
      return Tasks.forResult(null);
    } else {
      Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
      intent.putExtra("confirmation_intent", reviewInfo.getPendingIntent());
      intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
      TaskCompletionSource<Void> completer = new TaskCompletionSource<>();
      ResultReceiver resultReceiver = new LaunchReceiver(this, mainHandler, completer);
      // The receiver travels inside the intent, and the returned task stays pending until the
      // wrapper activity sends it a result.
      intent.putExtra("result_receiver", resultReceiver);
      activity.startActivity(intent);
      return completer.getTask();
    }
  }

  @Override
  public final Task<ReviewInfo> requestReviewFlow() {
    return manager.requestReviewFlow();
  }
}
