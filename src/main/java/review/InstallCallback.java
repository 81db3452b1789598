/*
 * Completes the review-request task. After the base callback's bookkeeping, it reads the
 * confirmation intent and the no-op flag that the service returned and wraps them in a
 * ReviewInfoImpl.
 */
package review;

import android.app.PendingIntent;
import android.os.Bundle;

import playcore.PlayLogger;
import com.google.android.gms.tasks.TaskCompletionSource;

final class InstallCallback extends ReviewFlowCallback {
  final String packageName;

  InstallCallback(ReviewRequester manager, TaskCompletionSource<ReviewInfo> completer, String packageName) {
    super(manager, new PlayLogger("OnRequestInstallCallback"), completer);
    this.packageName = packageName;
  }

  @Override
  public final void onGetLaunchReviewFlowInfo(Bundle bundle) {
    // Runs the base class first, so removeTask and the log line happen before the result is
    // published.
    super.onGetLaunchReviewFlowInfo(bundle);
    // A bundle without "confirmation_intent" yields null here, and ReviewInfoImpl then throws
    // NullPointerException.
    PendingIntent pendingIntent = (PendingIntent) bundle.get("confirmation_intent");
    boolean isNoOp = bundle.getBoolean("is_review_no_op");
    completer.setResult(new ReviewInfoImpl(pendingIntent, isNoOp));
  }
}
