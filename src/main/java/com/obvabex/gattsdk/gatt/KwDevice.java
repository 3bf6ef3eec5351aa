/*
 * Holds one GATT connection to a remote device and tracks its status through connecting, service
 * discovery and notification setup to connected, pushing each change to registered
 * DeviceListeners. GattCallbackHandler drives that progression through the GattCallbackListener
 * methods and is itself the first listener. connect starts a timer that marks the link failed and
 * closes it unless onDescriptorsWritten arrives within 5000 ms. onCharacteristicSelected starts
 * one background writer thread that version and battery requests feed. closeGatt tears down the
 * gatt handle, listeners, callback handler and writer.
 */
package com.obvabex.gattsdk.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.runnable.WriteRunnable;
import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;
import com.obvabex.gattsdk.manager.KwManager;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class KwDevice extends BaseKwDevice implements Parcelable,
		GattCallbackHandler.GattCallbackListener {
	public final String TAG = "KwDevice ";
	/**
	 * Milliseconds before connect gives up; onDescriptorsWritten or closeGatt cancels the timer
	 * first.
	 */
	public final int connectTimeoutMs = 5000;
	public BluetoothGatt gatt = null;
	public GattCallbackHandler gattCallback = null;
	public LinkedList<BaseKwDevice.DeviceListener> listeners = null;
	public Timer connectTimer = null;
	public WriteRunnable writeRunnable = null;
	public Thread writeThread = null;
	public WriteObvabexData writeData = null;
	public byte[] dataBuffer = null;
	public Context context = null;

	/**
	 * Used by the connect timer: sets the exception status, which fireStatusChanged then reports
	 * to listeners just before the timer closes the link.
	 */
	public static void markConnectTimedOut(KwDevice device) {
		device.deviceStatus = GATT_CONNECT_EXCEPTION;
	}

	public static void fireStatusChanged(KwDevice device) {
		device.notifyStatusListeners();
	}

	public KwDevice(String remoteDeviceName, String macAddress) {
		this();
		this.remoteDeviceName = remoteDeviceName;
		this.macAddress = macAddress;
	}

	public KwDevice(Parcel parcel) {
		this();
		readFromParcel(parcel);
	}

	/**
	 * Every constructor chains here, so each instance, including one rebuilt from a parcel, gets
	 * its own GattCallbackHandler registered as its first listener.
	 */
	public KwDevice() {
		gattCallback = new GattCallbackHandler();
		gattCallback.setCallback(this);
		addListener(gattCallback);
	}

	/**
	 * Each request allocates a new 1024-byte buffer and request object tagged with this device's
	 * address and name.
	 */
	private void prepareWriteData() {
		dataBuffer = new byte[1024];
		writeData = new WriteObvabexData(dataBuffer, macAddress, remoteDeviceName);
	}

	private synchronized void cancelConnectTimer() {
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
	}

	public final void setEventListener(OnDeviceEventListener readCallback) {
		gattCallback.setEventListener(readCallback);
	}

	public final boolean connect(Context context, BluetoothDevice device) {
		this.context = context;
		// Any earlier timer is cancelled so repeated connect calls leave only one timeout pending.
		cancelConnectTimer();
		connectTimer = new Timer(true);
		// Give up and close the GATT link if it is not ready in time
		connectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				markConnectTimedOut(KwDevice.this);
				fireStatusChanged(KwDevice.this);
				closeGatt();
			}
		}, connectTimeoutMs);
		// CONNECTING is announced before connectGatt; if connectGatt returns null this method
		// returns false, but the timer stays scheduled and later runs closeGatt.
		deviceStatus = GATT_CONNECTING;
		notifyStatusListeners();
		// autoConnect false makes a direct connection attempt, with all GATT events going to
		// gattCallback.
		gatt = device.connectGatt(context, false, gattCallback);
		if (gatt != null) {
			LogUtils.v(TAG + "requestConnectGatt success name="
					+ device.getName() + "," + "macAddress="
					+ device.getAddress());
			return true;
		}
		return false;
	}

	public final void requestDeviceVersion() {
		prepareWriteData();
		// The request is queued only when KwManager.getDeviceVersion returns true for the prepared
		// data.
		if (KwManager.getDeviceVersion(writeData) && writeRunnable != null) {
			// These requests need onCharacteristicSelected to have created the write queue first;
			// before that, as in a copy made from a parcel, they are dropped.
			writeRunnable.enqueue(writeData);
		}
	}

	public final void requestBatteryInfo() {
		prepareWriteData();
		if (KwManager.getBatteryInfo(writeData) && writeRunnable != null) {
			writeRunnable.enqueue(writeData);
		}
	}

	/**
	 * Synchronized with listener notification; status becomes DISCONNECTED here without any
	 * listener being told.
	 */
	public final synchronized void closeGatt() {
		LogUtils.v(TAG + "closeGatt name=" + this.remoteDeviceName
				+ " macAddress=" + this.macAddress);
		this.deviceStatus = GATT_DISCONNECTED;
		cancelConnectTimer();
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		// Once the list is dropped, later status changes reach no one until addListener creates a
		// new list; an empty list is left in place.
		if (listeners != null && listeners.size() > 0) {
			listeners.clear();
			listeners = null;
		}
		if (gattCallback != null) {
			gattCallback.release();
			gattCallback = null;
		}
		if (writeRunnable != null)
			writeRunnable.destroy();
		writeThread = null;
	}

	/**
	 * The list is created lazily and duplicates are ignored; a null is only stored when the list
	 * already exists, and notifyStatusListeners skips nulls.
	 */
	public final synchronized void addListener(BaseKwDevice.DeviceListener listener) {
		if (listeners == null && listener != null) {
			listeners = new LinkedList<>();
		}
		if (listeners != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private synchronized void notifyStatusListeners() {
		// Listeners are called under the device's lock, so closeGatt on another thread waits; once
		// it has dropped the listeners, a status change notifies no one.
		if (listeners == null) {
			return;
		}
		for (DeviceListener listener : listeners) {
			if (listener != null) {
				listener.onStatusChanged(deviceStatus, this);
			}
		}
	}

	public final synchronized void removeListener(BaseKwDevice.DeviceListener listener) {
		if (listeners == null && listener != null) {
			listeners = new LinkedList<BaseKwDevice.DeviceListener>();
		}
		if (listeners != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@Override
	public final void onConnecting() {
		deviceStatus = GATT_CONNECTING;
		notifyStatusListeners();
	}

	/**
	 * Each status is one step ahead of its callback name: connected means discovering services,
	 * discovering means discovered, ready means enabling notify.
	 */
	@Override
	public final void onConnected() {
		deviceStatus = GATT_DISCOVERING_SERVICES;
		notifyStatusListeners();
	}

	@Override
	public final void onServicesDiscovering() {
		this.deviceStatus = GATT_DISCOVERED_SERVICES;
		notifyStatusListeners();
	}

	@Override
	public final void onServicesReady() {
		deviceStatus = GATT_ENABLING_NOTIFY;
		notifyStatusListeners();
	}

	@Override
	public final void onCharacteristicSelected(BluetoothGatt gatt,
			BluetoothGattCharacteristic writeCharacteristic) {
		this.writeCharacteristic = writeCharacteristic;
		// Only the first selection starts the writer thread; later selections replace
		// writeCharacteristic, but the running writer keeps the gatt and characteristic it was
		// built with.
		if (writeRunnable == null) {
			writeRunnable = new WriteRunnable(gatt, writeCharacteristic);
			gattCallback.setCharacteristicWriteListener(writeRunnable);
			writeThread = new Thread(writeRunnable);
			writeThread.start();
		}
	}

	@Override
	public final void onDescriptorsWritten(BluetoothGatt gatt) {
		this.bluetoothGatt = gatt;
		// Only here does status reach GATT_CONNECTED and the timer stop, so a link whose
		// descriptor writes never finish times out after 5000 ms.
		deviceStatus = GATT_CONNECTED;
		cancelConnectTimer();
		notifyStatusListeners();
	}

	@Override
	public final void onDisconnected() {
		deviceStatus = GATT_DISCONNECTED;
		notifyStatusListeners();
	}

	/**
	 * Only name, address and status are parceled; the gatt handle, listeners and writer are not,
	 * so the copy has no write queue.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(remoteDeviceName);
		dest.writeString(macAddress);
		dest.writeInt(deviceStatus);
	}

	public static final Creator<KwDevice> CREATOR = new Creator<KwDevice>() {
		/**
		 * Create a new device instance.
		 */
		public KwDevice createFromParcel(Parcel p) {
			return new KwDevice(p);
		}

		/**
		 * Create a set of new device instance.
		 */
		public KwDevice[] newArray(int size) {
			return new KwDevice[size];
		}
	};

	@Override
	public void readFromParcel(Parcel parcel) {
		remoteDeviceName = parcel.readString();
		macAddress = parcel.readString();
		// Must read in the same order writeToParcel writes: name, address, then status.
		deviceStatus =  parcel.readInt();
	}
}
