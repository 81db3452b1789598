/*
 * Subclasses supply the dialog's PendingIntent and the no-op flag, both package-private to the
 * review code.
 */
package review;

import android.app.PendingIntent;

/**
 * What the review service answered: the intent that shows its review dialog, or a no-op when no
 * dialog is to be shown.
 */
public abstract class ReviewInfo {
  abstract PendingIntent getPendingIntent();

  abstract boolean isNoOp();
}
