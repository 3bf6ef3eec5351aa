/*
 * Starts, removes or cancels bonding with a device. The two hidden calls share one reflective
 * helper that turns any failure into false.
 */
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * Bonding calls; removeBond and cancelBondProcess are hidden framework methods, called by
 * reflection.
 */
public class BondHelper {

    public static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }

    public static boolean removeBond(BluetoothDevice device) {
        return invoke(device, "removeBond");
    }

    public static boolean cancelBondProcess(BluetoothDevice device) {
        return invoke(device, "cancelBondProcess");
    }

    /**
     * A missing method, an exception thrown by the call, or a null result that fails unboxing is
     * logged and returned as false.
     */
    private static boolean invoke(BluetoothDevice device, String name) {
        try {
            return (Boolean) BluetoothDevice.class.getMethod(name).invoke(device);
        } catch (Exception e) {
            ZLogger.e(name + " failed: " + e);
            return false;
        }
    }
}
