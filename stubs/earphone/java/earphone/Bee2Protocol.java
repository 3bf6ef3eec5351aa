/*
 * Part of the simulated earphone (a device stand-in for runs and tests under Robolectric, not the
 * project's code): the Bee2 OTA exchange. OTA service ffd0: enter-OTA-mode ffd1 (write: the
 * earphone resets into OTA mode and advertises its MAC as manufacturer data of company 93 until a
 * central connects), MAC ffd2, patch / app / patch extension versions ffd3-ffd5, device info ffd6
 * (read). DFU service ffb0: data ffb1 (write without response), control point ffb2 (write,
 * notify; replies are 10 <opcode> <status> ..., status 1 success, 3 not supported, 5 CRC error).
 * Opcodes: 01 start (12-byte image header + 4 bytes), 02 receive image at offset, 03 validate
 * (the payload's length and CRC-16/CCITT against the header), 04 activate and reset, 05 reset,
 * 06 target image info (version, offset 0), 07 connection parameters.
 */
package earphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.realsil.bee2.core.DfuProfile;
import com.realsil.bee2.ota.OtaProfile;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static earphone.SimulatedEarphone.characteristic;
import static earphone.SimulatedEarphone.service;
import static org.robolectric.Shadows.shadowOf;

public class Bee2Protocol implements EarphoneProtocol {
    public static final int IC_TYPE = 5;
    public static final int COMPANY_ID = 93;
    public static final int HEADER_LENGTH = 12;

    public volatile int patchVersion = 0x0101;
    public volatile int appVersion = 0x0202;
    /** Every command written to the control point, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    /** How often the earphone was asked to enter OTA mode. */
    public volatile int enterOtaModeCount;
    /** The image (header and payload) last validated and activated; null before any. */
    public volatile byte[] activeImage;
    /** When this many image bytes (header included) have come, the radio holds until {@link #resume}. */
    public volatile int pauseAt = -1;
    public final CountDownLatch paused = new CountDownLatch(1);
    public final CountDownLatch resume = new CountDownLatch(1);

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean validated;
    private volatile boolean advertising;

    /** The image bytes (header and payload) received since the last start command. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    @Override
    public List<BluetoothGattService> services() {
        // a central is connecting: OTA-mode advertising ends
        advertising = false;
        int rw = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        BluetoothGattService ota = service(OtaProfile.OTA_SERVICE.toString());
        characteristic(ota, OtaProfile.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC.toString(), rw);
        for (UUID uuid : new UUID[]{OtaProfile.OTA_DEVICE_MAC_CHARACTERISTIC_UUID,
                OtaProfile.OTA_PATCH_VERSION_CHARACTERISTIC_UUID, OtaProfile.OTA_APP_VERSION_CHARACTERISTIC_UUID,
                OtaProfile.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID,
                OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID}) {
            characteristic(ota, uuid.toString(), BluetoothGattCharacteristic.PROPERTY_READ);
        }
        BluetoothGattService dfu = service(DfuProfile.DFU_SERVICE_UUID.toString());
        characteristic(dfu, DfuProfile.DFU_DATA_UUID.toString(), rw);
        characteristic(dfu, DfuProfile.DFU_CONTROL_POINT_UUID.toString(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return Arrays.asList(ota, dfu);
    }

    @Override
    public byte[] onRead(SimulatedEarphone.Link link, UUID characteristic) {
        if (OtaProfile.OTA_DEVICE_MAC_CHARACTERISTIC_UUID.equals(characteristic)) {
            return mac(link.earphone().address);
        } else if (OtaProfile.OTA_PATCH_VERSION_CHARACTERISTIC_UUID.equals(characteristic)) {
            return le(patchVersion, 4);
        } else if (OtaProfile.OTA_APP_VERSION_CHARACTERISTIC_UUID.equals(characteristic)) {
            return le(appVersion, 4);
        } else if (OtaProfile.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID.equals(characteristic)) {
            return le(0, 2);
        } else if (OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID.equals(characteristic)) {
            return deviceInfo();
        }
        return null;
    }

    /** Device info: ic type 5, OTA version 0, flags 0 (no buffer check, no AES), bank 0, buffer 2048. */
    private static byte[] deviceInfo() {
        return new byte[]{IC_TYPE, 0, 0, 0, 0x00, 0x08};
    }

