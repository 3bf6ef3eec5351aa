package com.realsil.sdk.core.bluetooth.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * Calls on profile proxies whose class is hidden (the input device), made by reflection.
 */
public class HidProfileManager {

    /**
     * The device's connection state through the proxy's class, or -1 when there is no proxy or the
     * call fails.
     */
    public static int getConnectionState(BluetoothProfile proxy, Class proxyClass, BluetoothDevice device) {
        if (proxy == null || proxyClass == null) {
            ZLogger.w("profile proxy not connected");
            return -1;
        }
        try {
            // proxy must be an instance of proxyClass; otherwise invoke throws and the caller gets
            // -1, the same as for no proxy.
            return (Integer) proxyClass.getMethod("getConnectionState", BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            ZLogger.e("getConnectionState failed: " + e);
            return -1;
        }
    }
}
