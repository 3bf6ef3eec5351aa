package com.realsil.sdk.core.logger;

import android.util.Log;

/**
 * Logger of the Realsil SDK code. Verbose and debug lines show when DEBUG is on, or when the
 * caller's own flag is passed as true.
 */
public class ZLogger {
    public static final String TAG = "Realsil";
    /**
     * Public and mutable: one switch for every v and d call that has no flag.
     */
    public static boolean DEBUG = false;

    public static void v(String msg) {
        v(DEBUG, msg);
    }

    public static void v(boolean show, String msg) {
        if (show) {
            Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        d(DEBUG, msg);
    }

    public static void d(boolean show, String msg) {
        if (show) {
            Log.d(TAG, msg);
        }
    }

    /**
     * i, w and e without a flag always print; only v and d depend on DEBUG.
     */
    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(boolean show, String msg) {
        if (show) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(boolean show, String msg) {
        if (show) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(boolean show, String msg) {
        if (show) {
            Log.e(TAG, msg);
        }
    }

    /** A message and its detail, e.g. an exception's text. */
    public static void e(boolean show, String msg, String detail) {
        if (show) {
            // Joined with no separator, so msg should end with one.
            Log.e(TAG, msg + detail);
        }
    }
}
