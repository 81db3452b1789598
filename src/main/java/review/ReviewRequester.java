/*
 * Builds the review request: requestReviewFlow logs, creates a completion source and posts a
 * RequestReviewFlowTask to the connector, returning the source's task to the caller.
 */
package review;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import playcore.PlayLogger;
import playcore.ServiceConnector;

/**
 * Asks the app store's in-app review service, bound through the connector, for a ReviewInfo.
 */
final class ReviewRequester {
  static final String STORE_PACKAGE = "com.android.vending";
  static final String BIND_ACTION = "com.android.vending.BIND_IN_APP_REVIEW_SERVICE";
  private static final PlayLogger LOGGER = new PlayLogger("ReviewService");

  final ServiceConnector connector;
  private final String packageName;

  ReviewRequester(Context context) {
    this.packageName = context.getPackageName();
    // setPackage limits the bind intent to the store package, so only its service can be bound.
    this.connector = new ServiceConnector(context, new Intent(BIND_ACTION).setPackage(STORE_PACKAGE));
  }

  static String packageNameOf(ReviewRequester requester) {
    return requester.packageName;
  }

  static PlayLogger logger() {
    return LOGGER;
  }

  Task<ReviewInfo> requestReviewFlow() {
    LOGGER.info("requestInAppReview (%s)", packageName);
    TaskCompletionSource<ReviewInfo> completer = new TaskCompletionSource<>();
    connector.post(new RequestReviewFlowTask(this, completer, completer));
    // The task is returned before any answer; the connector runs the posted work now or once
    // bound.
    return completer.getTask();
  }
}
