/*
 * Wraps one OtaController in a process-wide singleton and passes its upgrade and device-info
 * events on to any number of registered listeners. The constructor makes this object the
 * controller's upgrade listener and device-info callback, so controller events arrive in the
 * override methods at the bottom. Each of those tags its event with an int code and hands it to
 * callback or deviceInfocallback for broadcast. Commands such as startUpgrade go the other way and
 * are forwarded to the controller while it is non-null. destroy tears down the controller, drops
 * both listener lists and clears the singleton, so the next getInstance builds a fresh manager.
 */
package com.obvabex.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.ota.core.OtaController;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.ota.listener.OnDeviceInfoCallBack;
import com.obvabex.ota.listener.OnOtaUpgardeListener;

import java.util.ArrayList;

public class OtaManager implements OnOtaUpgardeListener, OnDeviceInfoCallBack {
    /**
     * Shared singleton. destroy resets it to null, after which getInstance constructs a new
     * manager and binds the controller again.
     */
    public static OtaManager instance;

    /**
     * Null after destroy, and every forwarding method checks it, so calls made after teardown do
     * nothing.
     */
    public OtaController obvabexOtaManager = null;
    public Context context = null;

    /**
     * Both lists stay null until the first register call, and destroy sets them back to null.
     * Dispatch skips a null list the same way as an empty one.
     */
    public ArrayList<OnOtaUpgardeListener> onOtaUpgardeListeners = null;
    public ArrayList<OnDeviceInfoCallBack> onDeviceInfoCallBacks = null;

    /**
     * Event codes passed as the what argument: 1 to 7 go through callback to upgrade listeners,
     * and 8 and 9 go through deviceInfocallback to device-info callbacks.
     */
    public final int OTA_UPGRADE_PROGRESS = 1;
    public final int OTA_UPGRADE_PROCESS_STATUS = 2;
    public final int OTA_UPGRADE_SUCCESS = 3;
    public final int OTA_UPGRADE_ERROR = 4;
    public final int OTA_UPGRADE_VERSION_INFO = 5;
    public final int OTA_UPGRADE_BATTERY_INFO = 6;
    public final int DEVICE_CONNECT_STATUS = 7;

    public final int OTA_GET_VERSION_INFO = 8;
    public final int OTA_GET_BATTERY_INFO = 9;

    public static String BEE1_BIN_FILE_NAME = "RTKAK-BIN-020150-2003192020.bin";
    public static String BEE1_PATCH_FILE_NAME = "RTKAK-PATCH-020150-19911.bin";

    public static String BEE2_BIN_FILE_NAME = "RTKCJF-BIN-100092-2003271000.bin";
    public static String BEE2_PATCH_FILE_NAME = "RTKCJF-PATCH-100092-382.bin";

    public static String BK_BIN_FILE_NAME = "BK-BIN-060097-2003101500.bin";

    public static String MXD_BIN_FILE_NAME = "MXD-BIN-210017-2010192150.bin";

    public OtaManager(Context context) {
        this.context = context;
        // The controller is fetched with the same context and given this object as listener and
        // callback, so its events reach the override methods below.
        obvabexOtaManager = OtaController.getInstance(context);
        obvabexOtaManager.setUpgradeListener(this);
        obvabexOtaManager.setDeviceInfoCallBack(this);
    }

