/*
 * Writes info-level log lines, under the MxdOta tag by default or under a tag the caller passes.
 */
package ble.ota.log;

import android.util.Log;

/**
 * MXD OTA 日志。
 */
public class OtaLog {
    public static final String TAG = "MxdOta";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
