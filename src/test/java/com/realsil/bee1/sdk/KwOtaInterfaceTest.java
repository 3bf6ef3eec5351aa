/*
 * Runs the Bee1 upgrade end to end: setUp starts the app, connects a 0x02 earphone speaking the
 * simulated Bee1 protocol and waits until version info shows and the controller's KwOtaInterface
 * exists. Each test then picks a .bin written to a temporary folder, presses start, and compares
 * the bytes the simulated earphone received with the file, along with the progress, error label
 * and toasts. kw() reads the controller's static instance, so it returns null until the connection
 * has built one. The stop tests compare the received length before and after a pause to show that
 * no writes follow the stop.
 */
package com.realsil.bee1.sdk;

import android.widget.TextView;

import com.obvabex.ota.OtaManager;
import com.obvabex.otademo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ota.core.OtaController;
import earphone.Bee1Protocol;
import earphone.Phone;
import earphone.SimulatedEarphone;

import static app.upgrade.Bee1UpgradeManagerTest.image;
import static app.upgrade.Bee1UpgradeManagerTest.merge;
import static app.upgrade.Bee1UpgradeManagerTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Bee1 upgrade and its stop, from the app's start with a 0x02 earphone. */
@RunWith(RobolectricTestRunner.class)
public class KwOtaInterfaceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;
    private SimulatedEarphone earphone;
    private final Bee1Protocol bee1 = new Bee1Protocol();

    @Before
    public void setUp() throws Exception {
        phone = Phone.start();
        earphone = new SimulatedEarphone("R22-IBLV2", "00:11:22:33:44:02", 0x02).with(bee1);
        phone.connect(earphone);
        // Both conditions are needed: the version label shows the link is up, and kw() being
        // non-null shows the upgrade interface exists for the tests to inspect.
        phone.waitFor(() -> !phone.text(R.id.tv_version_info).isEmpty() && kw() != null, 5000);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private static KwOtaInterface kw() {
        // Null while no controller instance exists, which lets setUp poll it safely.
        return OtaController.instance == null ? null : OtaController.getKwOtaInterface(OtaController.instance);
    }

    /** Normal mode, a plain image of the given data size picked, start pressed. */
    private byte[] startNormal(int size) throws Exception {
        // The data is all zeros; only its size varies between tests, 500 for a full run and 2000
        // for runs that are interrupted.
        byte[] plain = image(0x0102, new byte[size]);
        phone.mode(0);
        phone.pick(write(tmp.newFile("normal.bin"), plain));
        phone.pressStart();
        return plain;
    }

    @Test
    public void upgradesInNormalThenSilentMode() throws Exception {
        byte[] plain = startNormal(500);
        // Normal mode reports status 0 on success.
        phone.waitFor(() -> "upgrade success status=0".equals(phone.lastToast()), 5000);
        assertEquals("100%", phone.text(R.id.tv_progress));
        earphone.settle();
        // settle lets the simulated earphone finish handling queued writes before its image is
        // read.
        assertArrayEquals(plain, bee1.image());

        ((TextView) phone.activity.findViewById(R.id.tv_progress)).setText("");
        phone.mode(1);
        byte[] section1 = image(0x0104, new byte[300]);
        // A merged file of two sections; the silent run is expected to send only section1.
        phone.pick(write(tmp.newFile("silent.bin"), merge(image(0x0103, new byte[300]), section1)));
        phone.pressStart();
        // device index 0: mode 17, which writes section 1
        phone.waitFor(() -> "upgrade success status=1".equals(phone.lastToast()), 5000);
        assertEquals("100%", phone.text(R.id.tv_progress));
        earphone.settle();
        byte[] received = bee1.image();
        // The earphone keeps appending, so the bytes after the first image's length must equal
        // section1 exactly.
        assertArrayEquals(section1, Arrays.copyOfRange(received, plain.length, received.length));
    }

    @Test
    public void linkDropDuringTheTransferShowsTheError() throws Exception {
        byte[] plain = startNormal(2000);
        // Waiting for 200 received bytes makes sure the drop lands mid-transfer.
        phone.waitFor(() -> bee1.image().length >= 200, 5000);
        bee1.link.drop();
        // A dropped link shows error 3 in the label and in the failure toast.
        phone.waitFor(() -> "3".equals(phone.text(R.id.tv_error_info)), 5000);
        assertEquals("upgrade failed error=3", phone.lastToast());
        assertTrue(bee1.image().length < plain.length);
    }

    @Test
    public void stopDuringTheTransferLeavesTheImageShort() throws Exception {
        byte[] plain = startNormal(2000);
        phone.waitFor(() -> bee1.image().length >= 200, 5000);
        OtaManager.getInstance(phone.app).stopUpgrade();
        // The first pause and settle let writes already in flight land before the length is
        // recorded.
        Thread.sleep(50);
        earphone.settle();
        int received = bee1.image().length;
        // A second, longer pause: if the length is unchanged after it, no writes followed the
        // stop.
        Thread.sleep(200);
        earphone.settle();
        phone.idle();
        assertEquals(received, bee1.image().length);
        assertTrue(received < plain.length);
        assertNotEquals("100%", phone.text(R.id.tv_progress));
        assertNotEquals("upgrade success status=0", phone.lastToast());
    }

    @Test
    public void refusesAPathNotEndingInBin() throws Exception {
        phone.pick(write(tmp.newFile("image.txt"), image(0x0102, new byte[100])));
        phone.pressStart();
        // The rejection is seen only through this log line, so the test polls the KWOTA log.
        phone.waitFor(() -> ShadowLog.getLogsForTag("KWOTA").stream()
                .anyMatch(l -> l.msg.equals("the file type is not right")), 5000);
        assertEquals("", phone.text(R.id.tv_progress));
        // The manager never stored the path, so nothing was sent.
        assertNull(kw().mKwManager.filePath);
    }

    @Test
    public void controllerErrorReachesErrorLabelAndStopReconnects() throws Exception {
        byte[] cut = image(0x0102, new byte[400]);
        // Only the first 200 bytes of a 400-byte-data image are written, so the controller fails
        // on the short file with error 1.
        phone.pick(write(tmp.newFile("cut.bin"), Arrays.copyOf(cut, 200)));
        phone.pressStart(); // silent mode
        phone.waitFor(() -> "1".equals(phone.text(R.id.tv_error_info)), 5000);
        assertEquals("upgrade failed error=1", phone.lastToast());

        // Copies are taken because earphone.links changes when stopUpgrade reconnects.
        List<SimulatedEarphone.Link> before = new ArrayList<>(earphone.links);
        OtaManager.getInstance(phone.app).stopUpgrade();
        List<SimulatedEarphone.Link> gone = new ArrayList<>(before);
        gone.removeAll(earphone.links);
        List<SimulatedEarphone.Link> added = new ArrayList<>(earphone.links);
        added.removeAll(before);
        // Exactly one link closed and one new one opened: the stop dropped the link and
        // reconnected.
        assertEquals(1, gone.size());
        assertEquals(1, added.size());
    }
}
