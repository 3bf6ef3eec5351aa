package com.obvabex.ota.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Upgrade events relayed by OtaManager. device is always the manager's stored device, which may be
 * null; for onDeviceConnectStatus it is the device the controller reported.
 */
public interface OnOtaUpgardeListener {

    /**
     * 进度
     *
     * @param progress
     * @param device   设备信息
     */
    void onProgressChanged(int progress, BluetoothDevice device);

    /**
     * 进度状态
     *
     * @param state
     * @param device 设备信息
     */
    void onProcessStateChanged(int state, BluetoothDevice device);

    /**
     * 升级成功
     *
     * @param progress
     * @param device   设备信息
     */
    void onSuccess(int progress, BluetoothDevice device);

    /**
     * 错误代码
     *
     * @param code
     * @param device 设备信息
     */
    void onError(int code, BluetoothDevice device);

    /**
     * 版本号
     *
     * @param version
     * @param device  设备信息
     */
    void onVersionInfo(byte[] version, BluetoothDevice device);

    /**
     * 电池信息
     *
     * @param percent
     * @param battery
     * @param device   设备信息
     */
    void onBatteryInfo(int percent, int battery, BluetoothDevice device);

    /**
     * 连接状态
     *
     * @param status
     * @param device 设备信息
     */
    void onDeviceConnectStatus(int status, BluetoothDevice device);
}
