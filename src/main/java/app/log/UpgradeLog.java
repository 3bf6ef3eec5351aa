/*
 * Wraps android.util.Log so all upgrade messages share one tag, and clearing the static enabled
 * flag silences every method.
 */
package app.log;

import android.util.Log;

public class UpgradeLog {

	public static boolean enabled = true;

    public static void logDebug(String msg) {
    	if (enabled) {
    		Log.d("KWOTA", msg);
		}
    }
    
    public static void logError(String msg) {
    	if (enabled) {
    		Log.e("KWOTA", msg);
		}
    	
    }
    public static void logInfo(String msg) {
    	if (enabled) {
    		Log.i("KWOTA", msg);
		}
    }
    
    public static void logWarn(String msg) {
    	if (enabled) {
    		Log.w("KWOTA", msg);
		}
    }
    
    /**
     * Logs bytes as space-prefixed uppercase hex at info level, e.g. {1, -1} gives " 01 FF"; null
     * logs nothing.
     */
    public static void dumpHex(byte[] bytes) {
    	
        if (enabled) {
        	
        	if (bytes == null) {
        		return;
        	}
        	
    		StringBuffer sb = new StringBuffer(bytes.length);
    		for (byte b : bytes) {
    			sb.append(String.format(" %02X", b));
    		}
    		Log.i("KWOTA", sb.toString());
		}
    }
}
