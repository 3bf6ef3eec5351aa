/*
 * Stand-in for the support library's AppCompatActivity (Google's support library is served by no
 * reachable registry): an Activity whose support action bar is the framework's own action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    /**
     * Unlike AppCompat, this gives the framework ActionBar rather than AppCompat's own.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
