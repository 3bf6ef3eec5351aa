/*
 * Checks KwManager's static frame parsing and building, plus the notification reader and request
 * writer that use them, inside a Robolectric phone. parseData fills a ReadObvabexData from a frame
 * made by FrameProtocol.frame. It is expected to reject unknown types, version payloads shorter
 * than 16 bytes and a frame whose byte 1 was altered. getBatteryInfo fills a WriteObvabexData with
 * an empty type-2 request. The Events listener stores version and battery events as text and audio
 * data as arrays, and VoiceTest reuses it.
 */
package com.obvabex.gattsdk.manager;

import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;
import com.obvabex.otademo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import earphone.FrameProtocol;
import earphone.Phone;
import earphone.SimulatedEarphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The frame rules of the native library and the reader and writer that rest on them. */
@RunWith(RobolectricTestRunner.class)
public class KwManagerTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.close();
    }

    /** Version, battery and audio events the reader hands to an OnDeviceEventListener. */
    static class Events implements OnDeviceEventListener {
        /**
         * CopyOnWriteArrayList so that the test can read the list while callbacks add to it.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        final List<byte[]> audio = new CopyOnWriteArrayList<>();

        /**
         * Only the first version byte is recorded.
         */
        public void onDeviceVersion(byte[] version, String name, String address) { seen.add("version " + version[0]); }
        public void onBattery(int lv, int chg, String name, String address) { seen.add("battery " + lv + "," + chg); }
        public void onAudioData(byte[] data, String name, String address) { audio.add(data); }
        public void onBatteryFromUUID(int lv, String name, String address) { }
        public void onDeviceVersionFromUUID(String version, String name, String address) { }
        public void onDeviceFirmwareVersionFromUUID(String version, String name, String address) { }
    }

    @Test
    public void framesParseByTypeAndLengthAndRequestsCarryTheirType() throws Exception {
        phone = Phone.start();
        ReadObvabexData battery = new ReadObvabexData(null, "", "");
        // The payload comes back as unsigned ints, so 200 is not read as -56.
        assertTrue(KwManager.parseData(battery, FrameProtocol.frame(2, new byte[]{(byte) 200, 1})));
        assertEquals(2, battery.getType());
        assertArrayEquals(new int[]{200, 1}, battery.getMsgInt());

        ReadObvabexData audio = new ReadObvabexData(null, "", "");
        assertTrue(KwManager.parseData(audio, FrameProtocol.frame(4, new byte[]{9, 8, 7})));
        assertEquals(4, audio.getType());
        assertArrayEquals(new byte[]{9, 8, 7}, audio.getAudioData());

        // A type-1 frame needs 16 payload bytes, and 15 is rejected.
        assertTrue(KwManager.parseData(new ReadObvabexData(null, "", ""), FrameProtocol.frame(1, new byte[16])));
        assertFalse(KwManager.parseData(new ReadObvabexData(null, "", ""), FrameProtocol.frame(1, new byte[15])));
        // Type 9 is not a frame type parseData accepts.
        assertFalse(KwManager.parseData(new ReadObvabexData(null, "", ""), FrameProtocol.frame(9, new byte[2])));
        byte[] tooLong = FrameProtocol.frame(4, new byte[2]);
        // Setting byte 1 to 17 in an otherwise valid type-4 frame must make it fail.
        tooLong[1] = 17;
        assertFalse(KwManager.parseData(new ReadObvabexData(null, "", ""), tooLong));

        // The buffer starts at 1024 bytes, and getBatteryInfo must leave the request equal to an
        // empty type-2 frame.
        WriteObvabexData request = new WriteObvabexData(new byte[1024], "", "");
        assertTrue(KwManager.getBatteryInfo(request));
        assertEquals(2, request.getType());
        assertArrayEquals(FrameProtocol.frame(2, new byte[0]), request.getData());
    }

    @Test
    public void unknownAndAllZeroFramesAreDroppedAndTheReaderGoesOn() throws Exception {
        phone = Phone.start();
        Events events = new Events();
        KwManager.getInstance(phone.app).registerOnDeviceEventListener(events);
        SimulatedEarphone earphone = new SimulatedEarphone("RC1035", "11:22:33:44:55:90", 0x02);
        phone.connect(earphone);
        // The two events that come from connecting are cleared, so only the frames sent below are
        // counted.
        phone.waitFor(() -> events.seen.size() == 2, 5000);
        events.seen.clear();

        // An unknown type, then twenty zero bytes, then a valid battery frame: only the last may
        // reach the listener, and it must still arrive after the two bad ones.
        FrameProtocol.send(earphone, FrameProtocol.frame(9, new byte[]{1, 2}));
        FrameProtocol.send(earphone, new byte[20]);
        FrameProtocol.send(earphone, FrameProtocol.frame(2, new byte[]{42, 0}));
        phone.waitFor(() -> !events.seen.isEmpty(), 5000);
        earphone.settle();
        // Gives a late event from the bad frames time to appear before the exact comparison.
        Thread.sleep(300);
        assertEquals(Arrays.asList("battery 42,0"), events.seen);
        assertTrue(events.audio.isEmpty());
    }

    @Test
    public void anUnansweredVersionRequestIsSentAgainAfterTheWriteTimeout() throws Exception {
        phone = Phone.start();
        SimulatedEarphone earphone = new SimulatedEarphone("RC1035", "11:22:33:44:55:91", 0x02);
        FrameProtocol frames = earphone.protocol(FrameProtocol.class);
        // The earphone records requests but no longer answers them, so the app's version request
        // goes unanswered.
        frames.answers = false;
        phone.connect(earphone);
        // A second version request shows that the request was sent again after the write timeout.
        phone.waitFor(() -> frames.requests.stream().filter(r -> r[0] == FrameProtocol.TYPE_VERSION).count() >= 2, 5000);
        frames.answers = true;
        // Once answers resume, the version label fills in.
        phone.waitFor(() -> !phone.text(R.id.tv_version_info).isEmpty(), 5000);
    }
}
