package com.realsil.sdk.core.logger;

import android.util.Log;

/**
 * Writes lines to a caller's log session; without a session nothing is written.
 */
public class Logger {
    public static void d(ILogSession session, String message) {
        log(session, Log.DEBUG, message);
    }

    public static void i(ILogSession session, String message) {
        log(session, Log.INFO, message);
    }

    private static void log(ILogSession session, int level, String message) {
        // Without a session the line is dropped; nothing goes to logcat instead.
        if (session != null) {
            session.log(level, message);
        }
    }
}
