package com.obvabex.otademo;

import android.bluetooth.BluetoothDevice;

/**
 * One row of the scan list: a bonded device with the name and address it is shown by.
 */
public class DeviceItem {
    /**
     * The row shows these stored values; getView never reads them from device.
     */
    public String name;
    public String address;
    public BluetoothDevice device;

    public DeviceItem(String name, String address, BluetoothDevice device) {
        this.name = name;
        this.address = address;
        this.device = device;
    }
}
