/*
 * Wraps a native library and one GattManager behind a process-wide singleton. Loading the class
 * loads the library, and building the single instance runs native init and then takes the
 * GattManager for the first context given. Parsing, audio decoding and command building are native
 * statics usable without an instance, while listener registration goes through the instance to the
 * GattManager. destroy undoes construction and clears the singleton.
 */
package com.obvabex.gattsdk.manager;

import android.content.Context;

import com.obvabex.gattsdk.gatt.GattManager;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;
import com.obvabex.gattsdk.utils.LogUtils;

public class KwManager {
    public final String VERSION_DATE = "20200407_1000";
    public GattManager kwBluetoothGattManager = null;

    public static volatile KwManager instance = null;

    /**
     * Native init runs before the GattManager is fetched; the static block has already loaded the
     * library by then.
     */
    public KwManager(Context mContext) {
        LogUtils.v("KwManager " + VERSION_DATE);
        init();
        kwBluetoothGattManager = GattManager.getInstance(mContext);
    }

    /**
     * Double-checked creation. instance is volatile, so no thread observes it before construction
     * finishes. Only the first call's context is used.
     */
    public static KwManager getInstance(Context mContext) {
        if (instance == null) {
            synchronized (KwManager.class) {
                if (instance == null) {
                    instance = new KwManager(mContext);
                }
            }
        }
        return instance;
    }

    /**
     * Calls native exit first, then releases the GattManager and nulls it, so the listener methods
     * below do nothing on this object afterwards.
     */
    public void destroy() {
        exit();
        if (kwBluetoothGattManager != null) {
            kwBluetoothGattManager.release();
            kwBluetoothGattManager = null;
        }
        // Clearing the singleton lets the next getInstance build a fresh object, which runs native
        // init again.
        instance = null;
    }

    static {
        // Runs once when the class is initialised, so the library is present before any native
        // method here, static or instance, can be called.
        System.loadLibrary("obvabexGatt");
    }

    /**
     * jni 接口
     */
    private native void init();

    private native void exit();

    /**
     * Fills the given ReadObvabexData from rawData and reports whether parsing succeeded.
     */
    public static native boolean parseData(ReadObvabexData data, byte[] rawData);

    public static native int sbc41_decode(byte[] in, byte[] out);

    public static native int sbc71_decode(byte[] in, byte[] out);

    public static native int sbc111_decode(byte[] in, byte[] out);

    public static native boolean getDeviceVersion(WriteObvabexData data);

    public static native boolean getBatteryInfo(WriteObvabexData data);

    public void registerOnDeviceEventListener(OnDeviceEventListener listener) {
        if (kwBluetoothGattManager != null) {
            kwBluetoothGattManager.addEventListener(listener);
        }
    }

    public void registerRemoteDeviceConnectStatusListener(OnDeviceGattConnectStatusListener listener) {
        if (kwBluetoothGattManager != null) {
            kwBluetoothGattManager.addConnectStatusListener(listener);
        }
    }

    public void unregisterOnDeviceEventListener(OnDeviceEventListener listener) {
        if (kwBluetoothGattManager != null) {
            kwBluetoothGattManager.removeEventListener(listener);
        }
    }

    public void unregisterRemoteDeviceConnectStatusListener(OnDeviceGattConnectStatusListener listener) {
        if (kwBluetoothGattManager != null) {
            kwBluetoothGattManager.removeConnectStatusListener(listener);
        }
    }
}
