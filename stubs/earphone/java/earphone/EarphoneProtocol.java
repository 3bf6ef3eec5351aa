/*
 * Part of the simulated earphone (a device stand-in for runs and tests under Robolectric, not the
 * project's code): one protocol the earphone speaks over GATT.
 */
package earphone;

import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public interface EarphoneProtocol {
    /** Fresh service objects for one GATT link. */
    List<BluetoothGattService> services();

    /** A write the app made on one of this protocol's characteristics. */
    void onWrite(SimulatedEarphone.Link link, UUID characteristic, byte[] value);

    /** Notifications of the characteristic were switched on through its CCCD. */
    default void onNotifyEnabled(SimulatedEarphone.Link link, UUID characteristic) {
    }

    /** The value of a characteristic read, or null when this protocol does not own it. */
    default byte[] onRead(SimulatedEarphone.Link link, UUID characteristic) {
        return null;
    }
}
