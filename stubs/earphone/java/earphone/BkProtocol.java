/*
 * Part of the simulated earphone (a device stand-in for runs and tests under Robolectric, not the
 * project's code): the BK3435 OTA service as KwBluetoothLeService speaks it. Identify 0x3401: the
 * byte 0 asks the version (answered on 0x3404), a 16-byte image header announces an image (length
 * in bytes 0-3, CRC-32 of the bytes after the header in 4-7, version in 8-9, little endian). The
 * blocks are then requested one by one on 0x3403 (2-byte index) and written back on 0x3402 (index,
 * 16 bytes). When all are in, the image is checked against its header.
 */
package earphone;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import static earphone.SimulatedEarphone.characteristic;
import static earphone.SimulatedEarphone.service;

public class BkProtocol implements EarphoneProtocol {
    public static final UUID IDENTIFY = UUID.fromString("00003401-0000-1000-8000-00805f9b34fb");
    public static final UUID BLOCK = UUID.fromString("00003402-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_NOTIFY = UUID.fromString("00003403-0000-1000-8000-00805f9b34fb");
    public static final UUID VERSION = UUID.fromString("00003404-0000-1000-8000-00805f9b34fb");
    public static final int HEADER_SIZE = 16;
    public static final int BLOCK_SIZE = 16;

    /** The version of the image the earphone runs; an accepted image brings its own. */
    public volatile int version = 1;
    /** Identify writes received, in order. */
    public volatile int identifies;
    /** True once a whole image arrived and matched its header. */
    public volatile boolean accepted;
    /** The link of the last OTA write. */
    public volatile SimulatedEarphone.Link link;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int length;

    @Override
    public List<BluetoothGattService> services() {
        BluetoothGattService ota = service("00003435-0000-1000-8000-00805f9b34fb");
        characteristic(ota, IDENTIFY.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(ota, BLOCK.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(ota, OTA_NOTIFY.toString(), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(ota, VERSION.toString(), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return Collections.singletonList(ota);
    }

    @Override
    public void onWrite(SimulatedEarphone.Link link, UUID characteristic, byte[] value) {
        this.link = link;
        if (IDENTIFY.equals(characteristic)) {
            identifies++;
            if (value.length == 1 && value[0] == 0) {
                link.notify(VERSION, new byte[]{(byte) version, (byte) (version >> 8)});
            } else if (value.length == HEADER_SIZE) {
                length = le32(value, 0);
                received.reset();
                accepted = false;
                request(link, 0);
            }
        } else if (BLOCK.equals(characteristic) && value.length > 2) {
            int index = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            if (index * BLOCK_SIZE == received.size()) {
                received.write(value, 2, value.length - 2);
            }
            if (received.size() < length) {
                request(link, received.size() / BLOCK_SIZE);
            } else {
                check();
            }
        }
    }

    /** The image bytes received so far. */
    public byte[] image() {
        return received.toByteArray();
    }

    private void request(SimulatedEarphone.Link link, int index) {
        link.notify(OTA_NOTIFY, new byte[]{(byte) index, (byte) (index >> 8)});
    }

    private void check() {
        byte[] image = received.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(image, HEADER_SIZE, image.length - HEADER_SIZE);
        accepted = image.length == length && (int) crc.getValue() == le32(image, 4);
        if (accepted) {
            version = (image[8] & 0xFF) | (image[9] & 0xFF) << 8;
        }
    }

    static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
