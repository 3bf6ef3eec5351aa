/*
 * Writes one descriptor to the remote device, trying up to three times 500 ms apart. A true result
 * only means the write was started; ReadRunnable drops the task from pending on onWriteDescriptor.
 */
package com.obvabex.gattsdk.gatt.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.obvabex.gattsdk.utils.LogUtils;

/**
 * 写入描述符任务
 */
public final class WriteDescriptorTask extends BaseGattTask {
    public final String tag = "WriteDescriptorTask ";
    public BluetoothGatt gatt;
    public BluetoothGattDescriptor descriptor;
    /**
     * Shared by all execute() calls of this task, so a task executed again gets only the attempts
     * left out of three.
     */
    public int retryCount = 0;  //重试次数

    public WriteDescriptorTask(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        super();
        this.taskType = 2;  //写入描述符任务
        this.gatt = gatt;
        this.descriptor = descriptor;
    }

    @Override
    public final boolean execute() {
        boolean success = false;
        while (retryCount < 3) {
            success = gatt.writeDescriptor(descriptor);
            LogUtils.v(tag + "writeDescriptor result=" + success);
            if (success) {
                break;
            } else {
                //延时500ms后再次发送
                LogUtils.v(tag + "writeDescriptor failed count="+retryCount);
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
        //返回是否添加到任务队列的结果
        return success;
    }

    @Override
    public final void destroy() {
        super.destroy();
        // A count of 1500 is past the limit of 3; execute() then skips the loop and returns false.
        retryCount = 1500;
    }
}
