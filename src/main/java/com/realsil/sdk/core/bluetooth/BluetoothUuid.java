package com.realsil.sdk.core.bluetooth;

import java.util.UUID;

/**
 * UUIDs on the Bluetooth base UUID.
 */
public class BluetoothUuid {

    /** A 16-bit value to its full UUID, e.g. 0x2902 to 00002902-0000-1000-8000-00805f9b34fb. */
    public static UUID fromShortValue(int value) {
        // Only the low 16 bits are kept, so 0x12902 also gives the 0x2902 UUID.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", value & 0xFFFF));
    }
}
