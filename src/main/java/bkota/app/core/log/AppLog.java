/*
 * Wraps android.util.Log so every BK OTA message goes out under the one tag BkOta, at debug, info,
 * warn or error level.
 */
package bkota.app.core.log;

import android.util.Log;

/**
 * Logger of the BK OTA code.
 */
public class AppLog {
	private static final String TAG = "BkOta";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
