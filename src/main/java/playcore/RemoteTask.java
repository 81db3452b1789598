/*
 * Base for work posted to ServiceConnector: run() calls the subclass's execute() and turns a
 * RuntimeException into failure of completeSource.
 */
package playcore;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Work done on the bound service; a failure fails the task that waits for it.
 */
public abstract class RemoteTask implements Runnable {
  final TaskCompletionSource<?> completeSource;

  protected RemoteTask(TaskCompletionSource<?> completeSource) {
    this.completeSource = completeSource;
  }

  protected abstract void execute();

  @Override
  public final void run() {
    try {
      execute();
    } catch (RuntimeException e) {
      // trySetException does nothing if the task already completed.
      completeSource.trySetException(e);
    }
  }
}
