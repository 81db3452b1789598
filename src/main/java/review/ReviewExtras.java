/*
 * Builds the Bundle sent with each review request, carrying LIBRARY_VERSION under the
 * review_library_version key.
 */
package review;

import android.os.Bundle;

final class ReviewExtras {
  static final int LIBRARY_VERSION = 1;

  private ReviewExtras() {}

  /**
   * The extras sent with each review request: the version of this library that asks.
   */
  static Bundle create() {
    Bundle extras = new Bundle();
    extras.putInt("review_library_version", LIBRARY_VERSION);
    return extras;
  }
}
