package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Events that GlobalBluetoothManager's receiver reports. The device is the broadcast's device
 * extra (null for adapter state changes).
 */
public interface BluetoothManagerCallback {
    void onBluetoothStateChaned(BluetoothDevice device, int state);

    /**
     * Also reported from the same receiver; device is the broadcast's device.
     */
    void onBondStateChanged(BluetoothDevice device, int bondState);

    void onA2dpStateChanged(BluetoothDevice device, int state);

    void onHfpConnectionStateChanged(BluetoothDevice device, int state);

    /**
     * Audio state comes separately from the HFP connection state.
     */
    void onHfpAudioStateChanged(BluetoothDevice device, int state);
}
