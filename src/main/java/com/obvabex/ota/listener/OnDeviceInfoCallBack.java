package com.obvabex.ota.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Receives replies to getDeviceVersion and getBatteryInfo, relayed by OtaManager with its stored
 * device.
 */
public interface OnDeviceInfoCallBack {

    /**
     * 版本号
     * @param version
     * @param device 设备信息
     */
    void onDeviceVersionInfo(byte[] version, BluetoothDevice device);

    /**
     * 电池信息
     * @param percent
     * @param battery
     * @param device 设备信息
     */
    void onDeviceBatteryInfo(int percent, int battery, BluetoothDevice device);
}
