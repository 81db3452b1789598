/*
 * post() runs a RemoteTask at once when the review service is connected, else queues it and binds;
 * onServiceConnected drains the queue. Each task's completion source stays in pending until
 * removeTask, and emptying pending unbinds and drops the service, so a task must call removeTask
 * once answered or failed.
 */
package playcore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds the service for the tasks posted to it, runs them once it is connected, and unbinds when
 * no task waits for an answer any more. Used on the main thread.
 */
public final class ServiceConnector implements ServiceConnection {
  private final Context context;
  private final Intent bindIntent;
  private final List<RemoteTask> waiting = new ArrayList<>();
  /**
   * Completion sources not yet answered; the binding is held while any remain.
   */
  private final Set<TaskCompletionSource<?>> pending = new HashSet<>();
  private InAppReviewService service;
  private boolean bound;

  public ServiceConnector(Context context, Intent bindIntent) {
    this.context = context;
    this.bindIntent = bindIntent;
  }

  public InAppReviewService getService() {
    return service;
  }

  public void post(RemoteTask task) {
    // Added before running, so a task that answers at once and calls removeTask finds its entry.
    pending.add(task.completeSource);
    if (service != null) {
      task.run();
      return;
    }
    waiting.add(task);
    if (!bound) {
      bound = context.bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
      // A refused bind fails every queued task; bound stays false, so the next post tries binding
      // again.
      if (!bound) {
        failWaiting("review service could not be bound");
      }
    }
  }

  /**
   * The task got its answer; the service is let go once no other task waits.
   */
  public void removeTask(TaskCompletionSource<?> completer) {
    pending.remove(completer);
    if (pending.isEmpty() && bound) {
      context.unbindService(this);
      bound = false;
      service = null;
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    service = InAppReviewService.asInterface(binder);
    if (service == null) {
      failWaiting("review service returned no binder");
      return;
    }
    // Copied and cleared first, so the loop walks a list that running tasks cannot change.
    List<RemoteTask> tasks = new ArrayList<>(waiting);
    waiting.clear();
    for (RemoteTask task : tasks) {
      task.run();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // bound stays true, so later posts queue without binding again and run on reconnection.
    service = null;
  }

  private void failWaiting(String reason) {
    List<RemoteTask> tasks = new ArrayList<>(waiting);
    waiting.clear();
    for (RemoteTask task : tasks) {
      task.completeSource.trySetException(new IllegalStateException(reason));
      removeTask(task.completeSource);
    }
  }
}
