/*
 * Remote step of requestReviewFlow. When the RemoteTask runs, it asks the in-app review service
 * for review info and passes an InstallCallback that sets the result on completer. A
 * RemoteException from that call fails completer instead.
 */
package review;

import android.os.RemoteException;

import playcore.InAppReviewService;
import playcore.RemoteTask;
import com.google.android.gms.tasks.TaskCompletionSource;

final class RequestReviewFlowTask extends RemoteTask {
  final ReviewRequester manager;
  final TaskCompletionSource<ReviewInfo> completer;

  RequestReviewFlowTask(ReviewRequester manager, TaskCompletionSource<ReviewInfo> completeSource, TaskCompletionSource<ReviewInfo> completer) {
    // completeSource is handed to RemoteTask, while only completer is completed by this class and
    // its callback.
    super(completeSource);
    this.manager = manager;
    this.completer = completer;
  }

  @Override
  protected final void execute() {
    try {
      InAppReviewService service = manager.connector.getService();
      service.requestInAppReview(ReviewRequester.packageNameOf(manager), ReviewExtras.create(), new InstallCallback(manager, completer, ReviewRequester.packageNameOf(manager)));
    } catch (RemoteException e) {
      ReviewRequester.logger().error(e, "error requesting in-app review for %s", ReviewRequester.packageNameOf(manager));
      // Wrapped in a RuntimeException, so the task fails with an unchecked exception whose cause
      // is the RemoteException.
      completer.setException(new RuntimeException(e));
    }
  }
}
