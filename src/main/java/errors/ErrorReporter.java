package errors;

import log.Logger;

/**
 * Logs an internal failure with the stack that reached it.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static void report() {
        Logger.error(TAG, new IllegalStateException("unexpected state"));
    }
}
