/*
 * Carries one scan result to ScannerPresenter's callback: the device, the chosen name, the RSSI
 * and the raw advertising bytes, all fixed at construction.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen by a scan, with its name, signal strength and raw advertising data.
 */
public class ExtendedBluetoothDevice {
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;
    /**
     * The array is stored and handed out without a copy, so a change made through getScanRecord is
     * seen by every holder.
     */
    private final byte[] scanRecord;

    public ExtendedBluetoothDevice(BluetoothDevice device, String name, int rssi, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public String toString() {
        // Reads the device's address, so this throws for an object built with a null device.
        return "ExtendedBluetoothDevice{" + name + ", " + device.getAddress() + ", rssi=" + rssi + "}";
    }
}
