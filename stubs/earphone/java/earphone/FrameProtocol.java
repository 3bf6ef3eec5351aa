/*
 * Part of the simulated earphone (a device stand-in for runs and tests under Robolectric, not the
 * project's code): the services every earphone offers. Service 0x1920 takes 20-byte request
 * frames on 0x2b01 and answers on 0x2b00 (frame: type, payload length, two zero bytes, payload
 * from byte 4); battery 0x180F/0x2A19 and device information 0x180A/0x2A28/0x2A26 are read.
 */
package earphone;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static earphone.SimulatedEarphone.characteristic;
import static earphone.SimulatedEarphone.service;

public class FrameProtocol implements EarphoneProtocol {
    public static final int TYPE_VERSION = 1;
    public static final int TYPE_BATTERY = 2;
    public static final int TYPE_AUDIO = 4;
    public static final UUID NOTIFY = UUID.fromString("00002b00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("00002b01-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /** The 16 version bytes; the first is the chip type. */
    public final byte[] version = new byte[16];
    public volatile int level = 80;
    public volatile int charge = 1;
    public volatile String softwareRevision = "SW-1.0";
    public volatile String firmwareRevision = "FW-2.0";
    /** False: requests are taken but not answered. */
    public volatile boolean answers = true;
    /** Every request frame written to 0x2b01, in order. */
    public final List<byte[]> requests = new CopyOnWriteArrayList<>();

    public FrameProtocol(int chip) {
        for (int i = 0; i < version.length; i++) {
            version[i] = (byte) (i * 0x11);
        }
        version[0] = (byte) chip;
    }

    @Override
    public List<BluetoothGattService> services() {
        BluetoothGattService frames = service("00001920-0000-1000-8000-00805f9b34fb");
        characteristic(frames, NOTIFY.toString(), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(frames, WRITE.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        BluetoothGattService battery = service("0000180f-0000-1000-8000-00805f9b34fb");
        characteristic(battery, BATTERY_LEVEL.toString(), BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattService info = service("0000180a-0000-1000-8000-00805f9b34fb");
        characteristic(info, SOFTWARE_REVISION.toString(), BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(info, FIRMWARE_REVISION.toString(), BluetoothGattCharacteristic.PROPERTY_READ);
        return Arrays.asList(frames, battery, info);
    }

    @Override
    public void onWrite(SimulatedEarphone.Link link, UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) {
            return;
        }
        requests.add(value);
        if (!answers || value.length == 0) {
            return;
        }
        switch (value[0]) {
            case TYPE_VERSION:
                link.notify(NOTIFY, frame(TYPE_VERSION, version));
                break;
            case TYPE_BATTERY:
                link.notify(NOTIFY, frame(TYPE_BATTERY, new byte[]{(byte) level, (byte) charge}));
                break;
            default:
                break;
        }
    }

    @Override
    public byte[] onRead(SimulatedEarphone.Link link, UUID characteristic) {
        if (BATTERY_LEVEL.equals(characteristic)) {
            return new byte[]{(byte) level};
        } else if (SOFTWARE_REVISION.equals(characteristic)) {
            return softwareRevision.getBytes(StandardCharsets.UTF_8);
        } else if (FIRMWARE_REVISION.equals(characteristic)) {
            return firmwareRevision.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** A 20-byte frame: type, payload length, two zero bytes, then the payload (at most 16 bytes). */
    public static byte[] frame(int type, byte[] payload) {
        byte[] f = new byte[20];
        f[0] = (byte) type;
        f[1] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        return f;
    }

    /** Sends any notification on 0x2b00 to every open link (voice data, bad frames). */
    public static void send(SimulatedEarphone earphone, byte[] value) {
        for (SimulatedEarphone.Link link : earphone.links) {
            link.notify(NOTIFY, value);
        }
    }
}
