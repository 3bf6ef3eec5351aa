package com.realsil.bee2.core;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;

import java.util.UUID;

/**
 * The DFU service: image data (written without response) and the control point (written with
 * response, replies come as notifications).
 */
public class DfuProfile {
    /**
     * 16-bit values on the Bluetooth base UUID, as 0000FFB0-0000-1000-8000-00805F9B34FB.
     */
    public static final UUID DFU_SERVICE_UUID = BluetoothUuid.fromShortValue(0xFFB0);
    public static final UUID DFU_DATA_UUID = BluetoothUuid.fromShortValue(0xFFB1);
    public static final UUID DFU_CONTROL_POINT_UUID = BluetoothUuid.fromShortValue(0xFFB2);
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = BluetoothUuid.fromShortValue(0x2902);
}
