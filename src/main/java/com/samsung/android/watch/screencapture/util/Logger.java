/*
 * Writes every log line under one shared tag and prefixes each message with the calling class's
 * simple name, its method and its source line, all read from the current thread's stack trace.
 */
package com.samsung.android.watch.screencapture.util;

import android.util.Log;

/**
 * Class for printing the log
 */
public final class Logger {
    private static final String TAG_HEADER = "SCREEN_CAPTURE";

    public static void d(String message) {
        Log.d(TAG_HEADER, makeLogMessage(message));
    }

    public static void v(String message) {
        Log.v(TAG_HEADER, makeLogMessage(message));
    }

    public static void e(String message) {
        Log.e(TAG_HEADER, makeLogMessage(message));
    }

    public static void i(String message) {
        Log.i(TAG_HEADER, makeLogMessage(message));
    }

    public static void w(String message) {
        Log.w(TAG_HEADER, makeLogMessage(message));
    }

    private static String makeLogMessage(String message) {
        // Depth 4 skips the stack-walk frames, makeLogMessage and the level method, which leaves
        // the frame that called the level method. Any extra wrapper layer would shift this to the
        // wrong frame.
        final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];

        final String callerClassName = stackTraceElement.getClassName();
        return callerClassName.substring(callerClassName.lastIndexOf(".") + 1)
                + "." + stackTraceElement.getMethodName()
                + "(" + stackTraceElement.getLineNumber() + "): "
                + message;
    }
}
