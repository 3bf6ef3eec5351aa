/*
 * Stand-in for the support library's ContextCompat (Google's support library is served by no
 * reachable registry): the member the app calls, handed on to the framework's own call.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
