/*
 * Base service callback for review requests. When the service returns launch-flow info, it passes
 * the completer to the requester connector's removeTask, if a connector exists, and then logs.
 * Subclasses add the result handling after calling it.
 */
package review;

import android.os.Bundle;

import playcore.PlayLogger;
import playcore.ReviewServiceCallback;
import playcore.ServiceConnector;
import com.google.android.gms.tasks.TaskCompletionSource;

class ReviewFlowCallback extends ReviewServiceCallback {
  final PlayLogger logger;
  final ReviewRequester manager;
  final TaskCompletionSource<ReviewInfo> completer;

  ReviewFlowCallback(ReviewRequester manager, PlayLogger logger, TaskCompletionSource<ReviewInfo> completer) {
    this.manager = manager;
    this.logger = logger;
    this.completer = completer;
  }

  @Override
  public void onGetLaunchReviewFlowInfo(Bundle bundle) {
    ServiceConnector connector = manager.connector;
    // With no connector, removal is skipped and only the log line is written.
    if (connector != null) {
      connector.removeTask(completer);
    }
    logger.info("onGetLaunchReviewFlowInfo");
  }
}
