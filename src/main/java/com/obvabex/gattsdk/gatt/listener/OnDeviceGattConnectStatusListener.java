package com.obvabex.gattsdk.gatt.listener;

import com.obvabex.gattsdk.gatt.KwBluetoothDevice;

/**
 * GATT link status of a device: 0 disconnected, 1 to 4 on the way up, 5 ready, -1 timed out.
 */
public interface OnDeviceGattConnectStatusListener {
    /**
     * Status values as in the type comment; device names the link that changed.
     */
    void onDeviceGattConnectStatus(int status, KwBluetoothDevice device);
}
