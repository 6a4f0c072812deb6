package app.convert.util;

import android.util.Log;

/**
 * Debug logging for the whole app under one tag.
 */
public final class Logger {
    private static final String TAG = "VideoEditor";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
