/*
 * Adds a one-shot reply timeout to a write item. startWriteTimer arms a Timer that reports the
 * item to the given listener after WRITE_TIMER_TIMEOUT milliseconds, and destroy cancels it.
 */
package com.obvabex.gattsdk.gatt.runnable.bean;

import java.util.Timer;
import java.util.TimerTask;

public class WriteObvabexData extends BaseObvabexData {
    public Timer writeTimer = null;
    public int WRITE_TIMER_TIMEOUT = 2000;
    public WriteTimeoutListener onReceiveRemoveDeviceResponseListener;

    public WriteObvabexData(byte[] data, String macAddress, String name) {
        super(data, macAddress, name);
    }

    private void cancelWriteTimer() {
        if (writeTimer != null) {
            writeTimer.cancel();
            writeTimer = null;
        }
    }

    public void destroy() {
        onReceiveRemoveDeviceResponseListener = null;
        cancelWriteTimer();
    }

    public void startWriteTimer(final WriteTimeoutListener listener) {
        onReceiveRemoveDeviceResponseListener = listener;
        // Re-arming cancels any earlier timer first, so an item has at most one pending timeout;
        // with the default 2000, the callback fires two seconds after the latest start.
        cancelWriteTimer();
        if (writeTimer == null) {
            writeTimer = new Timer();
        }
        // The task calls the captured listener argument, not the field, so destroy stops it only
        // by cancelling the timer.
        writeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelWriteTimer();
                if (listener != null) {
                    listener.onWriteTimeout(WriteObvabexData.this);
                }
            }
        }, WRITE_TIMER_TIMEOUT);
    }

    public interface WriteTimeoutListener {
        /**
         * 写数据超时
         */
        void onWriteTimeout(WriteObvabexData stepData);
    }
}
