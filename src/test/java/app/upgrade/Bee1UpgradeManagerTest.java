/*
 * Drives the Bee1 over-the-air upgrade through the KwOtaInterface singleton against a simulated
 * earphone that records the image bytes it receives. setUp grants the connect permission, gets the
 * interface and registers a callback. The callback's error and success reports both increment
 * ends, so each test waits for ends to grow to know that one upgrade has ended. tearDown releases
 * the interface and removes the simulated earphones. The helpers build Bee1 images and merge files
 * byte by byte. The tests cover three things: how startUpgrade's mode and schedule type choose a
 * merge-file section and a connection interval, that reports arriving after release throw nothing,
 * and how prepareUpgrade locates user code and a patch marker through a filter list.
 */
package app.upgrade;

import android.Manifest;
import android.app.Application;

import com.realsil.bee1.sdk.KwOtaInterface;
import com.realsil.bee1.sdk.RtkBee1UpgradeProcessCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import earphone.Bee1Protocol;
import earphone.SimulatedEarphone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bee1UpgradeManager's rules, through KwOtaInterface. */
@RunWith(RobolectricTestRunner.class)
public class Bee1UpgradeManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private KwOtaInterface ota;
    /**
     * volatile so that the test thread's polling loops see increments made from callback threads.
     */
    private volatile int ends;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ota = KwOtaInterface.getInstance(app);
        ota.registerUpgradeProcessCallback(new RtkBee1UpgradeProcessCallback() {
            public void onBee1Error(int code) {
                ends++;
            }

            public void onBee1Success(int type) {
                ends++;
            }

            public void onBee1ProgressChanged(int progress) {
            }

            public void onBee1ProcessStateChanged(int state) {
            }
        });
    }

    @After
    public void tearDown() {
        ota.release();
        SimulatedEarphone.removeAll();
    }

    /** A Bee1 image: data length and version (little-endian) in the header, then the data. */
    public static byte[] image(int version, byte[] data) {
        // The header is six bytes: the data length as two little-endian bytes, two zero bytes,
        // then the version as two little-endian bytes. copyOf pads the array with zeros to 6 +
        // data.length. For example, 60 data bytes with version 2 give 3C 00 00 00 02 00, followed
        // by the data. A length above 65535 loses its high bits.
        byte[] b = Arrays.copyOf(new byte[]{(byte) data.length, (byte) (data.length >> 8), 0, 0,
                (byte) version, (byte) (version >> 8)}, 6 + data.length);
        System.arraycopy(data, 0, b, 6, data.length);
        return b;
    }

    /** A merge file of the given sections. */
    public static byte[] merge(byte[]... sections) {
        // The layout is the ASCII tag MERG, a one-byte section count, a four-byte little-endian
        // length for each section with the upper two bytes zero, and then the sections back to
        // back in the same order. write(int) keeps only the low byte, so the count must stay below
        // 256 and each length below 65536.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('M');
        out.write('E');
        out.write('R');
        out.write('G');
        out.write(sections.length);
        for (byte[] s : sections) {
            out.write(s.length);
            out.write(s.length >> 8);
            out.write(0);
            out.write(0);
        }
        for (byte[] s : sections) {
            out.write(s, 0, s.length);
        }
        return out.toByteArray();
    }

    public static File write(File file, byte[] content) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    @Test
    public void startWithModeMapsModeAndScheduleType() throws Exception {
        // Each section's header version equals its index, so sending the wrong section shows up as
        // a mismatch in the final comparison.
        byte[][] sections = new byte[5][];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = image(i, new byte[60]);
        }
        File file = write(tmp.newFile("merge.bin"), merge(sections));
        Bee1Protocol bee1 = new Bee1Protocol();
        SimulatedEarphone earphone = new SimulatedEarphone("R22-IBLV2", "00:11:22:33:44:02", 0x02).with(bee1);
        // mode, schedule type -> merge-file section sent, connection interval
        int[][] cases = {{0, 0, 1, -1}, {1, 1, 0, 2000}, {2, 2, 4, 1000}, {7, 3, 4, 500}, {1, 4, 0, 100}};
        // Each row holds mode, schedule type, expected section index and expected interval. In
        // these rows the section depends on the mode alone (0 sends section 1, 1 sends section 0,
        // and both 2 and 7 send section 4), while the interval follows the schedule type, with -1
        // for type 0.
        for (int[] c : cases) {
            int before = ends;
            // The earphone keeps all bytes received across the rounds, so the length before this
            // round marks where this round's section begins.
            int received = bee1.image().length;
            assertTrue(ota.prepareUpgrade(file.getPath(), true, null));
            assertTrue(ota.startUpgrade(earphone.device, c[0], c[1]));
            // Checked straight after startUpgrade returns, so the call itself must set the
            // interval.
            assertEquals(c[3], ota.mKwManager.connectionInterval);
            long end = System.currentTimeMillis() + 5000;
            // Polls for up to five seconds for this round's end report, whether success or error.
            while (ends == before && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            assertEquals(before + 1, ends);
            earphone.settle();
            byte[] all = bee1.image();
            // Only the bytes appended in this round are compared, and they must equal the chosen
            // section including its six-byte header.
            assertArrayEquals(sections[c[2]], Arrays.copyOfRange(all, received, all.length));
        }
    }

    @Test
    public void reportsAfterReleaseDoNotThrow() throws Exception {
        Bee1Protocol bee1 = new Bee1Protocol();
        SimulatedEarphone earphone = new SimulatedEarphone("R22-IBLV2", "00:11:22:33:44:03", 0x02).with(bee1);
        byte[] plain = image(0x0102, new byte[400]);
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads would otherwise go unseen, so the default handler
        // collects them for the final assertion.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            assertTrue(ota.prepareUpgrade(write(tmp.newFile("plain.bin"), plain).getPath(), false, null));
            assertTrue(ota.startUpgrade(earphone.device));
            long end = System.currentTimeMillis() + 5000;
            // Waits for the first bytes to arrive, so that release happens in the middle of the
            // transfer.
            while (bee1.image().length == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            ota.release();
            // the controller goes on reporting progress, then success
            while (bee1.image().length < plain.length && thrown.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            Thread.sleep(50);
            // Compared as a string so that a failure prints the collected exceptions.
            assertEquals("[]", thrown.toString());
        } finally {
            // Restores the handler so later tests run with the usual one.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void prepareWithFilterFindsUserCodeNearestTheEndAndPatchMarker() throws Exception {
        // The user code starts with the second filter entry, AA BB CC, plus two more bytes, and
        // the version is ten bytes. getByteVersion is expected to return these fifteen bytes.
        byte[] code = bytes(0xAA, 0xBB, 0xCC, 3, 3);
        byte[] version = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        ArrayList<byte[]> filters = new ArrayList<>();
        filters.add(bytes(0x11, 0x22, 0x33));
        filters.add(bytes(0xAA, 0xBB, 0xCC));
        // "UR" (app) nearer the user code than "KN" (patch): an app, patch version untouched
        byte[] app = image(0x1234, concat(new byte[8], code, new byte[20], code, version, bytes('U', 'R', 0, 'K', 'N'), new byte[4]));
        // The code appears twice, and the expected bytes are those at the later copy, so the
        // search keeps the match nearest the end. UR follows those fifteen bytes directly and KN
        // comes three bytes later, so the image counts as an app and the patch version stays 0.
        assertTrue(ota.prepareUpgrade(write(tmp.newFile("app.bin"), app).getPath(), false, filters));
        assertArrayEquals(concat(code, version), ota.getByteVersion());
        assertEquals(0, ota.getPatchVersion());
        // "KN" nearer: a patch, its version from bytes 4 and 5
        byte[] patch = image(0x1234, concat(code, version, bytes('K', 'N', 0, 'U', 'R'), new byte[4]));
        // Here KN follows the version bytes first, so the image counts as a patch, and its version
        // 0x1234 comes from header bytes 4 and 5 as written by image.
        assertTrue(ota.prepareUpgrade(write(tmp.newFile("patch.bin"), patch).getPath(), true, filters));
        assertEquals(0x1234, ota.getPatchVersion());
        // no user code of the filter list
        filters.remove(1);
        // Only 11 22 33 is left in the list, and it occurs nowhere in the image, so preparation
        // fails.
        assertFalse(ota.prepareUpgrade(write(tmp.newFile("other.bin"), patch).getPath(), false, filters));
    }
}
