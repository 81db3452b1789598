/*
 * Completes the launch-flow task once the dialog wrapper activity reports back, whatever it
 * reports.
 */
package review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.google.android.gms.tasks.TaskCompletionSource;

final class LaunchReceiver extends ResultReceiver {
  final TaskCompletionSource<Void> completer;

  LaunchReceiver(ReviewManagerImpl reviewManager, Handler handler, TaskCompletionSource<Void> completer) {
    // ResultReceiver delivers onReceiveResult through this handler; ReviewManagerImpl passes one
    // bound to the main looper.
    super(handler);
    this.completer = completer;
  }

  @Override
  public final void onReceiveResult(int resultCode, Bundle resultData) {
    // Every result code and bundle completes the task with null, so callers learn only that the
    // flow ended.
    completer.setResult(null);
  }
}
