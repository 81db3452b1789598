/*
 * Immutable value holding the confirmation PendingIntent and the no-op flag. Equality and hashing
 * cover both fields, so two infos match exactly when the intents are equal and the flags agree.
 */
package review;

import android.app.PendingIntent;

final class ReviewInfoImpl extends ReviewInfo {
  private final boolean isNoOp;
  private final PendingIntent pendingIntent;

  ReviewInfoImpl(PendingIntent pendingIntent, boolean isNoOp) {
    // Rejecting null here lets equals and hashCode use pendingIntent without a check.
    if (pendingIntent == null) {
      throw new NullPointerException("Null pendingIntent");
    } else {
      this.pendingIntent = pendingIntent;
      this.isNoOp = isNoOp;
    }
  }

  @Override
  public final boolean equals(Object that) {
    if (that == this) {
      return true;
    } else if (that instanceof ReviewInfo) {
      ReviewInfo reviewinfo = (ReviewInfo) that;
      return pendingIntent.equals(reviewinfo.getPendingIntent()) && isNoOp == reviewinfo.isNoOp();
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    int hash = pendingIntent.hashCode();
    // Mixes the intent hash with 1000003, then XORs in Boolean's hash values, 1231 for true and
    // 1237 for false. Infos that differ only in isNoOp therefore hash differently.
    return (hash ^ 1000003) * 1000003 ^ (isNoOp ? 1231 : 1237);
  }

  @Override
  public final String toString() {
    return "ReviewInfo{pendingIntent=" + pendingIntent + ", isNoOp=" + isNoOp + "}";
  }

  @Override
  final PendingIntent getPendingIntent() {
    return pendingIntent;
  }

  @Override
  final boolean isNoOp() { return isNoOp; }
}
