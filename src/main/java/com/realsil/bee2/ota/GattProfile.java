/*
 * Holds the Device Information service 0x180A and its PnP ID characteristic 0x2A50 as UUIDs made
 * from their 16-bit assigned numbers.
 */
package com.realsil.bee2.ota;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;

import java.util.UUID;

/**
 * Standard GATT services the DFU reads.
 */
public class GattProfile {
    public static final UUID DEVICE_INFORMATION_SERVICE = BluetoothUuid.fromShortValue(0x180A);
    public static final UUID DIS_PNP_ID_CHARACTERISTIC = BluetoothUuid.fromShortValue(0x2A50);
}
