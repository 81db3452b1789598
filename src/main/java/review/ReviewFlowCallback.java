package review;

import android.os.Bundle;

import playcore.PlayLogger;
import playcore.ReviewServiceCallback;
import playcore.ServiceConnector;
import tasks.PlayTaskSource;

class ReviewFlowCallback extends ReviewServiceCallback {
  final PlayLogger logger;
  final ReviewRequester manager;
  final PlayTaskSource completer;

  ReviewFlowCallback(ReviewRequester manager, PlayLogger logger, PlayTaskSource completer) {
    this.manager = manager;
    this.logger = logger;
    this.completer = completer;
  }

  @Override
  public void onGetLaunchReviewFlowInfo(Bundle bundle) {
    ServiceConnector listener = manager.connector;
    if (listener != null) {
      listener.removeTask(completer);
    }
    logger.info("onGetLaunchReviewFlowInfo");
  }
}