    @Override
    public void onWrite(SimulatedEarphone.Link link, UUID characteristic, byte[] value) {
        if (OtaProfile.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC.equals(characteristic)) {
            enterOtaModeCount++;
            reset(link);
            advertise(link.earphone());
        } else if (DfuProfile.DFU_DATA_UUID.equals(characteristic)) {
            int size;
            synchronized (this) {
                received.write(value, 0, value.length);
                size = received.size();
            }
            if (pauseAt >= 0 && size >= pauseAt) {
                pauseAt = -1;
                paused.countDown();
                try {
                    resume.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } else if (DfuProfile.DFU_CONTROL_POINT_UUID.equals(characteristic) && value.length > 0) {
            commands.add(value);
            control(link, value);
        }
    }

    private void control(SimulatedEarphone.Link link, byte[] value) {
        int opcode = value[0] & 0xFF;
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        switch (opcode) {
            case 0x01: // start: the header heads the image
                synchronized (this) {
                    received.reset();
                    received.write(value, 1, HEADER_LENGTH);
                }
                validated = false;
                reply(link, opcode, 1);
                break;
            case 0x02: // what follows goes at this offset of the image
                int offset = in.getInt(3);
                synchronized (this) {
                    byte[] kept = received.toByteArray();
                    received.reset();
                    received.write(kept, 0, Math.min(offset, kept.length));
                }
                break;
            case 0x03:
                validated = valid(received());
                reply(link, opcode, validated ? 1 : 5);
                break;
            case 0x04:
                if (validated) {
                    activeImage = received();
                }
                reset(link);
                break;
            case 0x05:
                reset(link);
                break;
            case 0x06: // target image info: version, then offset 0 (no partial image is kept)
                link.notify(DfuProfile.DFU_CONTROL_POINT_UUID, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) 0x10).put((byte) opcode).put((byte) 1).putInt(appVersion).putInt(0).array());
                break;
            case 0x07: // the new parameters take some connection events
                SystemClock.sleep(50);
                reply(link, opcode, 1);
                break;
            default:
                reply(link, opcode, 3);
                break;
        }
    }

    private static void reply(SimulatedEarphone.Link link, int opcode, int status) {
        link.notify(DfuProfile.DFU_CONTROL_POINT_UUID, new byte[]{0x10, (byte) opcode, (byte) status});
    }

    /** The image is whole: the payload has the header's size and CRC. */
    private static boolean valid(byte[] image) {
        if (image.length < HEADER_LENGTH) {
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        int crc = header.getShort(6) & 0xFFFF;
        int size = header.getInt(8);
        return image.length - HEADER_LENGTH == size && crc16(image, HEADER_LENGTH, size) == crc;
    }

    /** A reboot: the link drops and the received image is dropped. */
    private void reset(SimulatedEarphone.Link link) {
        synchronized (this) {
            received.reset();
        }
        validated = false;
        link.drop();
    }

    /** OTA-mode advertising, on the main thread as Android delivers scan results, until a central connects. */
    private void advertise(SimulatedEarphone earphone) {
        advertising = true;
        byte[] mac = mac(earphone.address);
        byte[] name = earphone.name.getBytes();
        ByteBuffer record = ByteBuffer.allocate(3 + 2 + name.length + 4 + mac.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        record.put((byte) (mac.length + 3)).put((byte) 0xFF).putShort((short) COMPANY_ID).put(mac);
        ScanResult result = new ScanResult(earphone.device, ScanRecord.parseFromBytes(record.array()), -50,
                SystemClock.elapsedRealtimeNanos());
        Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(() -> {
            while (advertising && !earphone.radio.isShutdown()) {
                main.post(() -> deliver(result));
                SystemClock.sleep(50);
            }
        }, "bee2-advertiser");
        t.setDaemon(true);
        t.start();
    }

    private void deliver(ScanResult result) {
        if (!advertising) {
            return;
        }
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        List<ShadowBluetoothLeScanner.ScanParams> scans;
        try {
            scans = new ArrayList<>(scanner.getActiveScans());
        } catch (RuntimeException e) {
            return; // the scan list changed meanwhile: next advertisement
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan.scanFilters(), result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The MAC as it reads: "00:11:22:33:44:55" gives 00 11 22 33 44 55. */
    static byte[] mac(String address) {
        String[] parts = address.split(":");
        byte[] mac = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    private static byte[] le(int value, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial 0xFFFF), the image checksum of the header. */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
