package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The GATT clients of the SDK, one per device address. connect() opens a fresh LE client whose
 * events go to the given callback; closeGatt() closes and forgets it.
 */
public class GlobalGatt {

    private static GlobalGatt sInstance;

    private final Map<String, BluetoothGatt> mGatts = new HashMap<>();

    /**
     * Created on first use; synchronized so every thread gets the same instance.
     */
    public static synchronized GlobalGatt getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalGatt();
        }
        return sInstance;
    }

    public synchronized boolean connect(String address, BluetoothGattCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress is false for null and needs upper-case "AA:BB:CC:DD:EE:FF", so
        // every stored key has that form.
        if (adapter == null || callback == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            ZLogger.w("connect: no adapter, callback or valid address: " + address);
            return false;
        }
        // a client left open for this address would keep reporting to an old callback
        closeGatt(address);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // the framework does not use the context argument of connectGatt
        BluetoothGatt gatt = device.connectGatt(null, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            ZLogger.w("connectGatt failed: " + address);
            return false;
        }
        // Stored only when connectGatt returned a client, so a failed connect leaves no entry for
        // this address.
        mGatts.put(address, gatt);
        return true;
    }

    public synchronized BluetoothGatt getBluetoothGatt(String address) {
        return mGatts.get(address);
    }

    public synchronized void closeGatt(String address) {
        // Removed before closing, so a second call, or one for an unknown address, does nothing.
        BluetoothGatt gatt = mGatts.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }
}
