/*
 * Wraps Bee1UpgradeManager in one lazily created shared instance and forwards each call unchanged.
 * Calls cover the version queries, preparing a file, registering the progress callback, starting
 * with or without mode and type, stopping, and releasing.
 */
package com.realsil.bee1.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.upgrade.Bee1UpgradeManager;

import java.util.ArrayList;

public class KwOtaInterface {
    public Bee1UpgradeManager mKwManager;
    public static KwOtaInterface instance;

    public KwOtaInterface(Context context) {
        mKwManager = Bee1UpgradeManager.getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one wrapper. Later calls ignore the
     * context and return the existing wrapper.
     */
    public static synchronized KwOtaInterface getInstance(Context context) {
        if (instance == null) {
            instance = new KwOtaInterface(context);
        }
        return instance;
    }

    public byte[] getByteVersion() {
        return mKwManager.getVersion();
    }

    public int getPatchVersion() {
        return mKwManager.getPatchVersion();
    }

    public boolean prepareUpgrade(String file_url, boolean encrypt,
            ArrayList<byte[]> isp_bin_bytes_arr) {
        return mKwManager.prepareUpgrade(file_url, encrypt, isp_bin_bytes_arr);
    }

    public void registerUpgradeProcessCallback(
            RtkBee1UpgradeProcessCallback callback) {
        mKwManager.setProcessCallback(callback);
    }

    public void release() {
        mKwManager.release();
        // Clearing instance makes the next getInstance build a new wrapper, which fetches the
        // manager again.
        instance = null;
    }

    public boolean startUpgrade(BluetoothDevice device, int upgradeMode,
            int upgradeType) {
        return mKwManager
                .startUpgradeWithMode(device, upgradeMode, upgradeType);
    }

    public void stopUpgrade() {
        mKwManager.stopUpgrade();
    }

    public boolean startUpgrade(BluetoothDevice device) {
        return mKwManager.startUpgrade(device);
    }
}
