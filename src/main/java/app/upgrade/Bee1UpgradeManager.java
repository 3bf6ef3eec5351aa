/*
 * Drives a firmware upgrade of a Bluetooth LE device through the dfu library, held as one shared
 * instance. prepareUpgrade validates the .bin path and opens it as a merge file (silent mode) or
 * plain bin to read the firmware version; it can also find a 15-byte version block in the raw
 * image kept in BinData. startUpgrade or startUpgradeWithMode then connect and hand the stored
 * filePath to the controller. The controller exists only after dfuListener receives a true status,
 * so start calls fail until then. Progress, state, success and error events go to the optional
 * processCallback, which release clears.
 */
package app.upgrade;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.log.UpgradeLog;

import dfu.BinFileReader;
import dfu.BleManager;
import dfu.DfuController;
import dfu.DfuListener;
import dfu.MergeFile;

import com.realsil.bee1.sdk.RtkBee1UpgradeProcessCallback;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 升级管理类
 */
public class Bee1UpgradeManager {
	/**
	 * Set and cleared only by dfuListener.onStatusChanged; null means the controller is not ready,
	 * and both start methods then return false.
	 */
	public DfuController dfuController = null;
	public BinFileReader binFile;
	public MergeFile mergeFile;
	public String filePath;
	public int newFwVersion;
	public String deviceAddress;
	public BleManager bleManager;
	/**
	 * Value passed to dfuController.configure; -1 is what scheduleType 0 selects, and it stays -1
	 * until startUpgradeWithMode runs.
	 */
	public int connectionInterval = -1;
	/**
	 * Filled by parseBinVersion with the 15 bytes found at the user code offset; getVersion
	 * returns this same array.
	 */
	public byte[] version = new byte[15];
	/**
	 * Set only when parseBinVersion sees the patch marker, from image bytes 4 and 5.
	 */
	public int patchVersion = 0;
	public RtkBee1UpgradeProcessCallback processCallback;
	/**
	 * Cleared by release, so the next getInstance call constructs and reinitializes a new manager.
	 */
	public static volatile Bee1UpgradeManager instance;

	public int getPatchVersion() {
		return patchVersion;
	}

	public byte[] getVersion() {
		return version;
	}

	public void setProcessCallback(
			RtkBee1UpgradeProcessCallback processCallback) {
		this.processCallback = processCallback;
	}

	// 获取文件升级单例
	public static Bee1UpgradeManager getInstance(Context context) {
		// Double-checked locking: the unsynchronized read skips the lock on the common path, and
		// the second check under the class lock stops two threads from both constructing; only the
		// first caller's context is used.
		if (instance == null) {
			synchronized (Bee1UpgradeManager.class) {
				if (instance == null) {
					instance = new Bee1UpgradeManager(context);
				}
			}
		}

		return instance;

	}

	// 释放升级单例
	public void release() {
		// Closes the BLE manager before dropping the instance and callback. The DFU listener
		// drops what the controller still reports after this call.
		bleManager.close();
		instance = null;
		processCallback = null;
	}

	/**
	 * Instance field initializers, including dfuListener, run before this body, so
	 * DfuController.initialize receives a non-null listener.
	 */
	public Bee1UpgradeManager(Context context) {
		super();
		// 初始化DfuController
		DfuController.initialize(context, dfuListener);
		// Init instance of class BleManager
		BleManager.init(context);
		bleManager = BleManager.getInstance();
		// Open BleManager
		bleManager.open();
	}

