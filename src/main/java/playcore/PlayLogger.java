/*
 * Android Log wrapper with one tag, formatting messages with String.format under Locale.US so
 * numbers read the same on every device locale.
 */
package playcore;

import android.util.Log;

import java.util.Locale;

public final class PlayLogger {
  private final String tag;

  public PlayLogger(String tag) {
    this.tag = tag;
  }

  public void info(String message, Object... args) {
    Log.i(tag, String.format(Locale.US, message, args));
  }

  public void error(Throwable e, String message, Object... args) {
    Log.e(tag, String.format(Locale.US, message, args), e);
  }
}
