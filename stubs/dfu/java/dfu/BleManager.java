/*
 * Stand-in for the BleManager of Realsil's prebuilt Bee1 DFU library (not available here): keeps one
 * GATT connection per device address for the app.
 */
package dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BleManager {
    private static BleManager instance;

    private final Context context;
    private BluetoothAdapter adapter;
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();

    private BleManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        instance = new BleManager(context.getApplicationContext());
    }

    public static synchronized BleManager getInstance() {
        return instance;
    }

    /** Takes the Bluetooth adapter; false when the phone has none. */
    public synchronized boolean open() {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null;
    }

    /** Closes every connection. */
    public synchronized void close() {
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.close();
        }
        gatts.clear();
        adapter = null;
    }

    /** Opens a GATT connection to the address, replacing an earlier one; false when it cannot. */
    public synchronized boolean connect(String address, BluetoothGattCallback callback) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        disconnect(address);
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback);
        if (gatt == null) {
            return false;
        }
        gatts.put(address, gatt);
        return true;
    }

    public synchronized void disconnect(String address) {
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
