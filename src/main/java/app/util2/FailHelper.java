/*
 * Reports an error, then always throws a NullPointerException.
 */
package app.util2;

import errors.ErrorReporter;

public final class FailHelper {
    public static void fail(String tag, String msg, Throwable t) {
        ErrorReporter.report();
        throw null;
    }
}
