/*
 * Holds one device's name, Bluetooth address and connection state, kept as one of the GATT_*
 * codes, together with its live BluetoothGatt and write characteristic. Parcel transfer carries
 * only the name, address and state, and CREATOR rebuilds a copy from those three values.
 */
package com.obvabex.gattsdk.gatt.bean;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvabex.gattsdk.gatt.KwDevice;

import java.io.Serializable;

public class BaseKwDevice implements Parcelable, Serializable {
    /**
     * Codes climb from 0 to 5 as a connection proceeds, from disconnected through service
     * discovery and notify setup to connected; -1 marks a failed connection.
     */
    public static final int GATT_DISCONNECTED = 0;      //设备未连接
    public static final int GATT_CONNECTING = 1;        //设备连接中
    public static final int GATT_DISCOVERING_SERVICES = 2;      //发现服务中
    public static final int GATT_DISCOVERED_SERVICES = 3;       //发现服务完成
    public static final int GATT_ENABLING_NOTIFY = 4;       //正在使能Notify通知
    public static final int GATT_CONNECTED = 5;       //设备连接成功
    public static final int GATT_CONNECT_EXCEPTION = -1;       //连接出错
    public String remoteDeviceName = "";   //名称
    public String macAddress = "";         //蓝牙地址
    public int deviceStatus = 0;           //设备状态

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getRemoteDeviceName() {
        return remoteDeviceName;
    }

    /**
     * These two fields are not parceled, so a device rebuilt by CREATOR has both set to null.
     */
    public BluetoothGattCharacteristic writeCharacteristic = null;
    public BluetoothGatt bluetoothGatt = null;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads name, address and status in the same order writeToParcel writes them; changing one
     * side alone shifts every value read.
     */
    public void readFromParcel(Parcel in) {
        remoteDeviceName = in.readString();
        macAddress = in.readString();
        deviceStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.remoteDeviceName);
        dest.writeString(this.macAddress);
        dest.writeInt(this.deviceStatus);
    }

    public BaseKwDevice(Parcel in) {
        readFromParcel(in);
    }

    public BaseKwDevice() {
        deviceStatus = GATT_DISCONNECTED;
    }

    public static final Creator<BaseKwDevice> CREATOR = new Creator<BaseKwDevice>() {
        @Override
        public BaseKwDevice createFromParcel(Parcel source) {
            return new BaseKwDevice(source);
        }

        @Override
        public BaseKwDevice[] newArray(int size) {
            return new BaseKwDevice[size];
        }
    };

    public interface DeviceListener {
        /**
         * status is one of the GATT_* codes above.
         */
        void onStatusChanged(int status, KwDevice device);
    }
}
