package review;

import android.app.PendingIntent;

final class ReviewInfoImpl extends ReviewInfo {
  private final boolean isNoOp;
  private final PendingIntent pendingIntent;

  ReviewInfoImpl(PendingIntent pendingIntent, boolean isNoOp) {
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
    return (hash ^ 0xf4243) * 1000003 ^ (true != isNoOp ? 1237 : 1231);
  }

  @Override
  public final String toString() {
    String pi = pendingIntent.toString();
    StringBuilder sb = new StringBuilder(pi.length() + 68);
    sb.append("ReviewInfo{pendingIntent=");
    sb.append(pi);
    sb.append(", isNoOp=");
    sb.append(isNoOp);
    sb.append("}");
    return sb.toString();
  }

  @Override
  final PendingIntent getPendingIntent() {
    return pendingIntent;
  }

  @Override
  final boolean isNoOp() { return isNoOp; }
}