    public static OtaManager getInstance(Context context) {
        // Double-checked creation: the outer test avoids taking the lock once an instance exists,
        // and the inner test stops two threads that both saw null from each building a manager.
        // The application context is stored rather than the caller's context.
        if (instance == null) {
            synchronized (OtaManager.class) {
                if (instance == null) {
                    instance = new OtaManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Device handed to every listener call except connect status. It is set only when a
     * GATT_CONNECTED status arrives, so events before the first connection report null.
     */
    public BluetoothDevice device = null;

    /**
     * Broadcasts one upgrade event to each registered non-null listener. For battery info, data is
     * the percent and extra the battery value; for connect status the order flips, with data
     * holding the BluetoothDevice and extra the status. The casts depend on these pairings, so a
     * mismatched type throws ClassCastException, and a null int unboxes to NullPointerException.
     * Listeners must not register or unregister from inside a callback, because changing the
     * ArrayList during the for-each loop throws ConcurrentModificationException.
     */
    private void callback(int what, Object data, Object extra) {
        if (onOtaUpgardeListeners != null && onOtaUpgardeListeners.size() > 0) {
            for (OnOtaUpgardeListener listener : onOtaUpgardeListeners) {
                if (listener != null) {
                    switch (what) {
                        case OTA_UPGRADE_PROGRESS:
                            if (listener != null) {
                                listener.onProgressChanged((int) data, device);
                            }
                            break;
                        case OTA_UPGRADE_PROCESS_STATUS:
                            if (listener != null) {
                                listener.onProcessStateChanged((int) data, device);
                            }
                            break;
                        case OTA_UPGRADE_SUCCESS:
                            if (listener != null) {
                                listener.onSuccess((int) data, device);
                            }
                            break;
                        case OTA_UPGRADE_ERROR:
                            if (listener != null) {
                                listener.onError((int) data, device);
                            }
                            break;
                        case OTA_UPGRADE_VERSION_INFO:
                            if (listener != null) {
                                listener.onVersionInfo((byte[]) data, device);
                            }
                            break;
                        case OTA_UPGRADE_BATTERY_INFO:
                            if (listener != null) {
                                listener.onBatteryInfo((int) data, (int) extra, device);
                            }
                            break;
                        case DEVICE_CONNECT_STATUS:
                            if (listener != null) {
                                listener.onDeviceConnectStatus((int) extra, (BluetoothDevice) data);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Same broadcast for device-info callbacks. A code other than 8 or 9 matches no case and
     * reaches nobody.
     */
    private void deviceInfocallback(int what, Object data, Object extra) {
        if (onDeviceInfoCallBacks != null && onDeviceInfoCallBacks.size() > 0) {
            for (OnDeviceInfoCallBack listener : onDeviceInfoCallBacks) {
                if (listener != null) {
                    switch (what) {
                        case OTA_GET_VERSION_INFO:
                            if (listener != null) {
                                listener.onDeviceVersionInfo((byte[]) data, device);
                            }
                            break;
                        case OTA_GET_BATTERY_INFO:
                            if (listener != null) {
                                listener.onDeviceBatteryInfo((int) data, (int) extra, device);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * 销毁对象
     */
    public void destroy() {
        // The controller is destroyed first. Both lists are cleared only when a controller was
        // present, but instance is nulled in every case so that later getInstance calls start
        // over.
        if (obvabexOtaManager != null) {
            obvabexOtaManager.destroy();
            if (onOtaUpgardeListeners != null) {
                onOtaUpgardeListeners.clear();
                onOtaUpgardeListeners = null;
            }
            if (onDeviceInfoCallBacks != null) {
                onDeviceInfoCallBacks.clear();
                onDeviceInfoCallBacks = null;
            }
            obvabexOtaManager = null;
        }
        instance = null;
    }

    /**
     * 开始升级
     *
     * @param fileName
     * @param fileType
     * @param bankNumber
     */
    public void startUpgrade(String fileName, int fileType, int bankNumber) {
        // Arguments are forwarded unchanged; after destroy this does nothing.
        if (obvabexOtaManager != null) {
            obvabexOtaManager.startUpgrade(fileName, fileType, bankNumber);
        }
    }


    /**
     * 停止升级
     */
    public void stopUpgrade() {
        if (obvabexOtaManager != null) {
            obvabexOtaManager.stopUpgrade();
        }
    }

    /**
     * 获取设备电量
     */
    public void getBatteryInfo() {
        if (obvabexOtaManager != null) {
            obvabexOtaManager.requestBatteryInfo();
        }
    }

    /**
     * 获取设备版本信息
     */
    public void getDeviceVersion() {
        if (obvabexOtaManager != null) {
            obvabexOtaManager.requestDeviceVersion();
        }
    }


    /**
     * 注册监听
     *
     * @param onOtaUpgardeListener
     */
    public void registerOnOtaUpgardeListener(OnOtaUpgardeListener onOtaUpgardeListener) {
        // The contains check keeps duplicates out, judged by the listener's equals, so registering
        // the same listener twice still gives one call per event.
        if (onOtaUpgardeListeners == null) {
            onOtaUpgardeListeners = new ArrayList<>();
        }
        if (!onOtaUpgardeListeners.contains(onOtaUpgardeListener)) {
            onOtaUpgardeListeners.add(onOtaUpgardeListener);
        }
    }

    /**
     * 取消监听
     *
     * @param onOtaUpgardeListener
     */
    public void unregisterOnOtaUpgardeListener(OnOtaUpgardeListener onOtaUpgardeListener) {
        if (onOtaUpgardeListeners == null) {
            onOtaUpgardeListeners = new ArrayList<>();
        }
        // Removal is by equals; unregistering a listener that was never added leaves the list
        // unchanged.
        if (onOtaUpgardeListeners.contains(onOtaUpgardeListener)) {
            onOtaUpgardeListeners.remove(onOtaUpgardeListener);
        }
    }


    /**
     * 注册监听
     *
     * @param onDeviceInfoCallBack
     */
    public void registerOnDeviceInfoCallBack(OnDeviceInfoCallBack onDeviceInfoCallBack) {
        if (onDeviceInfoCallBacks == null) {
            onDeviceInfoCallBacks = new ArrayList<>();
        }
        // Same duplicate guard as the upgrade listener list.
        if (!onDeviceInfoCallBacks.contains(onDeviceInfoCallBack)) {
            onDeviceInfoCallBacks.add(onDeviceInfoCallBack);
        }
    }

    /**
     * 取消监听
     *
     * @param onDeviceInfoCallBack
     */
    public void unregisterOnDeviceInfoCallBack(OnDeviceInfoCallBack onDeviceInfoCallBack) {
        if (onDeviceInfoCallBacks == null) {
            onDeviceInfoCallBacks = new ArrayList<>();
        }
        if (onDeviceInfoCallBacks.contains(onDeviceInfoCallBack)) {
            onDeviceInfoCallBacks.remove(onDeviceInfoCallBack);
        }
    }


    @Override
    public void onProgressChanged(int progress, BluetoothDevice device) {
        // The device argument from the controller is dropped here, and callback attaches the
        // stored device field instead.
        callback(OTA_UPGRADE_PROGRESS, progress, null);
    }

    @Override
    public void onProcessStateChanged(int state, BluetoothDevice device) {
        callback(OTA_UPGRADE_PROCESS_STATUS, state, null);

    }

    @Override
    public void onSuccess(int progress, BluetoothDevice device) {
        callback(OTA_UPGRADE_SUCCESS, progress, null);
    }

    @Override
    public void onError(int code, BluetoothDevice device) {
        callback(OTA_UPGRADE_ERROR, code, null);
    }

    @Override
    public void onVersionInfo(byte[] version, BluetoothDevice device) {
        callback(OTA_UPGRADE_VERSION_INFO, version, null);
    }

    @Override
    public void onBatteryInfo(int percent, int battery, BluetoothDevice device) {
        callback(OTA_UPGRADE_BATTERY_INFO, percent, battery);
    }

    @Override
    public void onDeviceConnectStatus(int status, BluetoothDevice device) {
        // Listeners are notified before the field updates, but on a connect event they receive the
        // new device directly as data. Any status other than GATT_CONNECTED leaves the stored
        // device as it was, so later events still carry the last connected device.
        callback(DEVICE_CONNECT_STATUS, device, status);
        switch (status) {
            case BaseKwDevice.GATT_CONNECTED:
                OtaManager.this.device = device;
                break;

        }
    }

    @Override
    public void onDeviceVersionInfo(byte[] version, BluetoothDevice device) {
        // The version bytes are passed on as data without change, and extra is unused.
        deviceInfocallback(OTA_GET_VERSION_INFO, version, null);
    }

    @Override
    public void onDeviceBatteryInfo(int percent, int battery, BluetoothDevice device) {
        // percent goes through as data and battery as extra, and deviceInfocallback casts them back
        // in that order.
        deviceInfocallback(OTA_GET_BATTERY_INFO, percent, battery);
    }
}
