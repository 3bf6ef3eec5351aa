/*
 * Stand-in for the support library's ActivityCompat (Google's support library is served by no
 * reachable registry): the members the app calls, handed on to the framework's own calls.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Unlike the support library, neither method has a fallback below API 23.
 */
public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
