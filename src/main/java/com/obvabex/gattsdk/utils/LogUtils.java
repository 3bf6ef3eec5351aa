package com.obvabex.gattsdk.utils;

import android.util.Log;

/**
 * Logger of the GATT SDK and its callers. Verbose lines show only in debug mode, which
 * ObvabexBLE.conf's "debug" key switches.
 */
public class LogUtils {
    public static final String TAG = "ObvabexGatt";
    /**
     * Static, so one switch covers every caller in the process; off by default.
     */
    public static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void v(String msg) {
        if (debugMode) {
            Log.v(TAG, msg);
        }
    }

    /**
     * Info lines are logged whatever the debug mode.
     */
    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
