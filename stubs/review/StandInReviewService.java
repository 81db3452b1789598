/*
 * The request bundle is read and discarded, and reply is left unwritten; codes other than the
 * request go to Binder's default handling.
 */
package review;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import playcore.InAppReviewService;
import playcore.ReviewServiceCallback;

/**
 * Stand-in for the app store's in-app review service (bound by ReviewRequester.BIND_ACTION in
 * ReviewRequester.STORE_PACKAGE), which cannot be had here. Like that service in its own process it
 * is reached only through binder transactions, and it answers each request by a transaction on the
 * caller's callback binder with a review dialog intent for the calling package, never a no-op.
 */
public class StandInReviewService extends Binder {
  private final Context context;

  public StandInReviewService(Context context) {
    this.context = context;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code != InAppReviewService.TRANSACTION_REQUEST_IN_APP_REVIEW) {
      return super.onTransact(code, data, reply, flags);
    }
    data.enforceInterface(InAppReviewService.DESCRIPTOR);
    String packageName = data.readString();
    data.readBundle(getClass().getClassLoader());
    IBinder callback = data.readStrongBinder();

    Intent dialog = new Intent("review.STAND_IN_DIALOG").setPackage(packageName);
    Bundle answer = new Bundle();
    answer.putParcelable("confirmation_intent",
        PendingIntent.getActivity(context, 0, dialog, PendingIntent.FLAG_IMMUTABLE));
    answer.putBoolean("is_review_no_op", false);

    Parcel out = Parcel.obtain();
    try {
      out.writeInterfaceToken(ReviewServiceCallback.DESCRIPTOR);
      out.writeBundle(answer);
      callback.transact(ReviewServiceCallback.TRANSACTION_ON_GET_LAUNCH_REVIEW_FLOW_INFO, out, null, IBinder.FLAG_ONEWAY);
    } finally {
      out.recycle();
    }
    return true;
  }
}