	/*
	 * mode -- the upgrade mode, 0 : fastest upgrade mode; 1 : normal upgrade
	 * mode; 2 : reliable upgrade mode. scheduleType -- the schedule type of
	 * connection parameters for the upgrade process. available values are
	 * unconstrained(0), low power(1), power balance (2), high speed(3) and
	 * ultra (4).
	 */
	public boolean startUpgradeWithMode(BluetoothDevice device, int mode,
			int scheduleType) {
		UpgradeLog.logInfo("startUpgrade(,,)");

		if (dfuController == null) {
			UpgradeLog.logError("the realsil dfu didn't ready");
			return false;
		}

		deviceAddress = device.getAddress();

		UpgradeLog.logInfo("mode :" + mode + " , speed :" + scheduleType);

		int realSilMode;

		// Translates the caller's mode to the controller's value: 0 gives 17, 1 gives 18, and any
		// other value, negatives included, gives 19.
		if (mode == 0) {
			realSilMode = 17;
		} else if (mode == 1) {
			realSilMode = 18;
		} else {
			realSilMode = 19;
		}

		// 调节升级模式
		if (!dfuController.setMode(realSilMode)) {
			// A rejected mode aborts before any connection or transfer starts, dropping the link
			// to the stored address.
			bleManager.disconnect(deviceAddress);
			return false;
		}

		// scheduleType picks the interval: 0 gives -1, 1 gives 2000, 2 gives 1000, 3 gives 500,
		// and anything else, such as 4 or 7, gives 100.
		if (scheduleType == 0) {
			connectionInterval = -1;
		} else if (scheduleType == 1) {
			connectionInterval = 2000;
		} else if (scheduleType == 2) {
			connectionInterval = 1000;
		} else if (scheduleType == 3) {
			connectionInterval = 500;
		} else {
			connectionInterval = 100;
		}
		// configure is called here only when bit 0x10 of the controller state is set; otherwise
		// the chosen interval is not applied.
		if ((dfuController.getState() & 0x10) != 0) {

			dfuController.configure(true, connectionInterval);
		}

		dfuController.enable(false);

		// 安卓版本小于5.0时使用1000重新配置
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {

			// Below Android 5.0 (API 21) configure is called again with 1000 after the schedule
			// step, so on those versions the last configured interval is 1000.
			dfuController.configure(true, 1000);
		}

		// The connection is requested before startDfu and its outcome is not checked; only
		// startDfu's return value decides the result.
		bleManager.connect(deviceAddress, gattCallback);

		// filePath is the value loadBinFile stored once the file opened; without a prior
		// prepareUpgrade it is null.
		boolean isFileStartOk = dfuController.startDfu(deviceAddress, filePath);// 文件路径

		if (isFileStartOk) {
			UpgradeLog.logDebug("start Upgrade (^_^)");
			return true;
		} else {
			UpgradeLog.logError("addr: " + deviceAddress + ", path: " + filePath);
			return false;
		}
	}

