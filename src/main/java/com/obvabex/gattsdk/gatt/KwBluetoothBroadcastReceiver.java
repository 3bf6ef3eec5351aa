/*
 * Filters system Bluetooth broadcasts and reports input-profile connection changes of named LE
 * devices to a ConnectionStateListener. Adapter state changes are only logged. For the
 * input-profile action, the device must have an address and a name, pass the FunctionConfig name
 * filter when name limiting is on, and be of LE type. Only then does the listener get the raw
 * profile state.
 */
package com.obvabex.gattsdk.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvabex.gattsdk.gatt.config.FunctionConfig;
import com.obvabex.gattsdk.utils.LogUtils;

public class KwBluetoothBroadcastReceiver extends BroadcastReceiver {
	public final String TAG = "BluetoothReciver ";
	public FunctionConfig deviceFilter;
	public ConnectionStateListener listener;

	public KwBluetoothBroadcastReceiver(FunctionConfig deviceFilter) {
		this.deviceFilter = deviceFilter;
	}

	public final void setListener(ConnectionStateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) {
			LogUtils.v(TAG + "onReceive " + null);
			return;
		}
		String action = intent.getAction();
		// Null and empty actions are dropped before any action is matched.
		if (action == null || (action != null && action.equalsIgnoreCase(""))) {
			LogUtils.v(TAG + "onReceive action is null");
			return;
		}
		LogUtils.v(TAG + "onReceive action: " + action);

		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			LogUtils.v(
					TAG + "onReceive BluetoothAdapter state="
							+ intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
									BluetoothAdapter.ERROR));
		} else if ("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED"
				.equals(action)) {
			// Defaults to -1 when the extra is absent; that value still reaches the listener,
			// because CONNECTED and DISCONNECTED are only singled out for logging.
			int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
			LogUtils.v(TAG + "onReceive CONNECTION_STATE_CHANGED state= "
					+ state);
			BluetoothDevice btDevice = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (btDevice == null) {
				LogUtils.i(TAG + "onReceive btDevice == null");
				return;
			} else {
				if (btDevice.getAddress() == null) {
					LogUtils.v(TAG + "onReceive btDevice.getAddress() == null");
					return;
				}
				if (btDevice.getName() == null) {
					LogUtils.v(TAG + "onReceive btDevice.getName() == null");
					return;
				}
				// A device is rejected only when both hold: its name is not allowed and limiting
				// is on; with isLimitName false, every named device passes.
				if (!deviceFilter.isAllowedDeviceName(btDevice.getName())
						&& deviceFilter.isLimitName()) {
					LogUtils.i(TAG + "onReceive is not KwBLEDevice ");
					return;
				}
			}
			// Only pure LE devices go on, so a DEVICE_TYPE_DUAL or classic device is dropped here.
			if (btDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
				LogUtils.v(TAG
						+ "onReceive device isn't Low Energy  ble");
				return;
			}
			if (state == BluetoothProfile.STATE_CONNECTED) {
				LogUtils.v(TAG + "onReceive ready  requestConnectGatt");
			} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtils.v(TAG + "onReceive disConnected");
			}
			// The listener is optional; without setListener, events are only logged.
			if (listener != null) {
				listener.onConnectionStateChanged(state, btDevice);
			}
		}
	}

	/**
	 * Receives the BluetoothProfile state, such as STATE_CONNECTED, or -1 when the broadcast
	 * carried none, together with the device.
	 */
	public interface ConnectionStateListener {
		void onConnectionStateChanged(int state, BluetoothDevice device);
	}
}
