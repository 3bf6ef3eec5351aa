package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothProfile;

import java.util.Locale;

public class BluetoothHelper {

    public static String parseProfile(int profile) {
        switch (profile) {
            case BluetoothProfile.HEADSET:
                return "HEADSET";
            case BluetoothProfile.A2DP:
                return "A2DP";
            // The input device profile is 4; its constant is not public in BluetoothProfile, so
            // the literal is used.
            case 4:
                return "INPUT_DEVICE";
            case BluetoothProfile.GATT:
                return "GATT";
            case BluetoothProfile.GATT_SERVER:
                return "GATT_SERVER";
            default:
                return "UNKNOWN(" + profile + ")";
        }
    }

    /**
     * Address bytes as sent over the air (least significant octet first) to "AA:BB:CC:DD:EE:FF",
     * last byte first; null when fewer than 6 bytes.
     */
    public static String convertMac(byte[] mac) {
        if (mac == null || mac.length < 6) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Index 5 down to 0: {0x11, 0x22, 0x33, 0x44, 0x55, 0x66} gives "66:55:44:33:22:11". Bytes
        // past the sixth are ignored.
        for (int i = 5; i >= 0; i--) {
            sb.append(String.format(Locale.US, i == 5 ? "%02X" : ":%02X", mac[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The first 6 bytes in their own order to "AA:BB:CC:DD:EE:FF"; null when fewer than 6 bytes.
     */
    public static String formatAddressPositive(byte[] address) {
        if (address == null || address.length < 6) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Array order: {0x11, 0x22, 0x33, 0x44, 0x55, 0x66} gives "11:22:33:44:55:66".
        for (int i = 0; i < 6; i++) {
            sb.append(String.format(Locale.US, i == 0 ? "%02X" : ":%02X", address[i] & 0xFF));
        }
        return sb.toString();
    }
}
