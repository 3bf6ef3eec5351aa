/*
 * Callbacks through which ReadRunnable hands on parsed device data (version, battery and audio),
 * each tagged with the name and address carried by the received packet.
 */
package com.obvabex.gattsdk.gatt.listener;

public interface OnDeviceEventListener {
    //设备版本号返回
    void onDeviceVersion(byte[] version, String name, String address);

    //电量返回
    void onBattery(int lv, int chg, String name, String address);

    //音频返回
    void onAudioData(byte[] data, String name, String address);

    //电量返回
    void onBatteryFromUUID(int lv, String name, String address);

    //设备版本号返回(通过UUID读取)
    void onDeviceVersionFromUUID(String version, String name, String address);

    //设备固件版本号返回
    void onDeviceFirmwareVersionFromUUID(String version, String name, String address);
}
