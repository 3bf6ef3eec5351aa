/*
 * Starts a read of one characteristic, with up to three attempts 500 ms apart; ReadRunnable runs
 * these one at a time and frees the next on onReadCharacteristic or a timeout.
 */
package com.obvabex.gattsdk.gatt.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obvabex.gattsdk.utils.LogUtils;

/**
 * 读取特征值任务
 */
public final class ReadCharacteristicTask extends BaseGattTask {
    public final String tag = "ReadCharacteristicTask ";
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    /**
     * Counts attempts across all execute() calls; three failed attempts leave it at 3, so later
     * calls return false without trying.
     */
    public int retryCount = 0;  //重试次数

    public ReadCharacteristicTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super();
        this.taskType = 4;  //读取特征值任务
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    @Override
    public final boolean execute() {
        boolean success = false;
        while (retryCount < 3) {
            success = gatt.readCharacteristic(characteristic);
            LogUtils.v(tag + "readCharacteristic result=" + success);
            if (success) {
                break;
            } else {
                //延时500ms后再次发送
                LogUtils.v(tag + "readCharacteristic failed count="+retryCount);
                try {
                    // In the worst case, three failures cost 1.5 s of sleeps on the calling
                    // thread, because the last failure sleeps too.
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
        //返回是否添加到任务队列的结果
        return success;
    }

    @Override
    public final void destroy() {
        super.destroy();
        // Pushes the count past the limit of 3 so a destroyed task never reads again.
        retryCount = 1500;
    }
}
