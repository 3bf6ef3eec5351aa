/*
 * Feeds voice notifications from a simulated earphone to KwManager and checks the audio events it
 * passes to a KwManagerTest.Events listener. Each stream is encoded from one second of a mono 16
 * kHz sine tone written as an .au file. The decoded PCM is joined, and a Goertzel filter checks
 * that 1 kHz carries far more power than six other frequencies. SBC streams are cut into 46- or
 * 72-byte notifications, and mSBC frames are packed two per 120-byte notification with headers. A
 * last test checks that noise of SBC size yields no event while a type-4 frame's payload passes
 * through unchanged.
 */
package com.obvabex.gattsdk.manager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import earphone.FrameProtocol;
import earphone.Phone;
import earphone.SimulatedEarphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Voice data. The SBC and mSBC streams are made from a 1 kHz tone by libsbc's own encoder
 * (sbcenc, Debian's sbc-tools) when the test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Used both to write the tone and to tune the Goertzel filter, so the two always agree.
     */
    private static final int RATE = 16000;
    private Phone phone;
    private SimulatedEarphone earphone;
    private final KwManagerTest.Events events = new KwManagerTest.Events();

    @After
    public void tearDown() {
        phone.close();
    }

    private void connect() throws Exception {
        phone = Phone.start();
        KwManager.getInstance(phone.app).registerOnDeviceEventListener(events);
        earphone = new SimulatedEarphone("RC1035", "11:22:33:44:55:A0", 0x02);
        phone.connect(earphone);
    }

    /** The tone encoded by sbcenc with the given options. */
    private static byte[] encodedTone(String... options) throws Exception {
        File au = File.createTempFile("tone", ".au");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(au))) {
            // .au header fields in order: magic, a header size of 24, the data size in bytes (RATE
            // samples of two bytes each), the encoding, the sample rate and one channel.
            // DataOutputStream writes big-endian, which is the order .au uses.
            out.writeBytes(".snd");
            out.writeInt(24);
            out.writeInt(RATE * 2);
            out.writeInt(3); // 16-bit linear PCM
            out.writeInt(RATE);
            out.writeInt(1);
            for (int i = 0; i < RATE; i++) {
                // An amplitude of 12000 stays well inside the 16-bit range, and RATE samples make
                // exactly one second.
                out.writeShort((int) (12000 * Math.sin(2 * Math.PI * 1000 * i / RATE)));
            }
        }
        String[] command = new String[options.length + 2];
        command[0] = "sbcenc";
        System.arraycopy(options, 0, command, 1, options.length);
        command[command.length - 1] = au.getPath();
        File sbc = File.createTempFile("tone", ".sbc");
        // sbcenc writes the encoded stream to standard output, which is redirected into the temp
        // file. The process is looked up on the PATH.
        Process p = new ProcessBuilder(command).redirectOutput(sbc).start();
        // A nonzero exit status fails the test before the output is read.
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(sbc.toPath());
    }

    /** Power of one frequency in 16-bit little-endian PCM (Goertzel). */
    private static double power(byte[] pcm, double frequency) {
        // Goertzel recurrence: each sample x gives s = x + coeff·s1 − s2, with coeff =
        // 2cos(2πf/RATE), and the final expression is the squared magnitude at f.
        double coeff = 2 * Math.cos(2 * Math.PI * frequency / RATE), s1 = 0, s2 = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The masked low byte plus the shifted, sign-carrying high byte rebuild a
            // little-endian 16-bit sample, and the cast to short keeps its sign.
            double s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return s1 * s1 + s2 * s2 - coeff * s1 * s2;
    }

    /** Sends the notifications and checks that the PCM handed on is the 1 kHz tone. */
    private void assertToneFrom(byte[][] notifications) {
        for (byte[] n : notifications) {
            FrameProtocol.send(earphone, n);
        }
        phone.waitFor(() -> events.audio.size() == notifications.length, 5000);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Audio events are joined in arrival order into one PCM buffer before the analysis.
        events.audio.forEach(pcm::writeBytes);
        byte[] all = pcm.toByteArray();
        double tone = power(all, 1000);
        for (double other : new double[]{250, 500, 1500, 2000, 3000, 4000}) {
            // The tone must carry more than twenty times the power of each other frequency.
            assertTrue("1 kHz stronger than " + other + " Hz", tone > 20 * power(all, other));
        }
    }

    private static byte[][] cut(byte[] stream, int size, int count) {
        byte[][] parts = new byte[count][];
        for (int i = 0; i < count; i++) {
            // Takes count equal-size parts after skipping the first ten; for size 46, part 0 spans
            // bytes 460 to 505.
            parts[i] = Arrays.copyOfRange(stream, 10 * size + i * size, 10 * size + (i + 1) * size);
        }
        return parts;
    }

    @Test
    public void sbcNotificationsOf46And72BytesDecodeToTheTone() throws Exception {
        connect();
        assertToneFrom(cut(encodedTone("-s", "8", "-B", "16", "-b", "19"), 46, 8)); // one 46-byte frame each
        // Cleared so that the second stream's count starts from zero.
        events.audio.clear();
        assertToneFrom(cut(encodedTone("-s", "8", "-B", "16", "-b", "32"), 72, 8)); // one 72-byte frame each
    }

    @Test
    public void msbcNotificationsOf120BytesDecodeToTheTone() throws Exception {
        connect();
        byte[] msbc = encodedTone("-m");
        byte[][] notifications = new byte[8][120];
        // Sixteen mSBC frames fill eight 120-byte notifications, using frame i to fill slot i mod
        // 2 of notification i / 2.
        for (int i = 0; i < 16; i++) {
            // two mSBC frames a notification, each after its two-byte H2 header and followed by a pad byte
            byte[] n = notifications[i / 2];
            // Each slot is 60 bytes; the header and 57 frame bytes take 59, so byte 59 of each
            // slot stays zero.
            int at = (i % 2) * 60;
            n[at] = 0x01;
            // The second header byte cycles through four values, with frame i using entry i mod 4.
            n[at + 1] = (byte) new int[]{0x08, 0x38, 0xc8, 0xf8}[i % 4];
            // Starts at stream frame 4, skipping the first four 57-byte frames.
            System.arraycopy(msbc, (i + 4) * 57, n, at + 2, 57);
        }
        assertToneFrom(notifications);
    }

    @Test
    public void aNotificationThatIsNotSbcIsDroppedAndAType4FrameArrivesUnchanged() throws Exception {
        connect();
        byte[] noise = new byte[46];
        Arrays.fill(noise, (byte) 0x55);
        // 46 bytes of 0x55 has the size of an SBC notification but must produce no event.
        FrameProtocol.send(earphone, noise);
        byte[] good = cut(encodedTone("-s", "8", "-B", "16", "-b", "19"), 46, 1)[0];
        FrameProtocol.send(earphone, good);
        byte[] audio = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        FrameProtocol.send(earphone, FrameProtocol.frame(4, audio));
        phone.waitFor(() -> events.audio.size() >= 2, 5000);
        earphone.settle();
        Thread.sleep(300);
        // Exactly two events arrive: the SBC frame's PCM and the type-4 payload, with nothing from
        // the noise.
        assertEquals(2, events.audio.size());
        assertArrayEquals(audio, events.audio.get(1));
    }
}
