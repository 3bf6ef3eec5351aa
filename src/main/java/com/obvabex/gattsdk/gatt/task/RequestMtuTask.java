/*
 * Requests an MTU of mtuSize bytes, trying up to three times 500 ms apart; ReadRunnable waits for
 * onRequestMtu before dropping the task from pending.
 */
package com.obvabex.gattsdk.gatt.task;

import android.bluetooth.BluetoothGatt;

import com.obvabex.gattsdk.utils.LogUtils;

/**
 * 请求Mtu大小
 */
public final class RequestMtuTask extends BaseGattTask {
    public final String tag = "RequestMtuTask ";
    public final int mtuSize = 140;  //请求的Mtu大小
    public BluetoothGatt gatt;
    public int retryCount = 0;  //重试次数

    public RequestMtuTask(BluetoothGatt gatt) {
        super();
        this.taskType = 3;  //请求Mtu任务
        this.gatt = gatt;
    }

    @Override
    public final boolean execute() {
        boolean success = false;
        // The loop ends on the first accepted request, after three refusals, or on an interrupt;
        // only an accepted request returns true.
        while (retryCount < 3) {
            success = gatt.requestMtu(mtuSize);
            LogUtils.v(tag + "RequestMtuTask result=" + success);
            if (success) {
                break;
            } else {
                LogUtils.v(tag + "RequestMtuTask failed count="+retryCount);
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
        // Sets the count beyond 3, so execute() after destroy() returns false at once.
        retryCount = 1500;
    }
}
