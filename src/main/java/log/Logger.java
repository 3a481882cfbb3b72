package log;

import android.util.Log;

/**
 * The app's log, over android.util.Log. Every method takes a tag and a message or a throwable;
 * a throwable is written with its stack trace. Debug lines are written only while enabled is set.
 */
public class Logger {
    private static final String DEFAULT_TAG = "Logger";

    /** Debug switch, also handed to SDKs that take a debug flag. */
    public static boolean enabled = true;

    public static void d(String msg) {
        debug(DEFAULT_TAG, msg);
    }

    public static void debug(String tag, Object msg) {
        if (enabled) {
            write(Log.DEBUG, tag, msg);
        }
    }

    public static void info(String tag, Object msg) {
        write(Log.INFO, tag, msg);
    }

    public static void log(String tag, Object msg) {
        write(Log.INFO, tag, msg);
    }

    public static void logMessage(String tag, Object msg) {
        write(Log.INFO, tag, msg);
    }

    public static void print(String tag, Object msg) {
        write(Log.INFO, tag, msg);
    }

    public static void warn(String tag, Object msg) {
        write(Log.WARN, tag, msg);
    }

    public static void e(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void error(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void logError(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void exception(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void logException(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void logThrowable(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void printException(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void printError(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    /** android.util.Log writes each line at once, so nothing is buffered here. */
    public static void flush() {
    }

    private static void write(int priority, String tag, Object msg) {
        String text = msg instanceof Throwable ? Log.getStackTraceString((Throwable) msg) : String.valueOf(msg);
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, text);
    }
}
