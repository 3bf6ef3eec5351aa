/*
 * One shared facade over an OtaManager2. prepareUpgrade loads the file, startUpgrade connects, and
 * the manager's events come back through this object, which forwards them to the app's listener.
 * The constructor registers this object with the manager. destroy() releases the manager, cancels
 * its timer, and clears the shared instance.
 */
package ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.mxd.callback.DeviceInfoListener;

/**
 * 数易通升级接口：经 OtaManager2 加载文件、连接设备，并把它的事件转给应用的监听器。
 */
public class MxdOtaInterface implements ble.ota.listener.DeviceInfoListener {
    public static MxdOtaInterface instance;

    public final OtaManager2 otaManager = new OtaManager2();
    public DeviceInfoListener listener;

    public MxdOtaInterface() {
        otaManager.setListener(this);
    }

    public static synchronized MxdOtaInterface getInstance() {
        if (instance == null) {
            instance = new MxdOtaInterface();
        }
        return instance;
    }

    public void registerDeviceInfoListener(DeviceInfoListener listener) {
        this.listener = listener;
    }

    /** 读取并校验升级文件，失败时已报错误 7 */
    public boolean prepareUpgrade(String path) {
        return otaManager.loadFile(path);
    }

    /** 连接设备，之后版本、大小、数据、CRC 由 OtaManager2 的 GATT 回调推进 */
    public void startUpgrade(BluetoothDevice device, Context context) {
        otaManager.connect(device, context);
    }

    /** 停止升级：关闭 GATT 并清空状态 */
    public void release() {
        otaManager.reset();
    }

    public void destroy() {
        release();
        otaManager.timer.cancel();
        listener = null;
        synchronized (MxdOtaInterface.class) {
            // The field is public and may hold another object, so it is cleared only while it
            // still refers to this one.
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    public void onProgress(int percent, String name, String address) {
        // Events that arrive with no registered listener, before registration or after destroy,
        // are dropped.
        if (listener != null) {
            listener.onMxdDeviceOtaProgress(percent, name, address);
        }
    }

    /**
     * The manager's success maps to the app's process-state event, and only the CRC success is
     * reported to the app as upgrade success.
     */
    @Override
    public void onSucceeded(String name, String address) {
        if (listener != null) {
            listener.onMxdDeviceOtaProcessStateChanged(name, address);
        }
    }

    @Override
    public void onCrcSucceeded(String name, String address) {
        if (listener != null) {
            listener.onMxdDeviceOtaSuccess(name, address);
        }
    }

    @Override
    public void onError(int code, String name, String address) {
        if (listener != null) {
            listener.onMxdDeviceOtaError(code, name, address);
        }
    }
}
