/*
 * Wraps BkManager behind a lazily created singleton and forwards each upgrade call straight to the
 * manager. The caller's callback is registered through registerKwManager. release frees the
 * manager and clears the singleton, so the next getInstance builds a new manager for the Context
 * it is given.
 */
package com.bk.bk3435.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bk.bk3435.obvabex.BkManager;

public class BkOtaInterface {

    public BkManager mBkManager;
    public static volatile BkOtaInterface instance;

    public BkOtaInterface(Context context) {
        this.mBkManager = BkManager.getInstance(context);
    }

    /**
     * Double-checked locking on the volatile field: only the first caller's Context builds the
     * instance, and later Contexts are ignored until release.
     */
    public static BkOtaInterface getInstance(Context context) {
        if (null == instance) {
            synchronized (BkOtaInterface.class) {
                if (null == instance) {
                    instance = new BkOtaInterface(context);
                }
            }
        }
        return instance;
    }

    public void registerKwManager(BkUpgradeProcessCallback listener) {
        mBkManager.setListener(listener);
    }

    public void release() {
        mBkManager.release();
        instance = null;
    }

    public boolean prepareUpgrade(BluetoothDevice device, String path) {
        return mBkManager.prepareUpgrade(device, path);
    }

    public boolean startUpgrade() {
        return mBkManager.startUpgrade();
    }

    public boolean stopUpgrade() {
        return mBkManager.stopUpgrade();
    }

    public void getBkVersion(){
        mBkManager.getBkVersion();
    }

}
