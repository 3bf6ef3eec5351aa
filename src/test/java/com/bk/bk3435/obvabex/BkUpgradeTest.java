/*
 * Runs the BK3435 upgrade end to end through the demo app on a simulated phone. A simulated
 * earphone built with 0x06 is connected, a 600-byte .bin with a length, CRC and version header is
 * written and picked, and Start is pressed. BkProtocol records what the earphone receives: the
 * image, whether it was accepted, its version and the count of identify requests. One test follows
 * the progress label and the toast through a complete transfer. The other tests stop the transfer
 * with a write-failure broadcast, a dropped link or stopUpgrade, then check the error label and
 * that no further blocks arrive.
 */
package com.bk.bk3435.obvabex;

import android.content.Intent;

import com.obvabex.ota.OtaManager;
import com.obvabex.otademo.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import earphone.BkProtocol;
import earphone.Phone;
import earphone.SimulatedEarphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The BK3435 upgrade and its stop, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BkUpgradeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;
    private SimulatedEarphone earphone;
    private BkProtocol bk;
    private byte[] bin;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.close();
        }
    }

    /** A 0x06 earphone connected, a 600-byte BK .bin (last block short) picked, start pressed. */
    private void startUpgrade() throws Exception {
        phone = Phone.start();
        bk = new BkProtocol();
        earphone = new SimulatedEarphone("R22-IBLV2", "00:11:22:33:44:06", 0x06).with(bk);
        phone.connect(earphone);
        // Waits for the version label, so the app's version query is done before the file is
        // picked.
        phone.waitFor(() -> !phone.text(R.id.tv_version_info).isEmpty(), 5000);
        bin = new byte[600];
        new Random(6).nextBytes(bin);
        CRC32 crc = new CRC32();
        // The CRC-32 covers every byte after the 16-byte header, so filling in the header
        // afterwards does not change it.
        crc.update(bin, 16, bin.length - 16);
        // The header holds the total length at offset 0, the CRC at 4 and the version 0x0203 at 8,
        // all little-endian, with zeros at offsets 10 to 15.
        le(bin, 0, bin.length, 4);
        le(bin, 4, (int) crc.getValue(), 4);
        le(bin, 8, 0x0203, 2);
        for (int i = 10; i < 16; i++) {
            bin[i] = 0;
        }
        File file = tmp.newFile("bk.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bin);
        }
        phone.pick(file);
        phone.pressStart();
    }

    /**
     * Writes the low n bytes of value in little-endian order; for example, 0x0203 with n = 2 gives
     * 03 02.
     */
    private static void le(byte[] b, int at, int value, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    private void awaitBlocks() {
        // 160 of the 600 bytes shows that the transfer is under way but not finished.
        phone.waitFor(() -> bk.image().length >= 160, 5000);
    }

    /** Lets the earphone and the app run some rounds; the received image must not grow. */
    private void assertBlocksStopped() {
        // The first rounds let blocks already in flight arrive before the count is taken.
        rounds(4);
        int received = bk.image().length;
        rounds(12);
        assertEquals(received, bk.image().length);
        // Rules out a transfer that simply finished before the stop took effect.
        assertTrue(received < bin.length);
        assertNotEquals("100%", phone.text(R.id.tv_progress));
    }

    private void rounds(int n) {
        for (int i = 0; i < n; i++) {
            earphone.settle();
            phone.idle();
        }
    }

    @Test
    public void upgradeSendsTheImage() throws Exception {
        startUpgrade();
        List<Integer> progress = new ArrayList<>();
        phone.waitFor(() -> {
            String p = phone.text(R.id.tv_progress);
            // Records each percentage only when it differs from the last one, so the list holds
            // the distinct steps the label showed.
            if (p.endsWith("%") && (progress.isEmpty()
                    || progress.get(progress.size() - 1) != Integer.parseInt(p.replace("%", "")))) {
                progress.add(Integer.parseInt(p.replace("%", "")));
            }
            return "upgrade success status=0".equals(phone.lastToast());
        }, 10000);
        assertEquals(2, bk.identifies); // the version query, then the image header
        assertEquals("100%", phone.text(R.id.tv_progress));
        assertTrue(progress.size() > 2);
        // Each recorded step must be strictly higher than the one before.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        assertArrayEquals(bin, bk.image());
        assertTrue(bk.accepted);
        assertEquals(0x0203, bk.version);

        // The earphone restarting on its new image is no error.
        bk.link.drop();
        // A link drop after the transfer completes leaves the error label at Hello World.
        rounds(2);
        assertEquals("Hello World", phone.text(R.id.tv_error_info));
    }

    @Test
    public void writeFailureShows256AndStopsTheBlocks() throws Exception {
        startUpgrade();
        awaitBlocks();
        // Simulates a failed block write with the write-fail broadcast action.
        phone.app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_WRITE_FAIL"));
        phone.waitFor(() -> phone.text(R.id.tv_error_info).equals("256"), 5000);
        assertBlocksStopped();
    }

    @Test
    public void disconnectDuringTheTransferReports0x101() throws Exception {
        startUpgrade();
        awaitBlocks();
        bk.link.drop();
        phone.waitFor(() -> phone.text(R.id.tv_error_info).equals(String.valueOf(0x101)), 5000);
        // The link dropped mid-transfer, so the earphone holds only part of the image.
        assertTrue(bk.image().length < bin.length);
    }

    @Test
    public void stopUpgradeStopsTheBlocks() throws Exception {
        startUpgrade();
        awaitBlocks();
        // Stops through the OtaManager singleton rather than through the screen.
        OtaManager.getInstance(phone.app).stopUpgrade();
        assertBlocksStopped();
        assertEquals("Hello World", phone.text(R.id.tv_error_info));
    }
}
