/*
 * Part of the simulated earphone's world (a stand-in for runs and tests under Robolectric, not the
 * project's code): the phone around the app. It plays the user's hands (taps, picks a file in a
 * file manager) and Android's part (granted permissions, Bluetooth on), and reads what the main
 * screen shows.
 */
package earphone;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.obvabex.otademo.BasePermissionActivity;
import com.obvabex.otademo.MainActivity;
import com.obvabex.otademo.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public static final ComponentName FILE_MANAGER = new ComponentName("files.app", "files.app.Picker");

    public final Application app;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    Phone(boolean permitted) throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (permitted) {
            shadowOf(app).grantPermissions(BasePermissionActivity.PERMISSIONS);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    /** Launches the app from its launcher intent with its permissions granted. */
    public static Phone start() throws Exception {
        return new Phone(true);
    }

    /** Launches the app with none of its runtime permissions granted. */
    public static Phone startWithoutPermissions() throws Exception {
        return new Phone(false);
    }

    /** HID link up; waits until the main screen shows the device as connected. */
    public void connect(SimulatedEarphone earphone) {
        earphone.connectHid(app);
        waitFor(() -> text(R.id.tv_device_status).equals(earphone.name + ",连接"), 5000);
    }

    /** Taps "select" and picks the file in the phone's file manager. */
    public void pick(File file) {
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Taps "select" and answers the file manager's pick with the given result. */
    public void pick(int resultCode, Intent result) {
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(FILE_MANAGER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
            shadowOf(pm).addIntentFilterForActivity(FILE_MANAGER, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        click(R.id.btn_selectBinFilePath);
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, resultCode, result);
        idle();
    }

    /** Chooses mode 0 (normal) or 1 (silent) on the radio group. */
    public void mode(int mode) {
        click(mode == 0 ? R.id.rb_normal : R.id.rb_slient);
    }

    public void pressStart() {
        click(R.id.btn_startUpgrade);
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the main screen shows, a label a line. */
    public String screen() {
        return "apk: " + text(R.id.tv_apkVersion)
                + "\nstatus: " + text(R.id.tv_device_status)
                + "\nversion: " + text(R.id.tv_version_info)
                + "\nbattery: " + text(R.id.tv_battery_info)
                + "\nfile: " + text(R.id.tv_userfilePath)
                + "\nprogress: " + text(R.id.tv_progress)
                + "\nerror: " + text(R.id.tv_error_info)
                + "\ntoast: " + lastToast();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails with the screen after the timeout. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the screen shows:\n" + screen());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Closes the app (MainActivity's onDestroy tears the SDK down) and forgets the earphones. */
    public void close() {
        controller.pause().stop().destroy();
        idle();
        SimulatedEarphone.removeAll();
    }
}
