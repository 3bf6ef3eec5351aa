/*
 * Calls hidden adapter and profile-proxy methods by looking them up by name at run time. Every
 * call returns a boolean, and a reflective error is logged as false rather than thrown. Profile
 * methods are looked up on the proxy's runtime class, because the BluetoothProfile interface does
 * not declare them.
 */
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.realsil.sdk.core.logger.ZLogger;

import java.time.Duration;

/**
 * The framework's hidden Bluetooth calls, made by reflection.
 */
public class ReflectionHelper {

    /**
     * setScanMode(mode, seconds) where the platform has it; otherwise (Android 13 on) the
     * discoverable timeout and setScanMode(mode), whose status 0 is success.
     */
    public static boolean setScanMode(BluetoothAdapter adapter, int scanMode, int timeout) {
        try {
            // The inner try catches only a missing two-argument method. Any other failure of that
            // call, and any failure in the fallback, reaches the outer catch and gives false.
            try {
                return (Boolean) BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class)
                        .invoke(adapter, scanMode, timeout);
            } catch (NoSuchMethodException e) {
                // The timeout is set only when positive; zero or less leaves the adapter's current
                // discoverable timeout unchanged.
                if (timeout > 0) {
                    BluetoothAdapter.class.getMethod("setDiscoverableTimeout", Duration.class)
                            .invoke(adapter, Duration.ofSeconds(timeout));
                }
                return (Integer) BluetoothAdapter.class.getMethod("setScanMode", int.class)
                        .invoke(adapter, scanMode) == 0;
            }
        } catch (Exception e) {
            ZLogger.e("setScanMode failed: " + e);
            return false;
        }
    }

    public static boolean connectProfile(BluetoothProfile proxy, BluetoothDevice device) {
        return invoke(proxy, "connect", device);
    }

    public static boolean disconnect(BluetoothProfile proxy, BluetoothDevice device) {
        return invoke(proxy, "disconnect", device);
    }

    public static boolean setPriority(BluetoothProfile proxy, BluetoothDevice device, int priority) {
        try {
            return (Boolean) proxy.getClass().getMethod("setPriority", BluetoothDevice.class, int.class)
                    .invoke(proxy, device, priority);
        } catch (Exception e) {
            ZLogger.e("setPriority failed: " + e);
            return false;
        }
    }

    /**
     * Looks up name(BluetoothDevice) on the proxy's class for connectProfile and disconnect. A
     * missing method, a thrown exception or a null result gives false.
     */
    private static boolean invoke(BluetoothProfile proxy, String name, BluetoothDevice device) {
        try {
            return (Boolean) proxy.getClass().getMethod(name, BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            ZLogger.e(name + " failed: " + e);
            return false;
        }
    }
}
