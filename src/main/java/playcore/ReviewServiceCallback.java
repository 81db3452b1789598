/*
 * Receives the review service's reply as a Bundle: onTransact unpacks the one known transaction
 * and forwards it to the subclass's onGetLaunchReviewFlowInfo.
 */
package playcore;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The app's end of the review service's answer: a binder whose calls, from a service in this
 * process or in another, arrive at onGetLaunchReviewFlowInfo.
 */
public abstract class ReviewServiceCallback extends Binder implements IInterface {
  public static final String DESCRIPTOR = "playcore.ReviewServiceCallback";
  public static final int TRANSACTION_ON_GET_LAUNCH_REVIEW_FLOW_INFO = IBinder.FIRST_CALL_TRANSACTION;

  protected ReviewServiceCallback() {
    // Registering under DESCRIPTOR lets queryLocalInterface find this object, so an in-process
    // caller calls it directly.
    attachInterface(this, DESCRIPTOR);
  }

  public abstract void onGetLaunchReviewFlowInfo(Bundle bundle);

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code != TRANSACTION_ON_GET_LAUNCH_REVIEW_FLOW_INFO) {
      return super.onTransact(code, data, reply, flags);
    }
    // Checks the interface token the caller wrote first; a mismatch throws SecurityException.
    data.enforceInterface(DESCRIPTOR);
    // The subclass's class loader unparcels the bundle's values.
    onGetLaunchReviewFlowInfo(data.readBundle(getClass().getClassLoader()));
    return true;
  }
}
