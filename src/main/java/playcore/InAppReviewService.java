/*
 * Binder contract for asking the store's review service for a review flow: asInterface wraps the
 * service's IBinder, and requestInAppReview sends the package name, extras and a
 * ReviewServiceCallback whose binder receives the answer.
 */
package playcore;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The app store's in-app review service as its binder interface.
 */
public interface InAppReviewService extends IInterface {
  String DESCRIPTOR = "playcore.InAppReviewService";
  int TRANSACTION_REQUEST_IN_APP_REVIEW = IBinder.FIRST_CALL_TRANSACTION;

  void requestInAppReview(String packageName, Bundle extras, ReviewServiceCallback callback) throws RemoteException;

  /**
   * The service's binder as this interface: the service itself when it lives in this process,
   * else a proxy whose calls are transactions on the binder.
   */
  static InAppReviewService asInterface(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface local = binder.queryLocalInterface(DESCRIPTOR);
    if (local instanceof InAppReviewService) {
      return (InAppReviewService) local;
    }
    return new InAppReviewService() {
      @Override
      public IBinder asBinder() {
        return binder;
      }

      @Override
      public void requestInAppReview(String packageName, Bundle extras, ReviewServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          // Written in the order the service reads them: interface token, package name, extras
          // bundle, callback binder.
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeBundle(extras);
          data.writeStrongBinder(callback);
          // FLAG_ONEWAY returns at once with no reply parcel, so the result only ever arrives
          // through the callback.
          binder.transact(TRANSACTION_REQUEST_IN_APP_REVIEW, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          // The parcel is recycled even when transact throws RemoteException.
          data.recycle();
        }
      }
    };
  }
}
