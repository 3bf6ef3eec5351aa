/*
 * Sends the Bee2 upgrade's log lines to Android's log under one tag. Each method reads
 * RtkDfu.DEBUG_ENABLE at the moment it is called, so switching the flag takes effect at once.
 * While the flag is off, every line is dropped, warnings and errors included.
 */
package com.realsil.bee2.utils;

import android.util.Log;

import com.realsil.bee2.RtkDfu;
import com.realsil.sdk.core.utility.DataConverter;

/**
 * Debug log of the Bee2 upgrade; prints only while RtkDfu.DEBUG_ENABLE is on.
 */
public class LogUtils {
    public static final String TAG = "RtkDfu";

    public static void v(String msg) {
        if (RtkDfu.DEBUG_ENABLE) Log.v(TAG, msg);
    }

    public static void d(String msg) {
        if (RtkDfu.DEBUG_ENABLE) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (RtkDfu.DEBUG_ENABLE) Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (RtkDfu.DEBUG_ENABLE) Log.w(TAG, msg);
    }

    public static void e(String msg) {
        if (RtkDfu.DEBUG_ENABLE) Log.e(TAG, msg);
    }

    /** The bytes in hex. */
    public static void b(byte[] data) {
        // A null array gives null hex text, which String.valueOf turns into the text "null".
        if (RtkDfu.DEBUG_ENABLE) Log.v(TAG, String.valueOf(DataConverter.bytes2HexWithSeparate(data)));
    }
}
