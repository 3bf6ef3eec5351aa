/*
 * Part of the simulated earphone (a device stand-in for runs and tests under Robolectric, not the
 * project's code): the MXD OTA exchange. Service fd00: data fd01 (write), control fd02 (write,
 * notify). Once fd02 notifies it reports its version (10 01 + 8 bytes); it takes the version
 * command (01 + 8 bytes), the size command (02 + 4 bytes little-endian) and the code on fd01; when
 * the size is reached it answers 10 02 55 (10 02 01 if more came); for the CRC command (03 + CRC32
 * little-endian) it answers 10 03 55 if the CRC32 of the code it received matches, else 10 03 01.
 */
package earphone;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static earphone.SimulatedEarphone.characteristic;
import static earphone.SimulatedEarphone.service;

public class MxdProtocol implements EarphoneProtocol {
    public static final UUID SERVICE = UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA = UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb");
    public static final UUID CTRL = UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb");

    /** The 8 version bytes: project (LE), boot, stack, app (LE), app's stack, app's boot. */
    public final byte[] version = {0x21, 0x00, 1, 2, 0x00, 0x01, 2, 1};
    /** Every command written to fd02, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    /** Every packet written to fd01 since the last size command. */
    public final List<byte[]> packets = new CopyOnWriteArrayList<>();
    /** The size of the last size command, -1 before any. */
    public volatile long size = -1;
    /** The link the last write came on. */
    public volatile SimulatedEarphone.Link link;
    /** When this many code bytes have come, the radio holds until {@link #resume} (a test's pause). */
    public volatile int pauseAt = -1;
    public final CountDownLatch paused = new CountDownLatch(1);
    public final CountDownLatch resume = new CountDownLatch(1);
    private final ByteArrayOutputStream code = new ByteArrayOutputStream();

    @Override
    public List<BluetoothGattService> services() {
        BluetoothGattService s = service(SERVICE.toString());
        characteristic(s, DATA.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        characteristic(s, CTRL.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return Collections.singletonList(s);
    }

    @Override
    public void onNotifyEnabled(SimulatedEarphone.Link link, UUID characteristic) {
        if (CTRL.equals(characteristic)) {
            byte[] rsp = Arrays.copyOf(new byte[]{0x10, 0x01}, 10);
            System.arraycopy(version, 0, rsp, 2, 8);
            link.notify(CTRL, rsp);
        }
    }

    @Override
    public void onWrite(SimulatedEarphone.Link link, UUID characteristic, byte[] value) {
        this.link = link;
        if (DATA.equals(characteristic)) {
            packets.add(value);
            int received;
            synchronized (code) {
                code.write(value, 0, value.length);
                received = code.size();
            }
            if (size >= 0 && received >= size && received - value.length < size) {
                link.notify(CTRL, new byte[]{0x10, 0x02, (byte) (received == size ? 0x55 : 0x01)});
            }
            if (pauseAt >= 0 && received >= pauseAt) {
                pauseAt = -1;
                paused.countDown();
                try {
                    resume.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } else if (CTRL.equals(characteristic) && value.length > 0) {
            commands.add(value);
            if (value[0] == 0x02 && value.length >= 5) {
                size = le(value, 1);
                packets.clear();
                synchronized (code) {
                    code.reset();
                }
            } else if (value[0] == 0x03 && value.length >= 5) {
                CRC32 crc = new CRC32();
                crc.update(code());
                boolean ok = crc.getValue() == le(value, 1);
                link.notify(CTRL, new byte[]{0x10, 0x03, (byte) (ok ? 0x55 : 0x01)});
            }
        }
    }

    /** The code bytes received since the last size command. */
    public byte[] code() {
        synchronized (code) {
            return code.toByteArray();
        }
    }

    static long le(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
