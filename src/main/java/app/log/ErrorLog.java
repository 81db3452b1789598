package app.log;

import android.util.Log;

/**
 * Static logging on android.util.Log. Messages are format strings when arguments are given.
 */
public final class ErrorLog {
    private static final String TAG = "cEasy";

    private ErrorLog() {}

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    public static void logError(Throwable e, String message, Object... args) {
        Log.e(TAG, format(message, args), e);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logWarning(Throwable e, String message) {
        Log.w(TAG, message, e);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logFailure(Throwable e) {
        logException(e);
    }

    public static void logFatal(Throwable e, String message) {
        Log.wtf(TAG, message, e);
    }

    public static void logDebug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        logDebug(message, args);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void warn(Throwable e) {
        Log.w(TAG, e);
    }

    public static void error(Throwable e) {
        logException(e);
    }

    public static void errorWithMessage(Throwable e, String message, Object... args) {
        logError(e, message, args);
    }

    public static void warnWithMessage(Throwable e, String message) {
        logWarning(e, message);
    }
}
