/*
 * Part of the simulated earphone (a device stand-in for runs and tests under Robolectric, not the
 * project's code): the Bee1 DFU service as the dfu stand-in's DfuController speaks it. It offers one
 * writable characteristic, 0xffb1 of service 0xffb0, keeps the bytes written to it in order, and
 * acknowledges each write with the write's response.
 */
package earphone;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static earphone.SimulatedEarphone.characteristic;
import static earphone.SimulatedEarphone.service;

public class Bee1Protocol implements EarphoneProtocol {
    public static final UUID DFU_DATA = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");

    /** The link of the last DFU write. */
    public volatile SimulatedEarphone.Link link;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Override
    public List<BluetoothGattService> services() {
        BluetoothGattService dfu = service("0000ffb0-0000-1000-8000-00805f9b34fb");
        characteristic(dfu, DFU_DATA.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE);
        return Collections.singletonList(dfu);
    }

    @Override
    public synchronized void onWrite(SimulatedEarphone.Link link, UUID characteristic, byte[] value) {
        if (DFU_DATA.equals(characteristic)) {
            this.link = link;
            received.write(value, 0, value.length);
        }
    }

    /** Every byte received, in order. */
    public synchronized byte[] image() {
        return received.toByteArray();
    }
}
