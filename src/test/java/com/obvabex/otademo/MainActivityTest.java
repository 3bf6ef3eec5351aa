/*
 * Drives the app's main screen under Robolectric through the shared Phone helper, which each test
 * starts and the tearDown closes. The tests check the initial labels and mode buttons, the
 * file-pick paths (a missing file manager, a plain file, a cancelled pick, a content URI served by
 * the nested Documents provider), and what pressing start hands to the upgrade controller. The
 * last test swaps the OtaManager's controller for a recording subclass, so no upgrade runs and
 * only the arguments of each start are kept.
 */
package com.obvabex.otademo;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.RadioButton;

import com.obvabex.ota.OtaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ota.core.OtaController;
import earphone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by each test; tearDown dereferences it, so every test must call Phone.start() before
     * anything can throw.
     */
    private Phone phone;

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void opensWithVersionControlsAndEmptyLabels() throws Exception {
        phone = Phone.start();
        assertEquals("2021_0201_1100", phone.text(R.id.tv_apkVersion));
        // rb_slient is the radio button the screen opens with checked.
        assertTrue(((RadioButton) phone.activity.findViewById(R.id.rb_slient)).isChecked());
        // Each status, version, battery, path, progress and error label starts empty until a
        // device or file fills it.
        for (int id : new int[]{R.id.tv_device_status, R.id.tv_version_info, R.id.tv_battery_info,
                R.id.tv_userfilePath, R.id.tv_progress, R.id.tv_error_info}) {
            assertEquals("", phone.text(id));
        }
    }

    @Test
    public void withoutAFileManagerTheSelectButtonSaysSo() throws Exception {
        phone = Phone.start();
        phone.click(R.id.btn_selectBinFilePath);
        // With no activity able to handle the pick intent, the button reports this toast rather
        // than failing.
        assertEquals("not find out fileManager", phone.lastToast());
    }

    @Test
    public void pickedFilePathShowsAndACancelledPickKeepsIt() throws Exception {
        phone = Phone.start();
        File bin = File.createTempFile("firmware", ".bin");
        phone.pick(bin);
        assertEquals(bin.getPath(), phone.text(R.id.tv_userfilePath));
        // A cancelled result with no data must leave the earlier path in place rather than
        // clearing the label.
        phone.pick(Activity.RESULT_CANCELED, null);
        assertEquals(bin.getPath(), phone.text(R.id.tv_userfilePath));
    }

    @Test
    public void contentPickShowsTheDataColumnThroughTheLoader() throws Exception {
        phone = Phone.start();
        // Registers the provider under the "documents" authority so the content URI picked next
        // resolves to it.
        Robolectric.setupContentProvider(Documents.class, "documents");
        phone.pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/fw")));
        // The path arrives after the pick returns, so the test polls the label, with a limit of
        // 5000, for the provider's third column value.
        phone.waitFor(() -> phone.text(R.id.tv_userfilePath).equals("/sdcard/Download/fw.bin"), 5000);
    }

    @Test
    public void startNeedsAFileAndHandsPathAndModeToTheManager() throws Exception {
        phone = Phone.start();
        phone.pressStart();
        // With no file picked, start only shows the prompt toast; nothing reaches the controller,
        // which is replaced only afterwards.
        assertEquals("请选择bin文件", phone.lastToast());

        // A copy-on-write list keeps appends made on any thread visible to the final assertion.
        List<List<Object>> calls = new CopyOnWriteArrayList<>();
        OtaManager manager = OtaManager.getInstance(phone.app);
        // The real controller is kept so the replacement's destroy can still release it.
        OtaController controller = manager.obvabexOtaManager;
        // The field is overwritten in place, so every start pressed after this line reaches the
        // recording subclass instead of an upgrade.
        manager.obvabexOtaManager = new OtaController(phone.app) {
            @Override
            public void startUpgrade(String file, int mode, int index) {
                calls.add(Arrays.asList(file, mode, index));
            }

            @Override
            public void destroy() {
                super.destroy();
                // Destroys both the replacement and the saved original, so closing the phone
                // leaves neither running.
                controller.destroy();
            }
        };
        File bin = File.createTempFile("firmware", ".bin");
        phone.pick(bin);
        phone.mode(0);
        phone.pressStart();
        phone.mode(1);
        phone.pressStart();
        // Each start passes the picked path, the mode chosen just before (0, then 1) and index 0.
        assertEquals(Arrays.asList(Arrays.asList(bin.getPath(), 0, 0), Arrays.asList(bin.getPath(), 1, 0)), calls);
    }

    /** A documents provider that knows one file. */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever columns the caller asks for; MatrixCursor rejects a row
            // whose length differs, so this provider serves only a three-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // One row: a name, a size of 2048 and the path the test expects on screen.
            cursor.addRow(new Object[]{"fw.bin", 2048, "/sdcard/Download/fw.bin"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