	// 调用此函数开始升级，使用已加载的bin文件路径(filePath)
	public boolean startUpgrade(BluetoothDevice device) {

		// Same sequence as startUpgradeWithMode but without setting mode or schedule, so whatever
		// the controller had before is used.
		if (dfuController == null) {
			UpgradeLog.logError("the realsil dfu didn't ready");
			return false;
		}

		deviceAddress = device.getAddress();
		// 安卓版本小于5.0时使用1000重新配置
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			dfuController.configure(true, 1000);
		}
		bleManager.connect(deviceAddress, gattCallback);
        /*
           *filePath 升级文件路径
         */
		boolean isFileStartOk = dfuController.startDfu(deviceAddress, filePath);// 文件路径
		if (isFileStartOk) {
			UpgradeLog.logInfo("# # # # # # # # <  START UPDATE  > # # # # # # # #");
			return true;
		} else {
			UpgradeLog.logError("something error in device info or the file, false");
			return false;
		}

	}

	/**
	 * 准备升级
	 */
	public boolean prepareUpgrade(String filePath, boolean isSilentOta, ArrayList<byte[]> binFilterResult) {
		UpgradeLog.logInfo("prepareUpgrade()");
		// 重置bin文件信息
		BinData.reset();
		// BinData offsets are zeroed first so values from an earlier image do not carry over;
		// loadBinFile sets normalMode, and binData only when a filter list is given.
		return loadBinFile(filePath, isSilentOta, binFilterResult);
	}

	/**
	 * 停止升级
	 */
	public void stopUpgrade() {
		UpgradeLog.logInfo("stopUpgrade()");
		// dfuController is not null-checked here, so a ready controller is required. After mode 0
		// is set, disconnect then connect re-establishes a link to the same address.
		dfuController.setMode(0);//停止升级
		bleManager.disconnect(deviceAddress);
		bleManager.connect(deviceAddress, gattCallback);
	}

	/*
	 * 打开bin文件
	 * @param filePath
	 * @return
	 * @throws IOException
     */
	public final BinFileReader openBinFile(String filePath) throws IOException {
		FileInputStream stream = null;
		try {
			// If the stream opens but BinFileReader's constructor throws, the catch closes the
			// stream before rethrowing; on success the caller closes it through the reader, as
			// loadBinFile does.
			stream = new FileInputStream(filePath);
			return new BinFileReader(stream);
		} catch (Throwable tr) {
			if (stream != null) {
				stream.close();
			}
			throw tr;
		}
	}

	/*
	 * 解析bin文件版本
	 *
	 * @param binFilterResult
	 * @return
	 */
	public final boolean parseBinVersion(ArrayList<byte[]> binFilterResult) {
		// 解析 bin version 至 binData的某段二进制数据
		boolean checkUserCode = false;
		UpgradeLog.logDebug("getbinFileVersion");

		// Receives the candidate version bytes; its length of 15 fixes how many bytes are copied
		// into version.
		byte[] tempData = new byte[15];
		boolean isPatch = false;//是否是补丁文件
		StringBuilder sb;
		int offset = 0;

		if (null == binFilterResult) {
			return false;
		}

		// 遍历过滤结果，在bin数据中从后向前查找 user code
		for (int idx = 0; idx < binFilterResult.size(); idx++) {
			// Scans from the last byte down to index 1, so the match nearest the end of the image
			// is found first.
			int i = BinData.binData.length - 1;
			while (i > 0) {
				// user code 以 03 03 结尾，前面三个byte与过滤结果的前三个byte相同
				if (i >= 4 && (3 == BinData.binData[i])
						&& (3 == BinData.binData[i - 1])
						&& binFilterResult.get(idx)[2] == BinData.binData[i - 2]
						&& binFilterResult.get(idx)[1] == BinData.binData[i - 3]
						&& binFilterResult.get(idx)[0] == BinData.binData[i - 4]) {

					UpgradeLog.logDebug("user code success! is :"
							+ String.format("%02X", BinData.binData[i - 4])
							+ ","
							+ String.format("%02X", BinData.binData[i - 3])
							+ ","
							+ String.format("%02X", BinData.binData[i - 2])
							+ ","
							+ String.format("%02X", BinData.binData[i - 1])
							+ ","
							+ String.format("%02X", BinData.binData[i])
							+ ".");

					// Example: if bytes 46..50 are F0 F1 F2 03 03 and the filter entry starts F0
					// F1 F2, the match fires at i = 50, offset = 46, and version receives bytes 46
					// through 60.
					offset = i - 4;
					checkUserCode = true;

				}
				// Patch and app markers are byte pairs ending at i; since the scan runs downward,
				// the last one seen before the scan stops decides isPatch.
				if (78 == BinData.binData[i] && 75 == BinData.binData[i - 1]) {
					UpgradeLog.logDebug("this file is patch");
					isPatch = true;
				}
				if (82 == BinData.binData[i] && 85 == BinData.binData[i - 1]) {
					UpgradeLog.logDebug("this file is app");
					isPatch = false;
				}
				//user code找到停止查找
				if (checkUserCode == true) {
					UpgradeLog.logDebug("find done!" + (BinData.binData.length - i));

					sb = new StringBuilder();
					// version 读取offset处的15byte
					for (int j = 0; j < tempData.length; j++) {
						// The image must extend at least 15 bytes past offset, otherwise this copy
						// throws ArrayIndexOutOfBoundsException.
						tempData[j] = BinData.binData[j + offset];
						sb.append(String.format("%02X", tempData[j]));
					}
					UpgradeLog.logInfo("bin file Version is :" + sb.toString());
					System.arraycopy(tempData, 0, version, 0, tempData.length);
					break;
				}
				i--;
			}

		}
		if (isPatch == true) {
			UpgradeLog.logDebug("isPatch--->");
			// Little-endian 16-bit value from bytes 4 and 5: bytes 34 12 give 0x1234; the masks
			// keep sign extension of negative bytes out of the result.
			patchVersion = ((BinData.binData[5] << 8) & 0xff00) | (BinData.binData[4] & 0xFF);
		}
		// patchVersion may already be updated when this returns false because no filter entry
		// matched.
		if (checkUserCode != true) {
			UpgradeLog.logInfo("bin file check user code fail！" + checkUserCode);
			return false;
		}
		return true;
	}

	/**
	 * 加载bin文件
	 *
	 * @param filePath
	 */
	public boolean loadBinFile(String filePath, boolean isSilentOta, ArrayList<byte[]> binFilterResult) {
		// Null and empty paths are both rejected by TextUtils.isEmpty.
		if (TextUtils.isEmpty(filePath)) {
			UpgradeLog.logError("the file path string is null");
			return false;
		}
		// The extension comes from the path string alone and is compared case-insensitively, so
		// data.bin and DATA.BIN pass while a path without an extension fails.
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
		if (!extension.equalsIgnoreCase("BIN")) {
			UpgradeLog.logError("the file type is not right");
			return false;
		}

		UpgradeLog.logInfo("path : " + filePath);
		// 是否是静默升级
		if (isSilentOta) {
			UpgradeLog.logInfo("is silent mode!");
			// normalMode is recorded before opening, so it stays set even if the open fails.
			BinData.normalMode = false;

			try {
				// An IOException here makes the file be treated as a plain bin; when MergeFile
				// succeeds, newFwVersion keeps its value from any earlier load.
				mergeFile = new MergeFile(filePath);// 获得合并文件的信息
			} catch (IOException e) {
				UpgradeLog.logError("error in open merge file" + e);
				mergeFile = null;

				// 不是合并文件时按普通文件打开
				try {
					binFile = openBinFile(filePath);
				} catch (IOException e1) {
					UpgradeLog.logError("An exception occurred while opening file"
							+ e1);
					return false;
				}

				newFwVersion = binFile.getFwVersion();

				if (binFile != null) {
					try {
						binFile.close();
						binFile = null;
					} catch (IOException e1) {
						UpgradeLog.logError("error in close file" + e1);
						return false;
					}
				}
			}
		} else {
			UpgradeLog.logInfo("is normal mode!");
			// 正常升级
			BinData.normalMode = true;

			// Clearing mergeFile makes onSuccess size the transfer from the file length instead of
			// a merge section.
			mergeFile = null;

			try {
				binFile = openBinFile(filePath);// 获得普通文件对象
			} catch (IOException e) {
				UpgradeLog.logError("An exception occurred while opening file"
						+ e);
				return false;
			}
			// 得到升级bin新固件版本
			newFwVersion = binFile.getFwVersion();
			UpgradeLog.logDebug("newFwVersion = " + newFwVersion);

			if (binFile != null) {
				try {
					binFile.close();
					binFile = null;
				} catch (IOException e) {
					UpgradeLog.logError("error in close file" + e);
					return false;
				}
			}
		}
		// Stored after the file opened but before version parsing, so it stays set even when
		// parseBinVersion returns false.
		this.filePath = filePath;
		if (binFilterResult != null) {
			// 解析bin文件版本
			try (DataInputStream in = new DataInputStream(new FileInputStream(filePath))) {
				// The whole file goes into the shared BinData.binData, sized by File.length();
				// readFully throws if fewer bytes arrive, which makes this method return false.
				BinData.binData = new byte[(int) new File(filePath).length()];
				in.readFully(BinData.binData);
			} catch (IOException e) {
				UpgradeLog.logError("An exception occurred while reading file" + e);
				return false;
			}
			return parseBinVersion(binFilterResult);
		}
		// With no filter list no version block is searched, so version and patchVersion keep their
		// earlier values.
		return true;

	}

	// 连接回调
	public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Passed to every bleManager.connect call; both overrides only defer to the base
			// class, so this manager adds no handling of its own.
			super.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
		}
	};
	/**
	 * 升级的回调
	 */
	public DfuListener dfuListener = new DfuListener() {
		/**
		 *
		 * @param status
		 *            true时保存dfuController，false时清空
		 * @param dfuController
		 */

		@Override
		public void onStatusChanged(boolean status, DfuController dfuController) {
			UpgradeLog.logInfo("status: " + status);
			if (status) {
				// The controller arrives here after DfuController.initialize; until a true status
				// comes, dfuController stays null.
				Bee1UpgradeManager.this.dfuController = dfuController;
			} else {
				Bee1UpgradeManager.this.dfuController = null;
			}
		}

		@Override
		public void onProcessStateChanged(int state) {
			UpgradeLog.logDebug("onProcessStateChanged: " + state);
			// release clears processCallback, and the controller may still report after it.
			if (processCallback != null) {
				processCallback.onBee1ProcessStateChanged(state);
			}
			if (state == 262) {

				int dfuState = dfuController.getState();

			}
		}

		@Override
		public void onProgressChanged(int progress) {
			UpgradeLog.logInfo("onProgressChanged: " + progress);
			if (processCallback != null) {
				processCallback.onBee1ProgressChanged(progress);
			}
		}

		@Override
		public void onSuccess(int silentResult) {
			UpgradeLog.logInfo("onSucess :" + silentResult);
			if (processCallback != null) {
				processCallback.onBee1Success(silentResult);
			}
			int fileSize = 0;

			// For merge files the section comes from the controller state: 17 gives section 1, 18
			// gives 0, 19 gives 4, and any other state keeps 1; plain files use the whole file
			// length.
			if (mergeFile != null) {
				int index = 1;
				int state = dfuController.getState();

				if (state == 17) {
					index = 1;
				} else if (state == 18) {
					index = 0;
				} else if (state == 19) {
					index = 4;
				}

				fileSize = mergeFile.getSection(index).size;
			} else {
				File file = new File(filePath);
				fileSize = (int) file.length();
			}
		}

		@Override
		public void onError(int errorCode) {
			UpgradeLog.logError("onError :" + errorCode);
			// Errors are logged even when no processCallback is registered.
			if (processCallback != null) {
				processCallback.onBee1Error(errorCode);
			}
		}
	};
}
