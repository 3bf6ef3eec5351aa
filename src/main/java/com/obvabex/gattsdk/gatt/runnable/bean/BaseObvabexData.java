/*
 * Holds one payload with the device name and address it belongs to, plus a type code that the
 * write queue compares to match sent commands with their replies.
 */
package com.obvabex.gattsdk.gatt.runnable.bean;

public class BaseObvabexData {
    public byte[] data;
    public String name = "";
    public String macAddress = "";
    /**
     * The constructor leaves this at -1, which differs from every named constant below.
     */
    public int type = -1;

    public static final int INIT = 0;
    public static final int TYPE_EVENT_GET_DEVICE_VERSION = 1;
    public static final int TYPE_EVENT_GET_DEVICE_BATTERY_INFO = 2;
    public static final int TYPE_EVENT_NOTIFY_RESPONSE = 3;
    public static final int TYPE_EVENT_ADUIO_DATA = 4;

    public BaseObvabexData(byte[] data, String macAddress, String name){
        this.data = data;
        this.macAddress = macAddress;
        this.name = name;
    }

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getType() {
        return type;
    }
}
