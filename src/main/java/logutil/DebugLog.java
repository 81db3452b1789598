package logutil;

import android.util.Log;

public final class DebugLog {
    private DebugLog() {}

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
