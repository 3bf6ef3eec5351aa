/*
 * Parcelable wrapper around a KwDevice. It exposes the device's address, name and status, with
 * fallbacks when no device is set, and sends version and battery requests only over a fully
 * connected GATT link. Parceling nests the KwDevice through its own parcel format, so a restored
 * wrapper holds a device with only name, address and status.
 */
package com.obvabex.gattsdk.gatt;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.utils.LogUtils;

public class KwBluetoothDevice implements Parcelable {

	public final String TAG = "KwBluetoothDevice ";
	public KwDevice device;

	public KwBluetoothDevice() {
	}

	public KwBluetoothDevice(Parcel parcel) {
		readFromParcel(parcel);
	}

	public KwBluetoothDevice(KwDevice device) {
		this.device = device;
	}

	public void getDeviceVersion() {
		// 5: GATT link is fully set up and ready for writes
		if (getDeviceStatus() == BaseKwDevice.GATT_CONNECTED) {
			device.requestDeviceVersion();
		} else {
			LogUtils.v(TAG + "getDeviceVersion device disconnected");
		}
	}

	/**
	 * Like getDeviceVersion, this is gated on GATT_CONNECTED, so a missing device or a link still
	 * in setup only logs.
	 */
	public void getBatteryInfo() {
		if (getDeviceStatus() == BaseKwDevice.GATT_CONNECTED) {
			device.requestBatteryInfo();
		} else {
			LogUtils.v(TAG + "getBatteryInfo device disconnected");
		}
	}

	/**
	 * Returns an empty string rather than null when no device is wrapped.
	 */
	public String getMacAddress() {
		if (device != null) {
			return device.getMacAddress();
		}
		return "";
	}

	public String getRemoteDeviceName() {
		if (device != null) {
			return device.getRemoteDeviceName();
		}
		return "";
	}

	/**
	 * With no device this reports GATT_DISCONNECTED, which lets both request methods log instead
	 * of dereferencing a null device.
	 */
	public int getDeviceStatus() {
		if (device != null)
			return device.getDeviceStatus();
		return BaseKwDevice.GATT_DISCONNECTED;
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as a nested parcelable; readFromParcel must read it back with KwDevice's class
		// loader.
		dest.writeParcelable(device, flags);
	}

	public static final Parcelable.Creator<KwBluetoothDevice> CREATOR = new Parcelable.Creator<KwBluetoothDevice>() {
		/**
		 * Create a new device wrapper instance.
		 */
		public KwBluetoothDevice createFromParcel(Parcel parcel) {
			return new KwBluetoothDevice(parcel);
		}

		/**
		 * Create an array of device wrapper instances.
		 */
		public KwBluetoothDevice[] newArray(int size) {
			return new KwBluetoothDevice[size];
		}

	};

	public void readFromParcel(Parcel parcel) {
		device = (KwDevice) parcel.readParcelable(KwDevice.class
				.getClassLoader());
	}

}
