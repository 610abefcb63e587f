/*
 * Keeps the debug flag and tag in static fields shared by all callers. Several methods are aliases
 * that end in the same Log call.
 */
package net.dalbetro.android.util;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag. Debug output (log, debug, debugFrom) is written only
 * when init was given debug = true; info, warnings and errors are always written.
 */
public final class Logger {

    private static boolean debugEnabled;
    /**
     * Used until init supplies a tag.
     */
    private static String tag = "Logger";

    public static void init(boolean debug, String logTag) {
        debugEnabled = debug;
        tag = logTag;
    }

    public static void log(String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void log(Object source, String message) {
        // The class name and message are joined before the debug check, even when nothing is
        // written.
        log(source.getClass().getSimpleName() + ": " + message);
    }

    public static void debug(String message) {
        log(message);
    }

    public static void debugFrom(Object source, String message) {
        log(source, message);
    }

    public static void info(String message) {
        Log.i(tag, message);
    }

    public static void warning(String message) {
        Log.w(tag, message);
    }

    public static void error(String message) {
        // String.valueOf turns a null message into "null".
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }

    public static void logError(String message) {
        error(message);
    }
}
