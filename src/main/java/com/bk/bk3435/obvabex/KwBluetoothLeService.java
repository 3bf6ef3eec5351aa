package com.bk.bk3435.obvabex;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;

import bkota.app.core.log.AppLog;

import com.bk.bk3435.sdk.BkUpgradeProcessCallback;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The BLE side of the BK3435 upgrade: connects GATT to the device and reports each GATT event as
 * a com.example.bluetooth.le.* broadcast, which BluetoothBroadCastReceiver turns into the next
 * step through BkManager and this service's binder.
 *
 * The exchange:
 * - OTA service 0x3435 with IDENTIFY_UUID (write), BLOCK_UUID (write), OTA_NOTIFY_UUID (notify:
 *   block requests) and VERSION_UUID (notify: version replies); both notifications are switched on
 *   before ACTION_GATT_FIND_CHARACTERISTIC is sent.
 * - Identify: the single byte 0 asks for the version; the device answers on VERSION_UUID and the
 *   service reports process state 1 (the transfer may start) unless one runs. start() writes the
 *   image header (the file's first 16 bytes) to IDENTIFY_UUID; the device then requests the blocks.
 * - Image header, little endian: bytes 0-3 image length (header included), 4-7 CRC-32 of the bytes
 *   after the header, 8-9 version, 10-15 zero. The device checks the image against it.
 * - Block request: a notification holding a 2-byte block index; the answer is a write of
 *   BLOCK_UUID holding the index and that 16-byte block of the file (the last one may be shorter).
 * - Progress follows the blocks written; the upgrade is done when the last block's write succeeded.
 *   A failed write is ACTION_DATA_WRITE_FAIL (BkManager reports 0x100 and the blocks stop); a link
 *   lost during the transfer is 0x101, a connection that never came up 0x100.
 */
public class KwBluetoothLeService extends Service {
	public static final UUID SERVICE_UUID = UUID.fromString("00003435-0000-1000-8000-00805f9b34fb");
	public static final UUID IDENTIFY_UUID = UUID.fromString("00003401-0000-1000-8000-00805f9b34fb");
	public static final UUID BLOCK_UUID = UUID.fromString("00003402-0000-1000-8000-00805f9b34fb");
	public static final UUID OTA_NOTIFY_UUID = UUID.fromString("00003403-0000-1000-8000-00805f9b34fb");
	public static final UUID VERSION_UUID = UUID.fromString("00003404-0000-1000-8000-00805f9b34fb");
	public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * The image header the device checks; start() sends exactly these first bytes to
	 * IDENTIFY_UUID.
	 */
	public static final int HEADER_SIZE = 16;
	/**
	 * Block index times 16 gives the file offset; a 2-byte index reaches 65536 blocks, 1048576
	 * bytes.
	 */
	public static final int BLOCK_SIZE = 16;

	/**
	 * Prefix of every broadcast action and extra name this service sends.
	 */
	private static final String ACTION = "com.example.bluetooth.le.";

	/** Blocks are sent only while this holds; BkManager clears it to stop. */
	public static volatile boolean isUpgrading = false;

	public BluetoothGatt mBluetoothGatt;
	public BluetoothGattCharacteristic identify, block, otaNotify, version;
	public BkUpgradeProcessCallback mCallback;
	public String path;
	public byte[] image;
	/** The block whose write is awaited, -1 for any other write. */
	public int lastBlock = -1;
	public int progress;
	public volatile boolean connected;
	public volatile boolean otaDone;

	private final OtaBinder mBinder = new OtaBinder() {
		@Override
		public void setCallback(BkUpgradeProcessCallback callback) {
			mCallback = callback;
		}

		@Override
		public boolean prepare(BluetoothDevice device) {
			// Only one GATT client is kept; the earlier one is closed before reconnecting.
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
			}
			// Cleared so a failure of the new connection is told apart from a link lost
			// mid-transfer.
			connected = false;
			otaDone = false;
			// autoConnect false connects directly now rather than waiting for the device in the
			// background.
			mBluetoothGatt = device.connectGatt(KwBluetoothLeService.this, false, mGattCallback);
			return mBluetoothGatt != null;
		}

		@Override
		public void setPath(String filePath) {
			path = filePath;
		}

		@Override
		public void start() {
			try {
				// The whole file is held in memory; every block request is served from it.
				image = readFile(path);
			} catch (IOException e) {
				AppLog.error("KwBluetoothLeService cannot read " + path + ": " + e);
				return;
			}
			// Reset before the header goes out, since the device may request blocks as soon as it
			// has it.
			lastBlock = -1;
			progress = 0;
			otaDone = false;
			isUpgrading = true;
			AppLog.info("KwBluetoothLeService start, image length " + image.length);
			// A file shorter than 16 bytes sends all it has as the header.
			write(identify, Arrays.copyOf(image, Math.min(HEADER_SIZE, image.length)));
		}

		@Override
		public void discoverServices() {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.discoverServices();
			}
		}

		@Override
		public List<BluetoothGattService> getSupportedGattServices() {
			return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
		}

		@Override
		public boolean findCharacteristic(List<BluetoothGattService> services) {
			// Null when there is no GATT connection, as getSupportedGattServices returns.
			if (services == null) {
				return false;
			}
			for (BluetoothGattService s : services) {
				if (SERVICE_UUID.equals(s.getUuid())) {
					identify = s.getCharacteristic(IDENTIFY_UUID);
					block = s.getCharacteristic(BLOCK_UUID);
					otaNotify = s.getCharacteristic(OTA_NOTIFY_UUID);
					version = s.getCharacteristic(VERSION_UUID);
					// Only the block-request notification is enabled here; onDescriptorWrite
					// enables the version one after it, one GATT operation at a time.
					return identify != null && block != null && otaNotify != null && version != null
							&& enableNotification(otaNotify);
				}
			}
			return false;
		}

		@Override
		public boolean writeOtaIdentify(byte[] value) {
			return write(identify, value);
		}

		@Override
		public void GETOTANotifyData(byte[] value) {
			// Requests before start() or after the end are ignored; a request needs the 2-byte
			// index.
			if (!isUpgrading || value.length < 2) {
				return;
			}
			// Little-endian: bytes 05 01 give block 0x0105 = 261, file offset 4176.
			int index = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
			int from = index * BLOCK_SIZE;
			if (from >= image.length) {
				AppLog.error("KwBluetoothLeService block " + index + " is past the image");
				return;
			}
			// The last block may be short: a 40-byte image has blocks 0 to 2, block 2 carries 8
			// bytes.
			int len = Math.min(BLOCK_SIZE, image.length - from);
			byte[] data = new byte[2 + len];
			// The reply repeats the index bytes as received, ahead of the data.
			data[0] = value[0];
			data[1] = value[1];
			System.arraycopy(image, from, data, 2, len);
			// Remembered so the coming write result counts as this block's progress.
			lastBlock = index;
			write(block, data);
		}

		@Override
		public void GETVersionData(byte[] value) {
			AppLog.info("KwBluetoothLeService device version " + hex(value));
			// A version reply during a transfer does not report state 1 again.
			if (!isUpgrading) {
				mCallback.onBkProcessStateChanged(1);
			}
		}

		@Override
		public void setWriteResult(int result) {
			// A failed write ends the transfer; later block requests are ignored.
			if (result == 0) {
				isUpgrading = false;
				return;
			}
			// Writes that are not blocks, such as the header, carry no progress.
			if (lastBlock < 0 || !isUpgrading) {
				return;
			}
			// Rounds up: a 40-byte image is 3 blocks.
			int blocks = (image.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
			int sent = lastBlock + 1;
			lastBlock = -1;
			// Counts from the index just written: after block 1 of 3, sent is 2, giving 66
			// percent.
			int percent = sent * 100 / blocks;
			// Only a changed percentage is reported.
			if (percent != progress) {
				progress = percent;
				mCallback.onBkProgressChanged(percent);
			}
			// Completion is decided by the last block's index being written.
			if (sent == blocks) {
				otaDone = true;
				isUpgrading = false;
				mCallback.onBkSuccess(BluetoothGatt.GATT_SUCCESS);
			}
		}

		@Override
		public boolean isOTADone() {
			return otaDone;
		}
	};

	/**
	 * Each GATT event is passed on as a broadcast rather than handled here.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			AppLog.info("KwBluetoothLeService connection state " + newState + ", status " + status);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				sendBroadcast(new Intent(ACTION + "ACTION_GATT_CONNECTED"));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Taken before clearing so a link that never came up is told from one that
				// dropped.
				boolean wasConnected = connected;
				connected = false;
				sendBroadcast(new Intent(ACTION + "ACTION_GATT_DISCONNECTED"));
				// A drop mid-transfer is reported once and stops the transfer; after otaDone
				// nothing is reported.
				if (isUpgrading && !otaDone) {
					isUpgrading = false;
					mCallback.onBkError(BkUpgradeProcessCallback.BK_UPGRADE_ERROR_DEVICE_DISCONNECTED);
				} else if (!wasConnected && status != BluetoothGatt.GATT_SUCCESS) {
					mCallback.onBkError(BkUpgradeProcessCallback.BK_UPGRADE_ERROR_GATT_FAILURE);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			sendBroadcast(new Intent(ACTION + (status == BluetoothGatt.GATT_SUCCESS
					? "ACTION_GATT_SERVICES_DISCOVERED" : "ACTION_GATT_SERVICES_DISCOVERED_FAIL")));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Either notification failing reports a GATT failure and no characteristics broadcast
			// follows.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				AppLog.error("KwBluetoothLeService notification not enabled, status " + status);
				mCallback.onBkError(BkUpgradeProcessCallback.BK_UPGRADE_ERROR_GATT_FAILURE);
			} else if (OTA_NOTIFY_UUID.equals(descriptor.getCharacteristic().getUuid())) {
				enableNotification(version);
			} else {
				sendBroadcast(new Intent(ACTION + "ACTION_GATT_FIND_CHARACTERISTIC"));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			// Covers identify and block writes alike; setWriteResult tells them apart by
			// lastBlock.
			sendBroadcast(new Intent(ACTION + (status == BluetoothGatt.GATT_SUCCESS
					? "ACTION_DATA_WRITE_SUCCESS" : "ACTION_DATA_WRITE_FAIL")));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			byte[] value = c.getValue();
			Intent intent = new Intent(ACTION + "ACTION_DATA_AVAILABLE");
			// The value goes as hex text and raw bytes; the UUID tells block requests from version
			// replies.
			intent.putExtra(ACTION + "EXTRA_DATA", hex(value));
			intent.putExtra(ACTION + "EXTRA_DATA_BYTE", value);
			intent.putExtra(ACTION + "EXTRA_UUID", c.getUuid().toString());
			sendBroadcast(intent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Static flag, cleared so no further block replies are written.
		isUpgrading = false;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		super.onDestroy();
	}

	private boolean enableNotification(BluetoothGattCharacteristic c) {
		BluetoothGattDescriptor cccd = c.getDescriptor(CCCD_UUID);
		// Both the local switch and the descriptor write are needed for the device to notify.
		if (cccd == null || !mBluetoothGatt.setCharacteristicNotification(c, true)) {
			return false;
		}
		cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		return mBluetoothGatt.writeDescriptor(cccd);
	}

	/** A write the stack refuses counts as a failed write. */
	private boolean write(BluetoothGattCharacteristic c, byte[] value) {
		c.setValue(value);
		c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		// False means the stack did not queue the write; it is then reported like a failed write.
		if (mBluetoothGatt.writeCharacteristic(c)) {
			return true;
		}
		sendBroadcast(new Intent(ACTION + "ACTION_DATA_WRITE_FAIL"));
		return false;
	}

	private static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			// readFully throws EOFException if the file holds fewer bytes than its length said.
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	private static String hex(byte[] value) {
		StringBuilder sb = new StringBuilder();
		for (byte b : value) {
			// Formats a byte as two upper-case hex digits; negative bytes print as their unsigned
			// value.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
