package com.bk.bk3435.obvabex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Binder;

import com.bk.bk3435.sdk.BkUpgradeProcessCallback;

import java.util.List;

/**
 * The binder KwBluetoothLeService hands to BkManager on bind: the GATT and transfer steps of the
 * BK OTA exchange.
 */
public abstract class OtaBinder extends Binder {

	/**
	 * Needed before prepare: connection errors are reported through it.
	 */
	public abstract void setCallback(BkUpgradeProcessCallback callback);

	/** Connects GATT to the device; false when no connection could be started. */
	public abstract boolean prepare(BluetoothDevice device);

	public abstract void setPath(String path);

	/** Reads the image and announces it with its header; the device then requests the blocks. */
	public abstract void start();

	/**
	 * The result arrives as a services-discovered broadcast.
	 */
	public abstract void discoverServices();

	public abstract List<BluetoothGattService> getSupportedGattServices();

	/** True when the OTA service's characteristics are there; their notifications are then enabled. */
	public abstract boolean findCharacteristic(List<BluetoothGattService> services);

	/**
	 * The byte 0 asks for the version; false when the stack refused the write.
	 */
	public abstract boolean writeOtaIdentify(byte[] value);

	/** A block request from the device. */
	public abstract void GETOTANotifyData(byte[] value);

	/** The device's version reply to the identify byte 0. */
	public abstract void GETVersionData(byte[] value);

	/** 1: the last write went through, 0: it failed. */
	public abstract void setWriteResult(int result);

	/**
	 * True once the last block's write succeeded.
	 */
	public abstract boolean isOTADone();
}
