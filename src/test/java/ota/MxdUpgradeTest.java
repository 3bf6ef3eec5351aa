/*
 * Runs the MXD upgrade through the app's screen, driven by Phone, against a SimulatedEarphone that
 * speaks MxdProtocol, then checks what the earphone received and what the screen shows. Each test
 * writes a .bin with bin(), whose size and CRC fields can be moved off their true values to
 * provoke errors 7 and 5. pauseAt, together with the paused and resume latches, holds a transfer
 * part-way so a disconnect or stop can be injected.
 */
package ota;

import com.obvabex.ota.OtaManager;
import com.obvabex.otademo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.zip.CRC32;

import earphone.MxdProtocol;
import earphone.Phone;
import earphone.SimulatedEarphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The MXD upgrade and its stop, from the app's start with a simulated 0x21 earphone. */
@RunWith(RobolectricTestRunner.class)
public class MxdUpgradeTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Phone phone;
    private SimulatedEarphone earphone;
    private final MxdProtocol mxd = new MxdProtocol();
    /**
     * Filled from a fixed seed, so every run sends the same bytes.
     */
    private final byte[] code = new byte[487];

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(code);
        phone = Phone.start();
        earphone = new SimulatedEarphone("R22-IBLV2", "00:11:22:33:44:21", 0x21).with(mxd);
        phone.connect(earphone);
        // the version shows before the controller takes up the MXD interface: wait for both
        phone.waitFor(() -> !phone.text(R.id.tv_version_info).isEmpty()
                && MxdOtaInterface.instance != null && MxdOtaInterface.instance.listener != null, 5000);
    }

    @After
    public void tearDown() {
        // Opens the resume latch in case a test left a transfer held.
        mxd.resume.countDown();
        phone.close();
    }

    /** An MXD .bin: version (app 0x0102 for boot 1, stack 2), code size and CRC32 (LE), then the code. */
    static File bin(File file, byte[] code, int sizeDelta, int crcDelta) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(code);
        long size = code.length + sizeDelta, sum = crc.getValue() + crcDelta;
        // Bytes 0-7 are the version (project and app little-endian), 8-11 the code size and 12-15
        // the CRC32, both low byte first. With 487 bytes and no delta, the size bytes are E7 01 00
        // 00.
        byte[] head = {0x21, 0x00, 0, 0, 0x02, 0x01, 2, 1,
                (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24),
                (byte) sum, (byte) (sum >> 8), (byte) (sum >> 16), (byte) (sum >> 24)};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head);
            out.write(code);
        }
        return file;
    }

    private void start(int sizeDelta, int crcDelta) throws Exception {
        phone.pick(bin(dir.newFile("mxd.bin"), code, sizeDelta, crcDelta));
        phone.mode(0);
        phone.pressStart();
    }

    private String error() {
        return phone.text(R.id.tv_error_info);
    }

    @Test
    public void upgradeSendsVersionSizeAndCodeThenSucceeds() throws Exception {
        start(0, 0);
        phone.waitFor(() -> "upgrade success status=100".equals(phone.lastToast()), 10000);
        assertEquals("100%", phone.text(R.id.tv_progress));
        assertArrayEquals(code, mxd.code());
        assertEquals(3, mxd.commands.size());
        // the earphone's version with the file's app part: project 0x21, boot 1, stack 2, app 0x0102, 2, 1
        assertArrayEquals(new byte[]{0x01, 0x21, 0x00, 1, 2, 0x02, 0x01, 2, 1}, mxd.commands.get(0));
        // Size command 0x02 followed by 487 = 0x01E7, low byte first.
        assertArrayEquals(new byte[]{0x02, (byte) 0xE7, 0x01, 0, 0}, mxd.commands.get(1));
        assertEquals(0x03, mxd.commands.get(2)[0]);
    }

    @Test
    public void fileLongerThanItsHeaderSaysGivesError7() throws Exception {
        start(-1, 0);
        // sizeDelta -1 makes the header claim 486 bytes while 487 follow, so the file is refused
        // before any command is sent.
        phone.waitFor(() -> "7".equals(error()), 5000);
        assertTrue(mxd.commands.isEmpty());
    }

    @Test
    public void crcTheEarphoneRejectsGivesError5() throws Exception {
        start(0, 1);
        phone.waitFor(() -> "5".equals(error()), 10000);
        // crcDelta 1 puts a CRC one above the true value in the header. All of the code still
        // arrives, and the error comes only afterwards.
        assertArrayEquals(code, mxd.code());
        assertFalse(phone.lastToast().contains("success"));
    }

    @Test
    public void disconnectDuringTransferGivesError1() throws Exception {
        mxd.pauseAt = 200;
        start(0, 0);
        phone.waitFor(() -> mxd.paused.getCount() == 0, 5000);
        // The link is dropped while the transfer is held, so error 1 comes mid-transfer and the
        // earphone holds fewer bytes than the file.
        mxd.link.drop();
        mxd.resume.countDown();
        phone.waitFor(() -> "1".equals(error()), 5000);
        assertTrue(mxd.code().length < code.length);

        // a later session, the earphone already at the file's app, drops before any data: no error 1
        mxd.version[4] = 0x02;
        // Index of the link the next session will open, so that exactly that link can be dropped.
        int links = earphone.links.size();
        phone.pick(bin(dir.newFile("again.bin"), code, 0, 0));
        phone.pressStart();
        phone.waitFor(() -> MxdOtaInterface.instance.otaManager.deviceVersion != null, 5000);
        earphone.links.get(links).drop();
        earphone.settle();
        phone.idle();
        // The error view shows its reset text, not a code.
        assertEquals("Hello World", error());
    }

    @Test
    public void stopUpgradeReleasesTheInterface() throws Exception {
        mxd.pauseAt = 200;
        start(0, 0);
        phone.waitFor(() -> mxd.paused.getCount() == 0, 5000);
        SimulatedEarphone.Link link = mxd.link;
        OtaManager.getInstance(phone.app).stopUpgrade();
        mxd.resume.countDown();
        earphone.settle();
        phone.idle();
        // After the stop, the link is gone from the earphone, no code followed the first 200
        // bytes, and no error was shown.
        assertFalse(earphone.links.contains(link));
        assertEquals(200, mxd.code().length);
        assertEquals("Hello World", error());
    }
}
