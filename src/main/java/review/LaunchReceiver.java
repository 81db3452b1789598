package review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import tasks.PlayTaskSource;

final class LaunchReceiver extends ResultReceiver {
  final PlayTaskSource completer;

  LaunchReceiver(ReviewManagerImpl reviewManager, Handler handler, PlayTaskSource completer) {
    super(handler);
    this.completer = completer;
  }

  @Override
  public final void onReceiveResult(int resultCode, Bundle resultData) {
    completer.setResult(null);
  }
}
