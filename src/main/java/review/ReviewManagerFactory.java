/*
 * Wires a ReviewManagerImpl to a requester built on the application context, so no activity is
 * held.
 */
package review;

import android.content.Context;

public final class ReviewManagerFactory {
  private ReviewManagerFactory() {}

  public static ReviewManager create(Context context) {
    return new ReviewManagerImpl(new ReviewRequester(context.getApplicationContext()));
  }
}
