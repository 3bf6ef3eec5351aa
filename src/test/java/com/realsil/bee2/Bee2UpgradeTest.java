/*
 * Runs the Bee2 upgrade from the app's start against a simulated 0x10 earphone speaking
 * Bee2Protocol. pick() starts the phone, connects, waits for version info, then writes a 12-byte
 * little-endian header and 3010 seeded random payload bytes to a temporary .bin, with a right or
 * deliberately wrong CRC. Tests check progress, toasts, error codes and the image the earphone
 * activates. The OddBee2 subclass replaces chosen control-point replies to reach specific error
 * paths; odd() installs it in the bee2 field and must run before pick(), which connects whatever
 * bee2 holds.
 */
package com.realsil.bee2;


import com.obvabex.ota.OtaManager;
import com.obvabex.otademo.R;
import com.realsil.bee2.core.DfuProfile;
import com.realsil.bee2.ota.OtaProfile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import earphone.Bee2Protocol;
import earphone.Phone;
import earphone.SimulatedEarphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Bee2 upgrade and its stop, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Bee2UpgradeTest {
    /**
     * The success toast carries status 268 for every Bee2 run here.
     */
    private static final String SUCCESS = "upgrade success status=268";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;
    /**
     * Not final: odd() swaps in an OddBee2 before pick() connects it.
     */
    private Bee2Protocol bee2 = new Bee2Protocol();
    private byte[] bin;

    @After
    public void tearDown() {
        if (bee2 != null) {
            // Releases an earphone still paused by pauseAt, so its thread does not stay blocked
            // after the test.
            bee2.resume.countDown();
        }
        // The phone is null if a test failed before pick() ran.
        if (phone != null) {
            phone.close();
        }
    }

    /** A 0x10 earphone connected, a Bee2 .bin (3010 payload bytes, last packet short) picked. */
    private void pick(String name, boolean crcRight) throws Exception {
        phone = Phone.start();
        phone.connect(new SimulatedEarphone("R22-IBLV2", "00:11:22:33:44:10", 0x10).with(bee2));
        phone.waitFor(() -> !phone.text(R.id.tv_version_info).isEmpty(), 5000);
        byte[] payload = new byte[3010];
        // A fixed seed makes the payload, and so its CRC, identical in every run.
        new Random(2).nextBytes(payload);
        // XOR with 0x5A changes the low byte, so a false crcRight yields a header CRC that cannot
        // match the payload.
        int crc = Bee2Protocol.crc16(payload, 0, payload.length) ^ (crcRight ? 0 : 0x5A);
        // Header in order: icType 5, flag 0, id, version, CRC, then the 4-byte payload length.
        bin = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 5).put((byte) 0).putShort((short) 0x2793).putShort((short) 0x0305)
                .putShort((short) crc).putInt(payload.length).put(payload).array();
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bin);
        }
        phone.pick(file);
    }

    @Test
    public void upgradeSendsTheImage() throws Exception {
        pick("app.bin", true);
        phone.mode(0);
        phone.pressStart();
        List<Integer> progress = new ArrayList<>();
        // Records each new percentage as it appears, skipping repeats, until the success toast
        // shows; the limit is 20000.
        phone.waitFor(() -> {
            String p = phone.text(R.id.tv_progress);
            if (p.endsWith("%") && (progress.isEmpty()
                    || progress.get(progress.size() - 1) != Integer.parseInt(p.replace("%", "")))) {
                progress.add(Integer.parseInt(p.replace("%", "")));
            }
            return SUCCESS.equals(phone.lastToast());
        }, 20000);
        assertEquals("100%", phone.text(R.id.tv_progress));
        // More than two distinct values, each higher than the last, shows that progress advanced
        // in steps rather than jumping straight to the end.
        assertTrue(progress.toString(), progress.size() > 2);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        // Normal mode sends the enter-OTA-mode command once.
        assertEquals(1, bee2.enterOtaModeCount);
        // The activated image equals the whole file, header included.
        assertArrayEquals(bin, bee2.activeImage);
        assertEquals("Hello World", phone.text(R.id.tv_error_info));
    }

    @Test
    public void silentModeSkipsEnterOtaMode() throws Exception {
        pick("app.bin", true);
        phone.mode(1);
        phone.pressStart();
        phone.waitFor(() -> SUCCESS.equals(phone.lastToast()), 20000);
        // Silent mode never sends enter-OTA-mode, yet the image still arrives whole.
        assertEquals(0, bee2.enterOtaModeCount);
        assertArrayEquals(bin, bee2.activeImage);
    }

    @Test
    public void pathWithoutBinExtensionShows4099() throws Exception {
        pick("app.hex", true);
        phone.pressStart();
        phone.waitFor(() -> phone.text(R.id.tv_error_info).equals("4099"), 5000);
        // The .hex path is refused with 4099 before any command reaches the earphone.
        assertTrue(bee2.commands.isEmpty());
    }

    @Test
    public void imageCorruptOnValidateShows517() throws Exception {
        pick("app.bin", false);
        phone.pressStart();
        // The wrong CRC is caught at validation, giving 517, and nothing is activated.
        phone.waitFor(() -> phone.text(R.id.tv_error_info).equals("517"), 20000);
        assertNull(bee2.activeImage);
        assertTrue(phone.lastToast() == null || !phone.lastToast().equals(SUCCESS));
    }

    @Test
    public void stopUpgradeAbortsTheTransfer() throws Exception {
        pick("app.bin", true);
        // Places the pause point past the 12-byte header and 1000 payload bytes, so the stop falls
        // mid-transfer.
        bee2.pauseAt = 12 + 1000;
        phone.pressStart();
        long end = System.currentTimeMillis() + 20000;
        // Waits in 10 ms slices while idling the app so it keeps sending, and fails once 20
        // seconds pass without a pause.
        while (!bee2.paused.await(10, TimeUnit.MILLISECONDS)) {
            phone.idle();
            assertTrue("no transfer", System.currentTimeMillis() < end);
        }
        OtaManager.getInstance(phone.app).stopUpgrade();
        // The earphone is released only after the stop, so it resumes into an aborted upgrade.
        bee2.resume.countDown();
        SimulatedEarphone earphone = SimulatedEarphone.find("00:11:22:33:44:10");
        phone.waitFor(() -> earphone.links.size() == 1, 5000); // the DFU link closed, the frame link stays
        // Snapshots taken here must hold through ten rounds of settle and idle, proving nothing
        // more was sent or shown.
        String progress = phone.text(R.id.tv_progress);
        int received = bee2.received().length;
        for (int i = 0; i < 10; i++) {
            earphone.settle();
            phone.idle();
        }
        assertEquals(received, bee2.received().length);
        assertTrue(received < bin.length);
        assertEquals(progress, phone.text(R.id.tv_progress));
        // the abort (4128) shows only if it came before the callback was removed
        assertTrue(phone.text(R.id.tv_error_info), phone.text(R.id.tv_error_info).matches("Hello World|4128"));
        assertNull(bee2.activeImage);

        // a new start after the stop reports its progress and success again
        phone.pick(new File(tmp.getRoot(), "app.bin"));
        phone.pressStart();
        phone.waitFor(() -> SUCCESS.equals(phone.lastToast()), 20000);
        assertEquals("100%", phone.text(R.id.tv_progress));
        assertArrayEquals(bin, bee2.activeImage);
    }

    /** A Bee2 earphone that answers the control-point opcodes in {@code answers} with their value instead (null: no answer). */
    private static class OddBee2 extends Bee2Protocol {
        final Map<Integer, byte[]> answers = new HashMap<>();
        boolean bufferCheck;

        @Override
        public byte[] onRead(SimulatedEarphone.Link link, UUID characteristic) {
            byte[] value = super.onRead(link, characteristic);
            if (bufferCheck && OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID.equals(characteristic)) {
                // value[2] is set on the real reply, so the device info reports the buffer-check
                // flag.
                value[2] = 1; // flags: buffer check
            }
            return value;
        }

        @Override
        public void onWrite(SimulatedEarphone.Link link, UUID characteristic, byte[] value) {
            // Opcodes are compared unsigned; control-point writes whose opcode has no entry in
            // answers, and all other writes, fall through to the normal protocol.
            if (DfuProfile.DFU_CONTROL_POINT_UUID.equals(characteristic) && answers.containsKey(value[0] & 0xFF)) {
                // The command is still recorded, so tests can see it was sent even when it gets no
                // answer.
                commands.add(value);
                if (answers.get(value[0] & 0xFF) != null) {
                    link.notify(characteristic, answers.get(value[0] & 0xFF));
                }
            } else {
                super.onWrite(link, characteristic, value);
            }
        }
    }

    private OddBee2 odd(int opcode, byte[] answer) {
        OddBee2 odd = new OddBee2();
        odd.answers.put(opcode, answer);
        bee2 = odd;
        return odd;
    }

    /**
     * Runs a normal start and waits up to 20000 for the given code, then checks that nothing was
     * activated and no success toast showed.
     */
    private void upgradeShows(String error) throws Exception {
        pick("app.bin", true);
        phone.pressStart();
        phone.waitFor(() -> phone.text(R.id.tv_error_info).equals(error), 20000);
        assertNull(bee2.activeImage);
        assertTrue(phone.lastToast() == null || !phone.lastToast().equals(SUCCESS));
    }

    @Test
    public void validateAnsweredOnlyByAConnectionUpdateShows767() throws Exception {
        // Validate (0x03) is answered only by this three-byte notification, which the upgrade
        // reports as 767.
        odd(0x03, new byte[]{0x10, 0x07, 0x01});
        upgradeShows("767");
    }

    @Test
    public void validateReplyWithoutStatusShows766() throws Exception {
        // A two-byte reply carries no status byte, giving 766.
        odd(0x03, new byte[]{0x10, 0x03});
        upgradeShows("766");
    }

    @Test
    public void shortBufferCrcErrorShows275() throws Exception {
        // With buffer check on and opcode 0x09 answered, opcode 0x0A's reply with status 5
        // surfaces as 275.
        OddBee2 odd = odd(0x0A, new byte[]{0x10, 0x0A, 0x05});
        odd.bufferCheck = true;
        odd.answers.put(0x09, new byte[]{0x10, 0x09, 0x01, 0x00, 0x01, 23, 0x00}); // 256-byte buffer, MTU 23
        upgradeShows("275");
    }

    @Test
    public void unansweredFunctionVersionFallsBackToPlainUpload() throws Exception {
        // Opcode 0x09 gets no reply at all; the upgrade still completes and the earphone activates
        // the whole file.
        OddBee2 odd = odd(0x09, null);
        odd.bufferCheck = true;
        pick("app.bin", true);
        phone.pressStart();
        phone.waitFor(() -> SUCCESS.equals(phone.lastToast()), 20000);
        assertArrayEquals(bin, bee2.activeImage);
    }
}
