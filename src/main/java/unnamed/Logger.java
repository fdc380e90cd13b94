package unnamed;

import android.util.Log;

// Log and failure helpers shared by the app and its library code.
public final class Logger {
    private static final String TAG = "WallSync";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    // Callers use this where a repeated call is an error.
    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    // Logs only; the caller then yields null.
    public static void unsupported(String message) {
        Log.w(TAG, message);
    }
}
