package review;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import tasks.PlayTask;
import tasks.PlayTaskSource;
import tasks.PlayTasks;

@SuppressLint("RestrictedApi")
public final class ReviewManagerImpl implements ReviewManager {
  final private ReviewRequester manager;
  final private Handler mainHandler = new Handler(Looper.getMainLooper());

  ReviewManagerImpl(ReviewRequester manager) { this.manager = manager; }

  @Override
  public final PlayTask<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
    if (reviewInfo.isNoOp()) {
      return PlayTasks.forResult(null);
    } else {
      Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
      intent.putExtra("confirmation_intent", reviewInfo.getPendingIntent());
      intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
      PlayTaskSource completer = new PlayTaskSource();
      ResultReceiver resultReceiver = new LaunchReceiver(this, mainHandler, completer);
      intent.putExtra("result_receiver", resultReceiver);
      activity.startActivity(intent);
      return completer.getTask();
    }
  }

  @Override
  public final PlayTask<ReviewInfo> requestReviewFlow() {
    return manager.requestReviewFlow();
  }
}
