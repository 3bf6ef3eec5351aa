/*
 * Tests parts of OtaManager2 directly: FileInfo and VersionInfo parsing of the 16-byte header,
 * selectUpgrade's choice of a target version, and a full transfer to a SimulatedEarphone to see
 * packet sizes and listener events. Manager fields are set by hand before calls, and tearDown
 * stops the timers and removes simulated earphones so nothing carries over into the next test.
 */
package ota;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ble.ota.listener.DeviceInfoListener;
import earphone.MxdProtocol;
import earphone.SimulatedEarphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** OtaManager2's rules: the file header, the choice of target, the cutting of the code into packets. */
@RunWith(RobolectricTestRunner.class)
public class OtaManager2Test {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final OtaManager2 m = new OtaManager2();
    /**
     * Listener callbacks can arrive on other threads while the test polls, so the list must be
     * thread-safe.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        m.reset();
        m.cancelVersionTimer();
        m.timer.cancel();
        SimulatedEarphone.removeAll();
    }

    /**
     * Each int is cut to its low byte, so values such as 0xF0 need no casts.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    private void listen() {
        m.setListener(new DeviceInfoListener() {
            @Override
            public void onProgress(int percent, String name, String address) {
                events.add("progress " + percent);
            }

            @Override
            public void onSucceeded(String name, String address) {
                events.add("finished");
            }

            @Override
            public void onCrcSucceeded(String name, String address) {
                events.add("crc ok");
            }

            @Override
            public void onError(int code, String name, String address) {
                events.add("error " + code);
            }
        });
    }

    @Test
    public void headerIsReadLittleEndianAndTheFileMustHoldIt() throws Exception {
        // Project 0x1234 and app 0x5678 are read low byte first, the size bytes F0 10 00 00 give
        // 0x10F0, and the CRC is kept as its four raw bytes.
        OtaManager2.FileInfo f = m.new FileInfo(bytes(0x34, 0x12, 5, 6, 0x78, 0x56, 7, 8,
                0xF0, 0x10, 0, 0, 0xAA, 0xBB, 0xCC, 0xDD));
        assertEquals(0x1234, f.project);
        assertEquals(5, f.boot);
        assertEquals(6, f.stack);
        assertEquals(0x5678, f.app);
        assertEquals(7, f.appStack);
        assertEquals(8, f.appBoot);
        assertEquals(0x10F0, f.codeSize);
        assertArrayEquals(bytes(0xAA, 0xBB, 0xCC, 0xDD), f.crc32);
        // The size request is 0x02 plus the four size bytes; the version packet is 0x01 plus the
        // first eight header bytes.
        assertArrayEquals(bytes(0x02, 0xF0, 0x10, 0, 0), f.buildSizeRequest());
        assertArrayEquals(bytes(0x01, 0x34, 0x12, 5, 6, 0x78, 0x56, 7, 8), f.toPacket());

        OtaManager2.VersionInfo none = m.new VersionInfo(bytes(0x34, 0x12, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
        // 0xFF in the boot, stack and app bytes comes back as 0.
        assertArrayEquals(bytes(0x34, 0x12, 0, 0, 0, 0, 0, 0), none.toBytes());
        try {
            m.new FileInfo(new byte[15]);
            fail("a 15-byte header was taken");
        } catch (Exception expected) {
        }

        listen();
        File shortFile = dir.newFile("short.bin");
        try (FileOutputStream out = new FileOutputStream(shortFile)) {
            out.write(new byte[15]);
        }
        // Fifteen bytes cannot hold the header, so loading fails with error 7.
        assertFalse(m.loadFile(shortFile.getPath()));
        assertEquals(Arrays.asList("error 7"), events);
        assertTrue(m.loadFile(MxdUpgradeTest.bin(dir.newFile("ok.bin"), new byte[50], 0, 0).getPath()));
        // The whole file is kept, header included: 16 + 50 = 66.
        assertEquals(66, m.fileData.length);
    }

    /** Device: project 0x21, boot 1, stack 2, app 0x0100 (built for boot 1, stack 2). */
    private boolean offers(int boot, int stack, int app, int appStack, int appBoot) throws Exception {
        m.ctrlChar = new BluetoothGattCharacteristic(OtaManager2.GattUuids.ctrlCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        m.deviceVersion = m.new VersionInfo(bytes(0x21, 0, 1, 2, 0x00, 0x01, 2, 1));
        m.fileInfo = m.new FileInfo(bytes(0x22, 0, boot, stack, app, app >> 8, appStack, appBoot,
                0, 0, 0, 0, 0, 0, 0, 0));
        // Cleared so that a target from the previous call cannot count for this one.
        m.targetVersion = null;
        m.selectUpgrade();
        // A running versionTimer is taken as the sign that a target was chosen and offered.
        boolean sent = m.versionTimer != null;
        m.cancelVersionTimer();
        return sent;
    }

    @Test
    public void targetIsTheDeviceVersionWithTheFilesFirstPart() throws Exception {
        assertTrue(offers(3, 4, 0x0200, 2, 1));
        // Boot 3 is above the device's 1, so the target takes the file's project and boot but
        // keeps the device's stack 2 and app 0x0100, 2, 1; the file's stack 4 and app 0x0200 are
        // ignored.
        assertArrayEquals(bytes(0x22, 0, 3, 2, 0x00, 0x01, 2, 1), m.targetVersion.toBytes());
        assertFalse(offers(1, 0, 0, 0, 0));

        // A zero boot leaves the choice to stack: 4 over 2 is offered, while an equal 2 is not.
        assertTrue(offers(0, 4, 0, 0, 0));
        assertEquals(4, m.targetVersion.stack);
        assertFalse(offers(0, 2, 0, 0, 0));

        // With boot and stack zero, the app counts only when its two build bytes match the
        // device's stack 2 and boot 1 and 0x0102 is above 0x0100.
        assertTrue(offers(0, 0, 0x0102, 2, 1));
        assertEquals(0x0102, m.targetVersion.app);
        assertFalse(offers(0, 0, 0x0102, 3, 1));
        assertFalse(offers(0, 0, 0x0102, 2, 2));
        assertFalse(offers(0, 0, 0x0100, 2, 1));

        assertFalse(offers(0, 0, 0, 0, 0));
        m.deviceVersion = null;
        m.targetVersion = null;
        m.selectUpgrade();
        // Without a device version, no target is set.
        assertNull(m.targetVersion);
    }

    private List<Integer> send(int codeLength) throws Exception {
        MxdProtocol mxd = new MxdProtocol();
        // The address ends in 10 plus the code length, so each call uses a different earphone.
        SimulatedEarphone e = new SimulatedEarphone("RC1035", "00:11:22:33:44:" + (10 + codeLength), 0x21).with(mxd);
        byte[] code = new byte[codeLength];
        Arrays.fill(code, (byte) 0x5A);
        events.clear();
        listen();
        assertTrue(m.loadFile(MxdUpgradeTest.bin(dir.newFile(), code, 0, 0).getPath()));
        m.connect(e.device, RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains("crc ok") && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertArrayEquals(code, mxd.code());
        m.reset();
        List<Integer> sizes = new ArrayList<>();
        for (byte[] p : mxd.packets) {
            sizes.add(p.length);
        }
        return sizes;
    }

    @Test
    public void codeIsCutIntoPacketsOfPacketSizeAndProgressRises() throws Exception {
        // Fifty bytes go as 20, 20 and 10. Progress is bytes sent over 50, so 40, 80 and 100,
        // followed by finished and then the CRC result.
        assertEquals(Arrays.asList(20, 20, 10), send(50));
        assertEquals(Arrays.asList("progress 40", "progress 80", "progress 100", "finished", "crc ok"), events);
        // Forty bytes fill two packets exactly, with no empty third packet; progress is 50, then
        // 100.
        assertEquals(Arrays.asList(20, 20), send(40));
        assertEquals(Arrays.asList("progress 50", "progress 100", "finished", "crc ok"), events);
    }
}
