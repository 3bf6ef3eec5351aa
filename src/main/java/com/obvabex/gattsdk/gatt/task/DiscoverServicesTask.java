/*
 * Asks the remote device to discover its GATT services, retrying up to three times with 500 ms
 * pauses. Success only means the request was accepted; ReadRunnable then waits for
 * onDiscoverServices.
 */
package com.obvabex.gattsdk.gatt.task;

import android.bluetooth.BluetoothGatt;

import com.obvabex.gattsdk.utils.LogUtils;

/**
 * 连接成功后,Gatt监听到连接成功时，需要调用discoverServices发现服务
 * 1.此处是执行发现服务的命令
 */
public final class DiscoverServicesTask extends BaseGattTask {
    public final String tag = "DiscoverServicesTask ";

    public BluetoothGatt gatt;
    /**
     * Not reset between calls: if two attempts failed before a success, a later execute() gets one
     * attempt.
     */
    public int retryCount = 0;  //重试次数

    public DiscoverServicesTask(BluetoothGatt gatt) {
        super();
        this.taskType = 1;  //发现服务任务
        this.gatt = gatt;
    }

    @Override
    public final boolean execute() {
        boolean success = false;
        //重试3次或者连接成功时中止
        while (retryCount < 3) {
            success = gatt.discoverServices();
            LogUtils.v(tag + "discoverServices result=" + success);
            if (success) {
                break;
            } else {
                LogUtils.v(tag + "discoverServices failed count="+retryCount);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the retries and stays set for the caller
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            retryCount++;
        }
        return success;
    }

    @Override
    public final void destroy() {
        super.destroy();
        // Any value of 3 or more ends the loop at once, so after destroy() execute() returns false
        // without calling the device.
        retryCount = 1500;
    }
}
