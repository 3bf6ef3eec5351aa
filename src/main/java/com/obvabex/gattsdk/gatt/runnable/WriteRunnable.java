package com.obvabex.gattsdk.gatt.runnable;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obvabex.gattsdk.gatt.listener.OnWriteListener;
import com.obvabex.gattsdk.gatt.runnable.bean.BaseObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends queued writes one at a time on its own thread, keeping each sent item in awaitingResponse
 * until a matching device reply or its write timer re-queues it.
 */
public final class WriteRunnable implements OnWriteListener, WriteObvabexData.WriteTimeoutListener, Runnable {
    public final String tag = "WriteRunnable ";
    public BluetoothGattCharacteristic characteristic = null;
    public BluetoothGatt gatt = null;

    public Queue<BaseObvabexData> pendingData = null;
    public LinkedList<WriteObvabexData> awaitingResponse = null;

    public volatile boolean running = true;

    public Lock lock = null;
    public Condition dataAvailable = null;

    public volatile boolean writeReady = true;
    public final int retryDelayMs = 1000;
    public Timer timeoutTimer = null;

    public WriteRunnable(BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
        characteristic = chara;
        this.gatt = gatt;

        lock = new ReentrantLock();
        dataAvailable = lock.newCondition();

        pendingData = new LinkedList<>();
        awaitingResponse = new LinkedList<>();

        running = true;
    }

    @Override
    public void onDeviceVersion(byte[] deviceVersion, String name, String address) {
        // A version reply settles all pending version requests, not just the oldest.
        removeAwaitingOfType(BaseObvabexData.TYPE_EVENT_GET_DEVICE_VERSION);
    }

    @Override
    public void onDeviceVersionFromUUID(String version, String name, String address) {
    }

    @Override
    public void onDeviceFirmwareVersionFromUUID(String version, String name, String address) {
    }

    @Override
    public void onBattery(int battery, int status, String name, String address) {
        removeAwaitingOfType(BaseObvabexData.TYPE_EVENT_GET_DEVICE_BATTERY_INFO);
    }

    @Override
    public void onBatteryFromUUID(int battery, String name, String address) {
    }

    @Override
    public void onAudioData(byte[] data, String name, String address) {
    }

    /**
     * Ends every outstanding write of the given type, cancelling its timer so no timeout re-queues
     * it. The lists are touched only while holding this object's monitor, and not at all after
     * destroy.
     */
    private synchronized void removeAwaitingOfType(int type) {
        if (!running) {
            return;
        }
        Iterator<WriteObvabexData> iterator = awaitingResponse.iterator();
        while (iterator.hasNext()) {
            WriteObvabexData st = iterator.next();
            if (st.getType() == type) {
                st.destroy();
                iterator.remove();
            }
        }
    }

    @Override
    public void run() {
        // The loop keeps its own reference, as destroy on another thread may null the field.
        Queue<BaseObvabexData> pendingData = this.pendingData;
        while (running) {
            if (pendingData.isEmpty()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (!pendingData.isEmpty()) {
                // The head item stays in pendingData until the write succeeds, so a failed write
                // is retried on a later pass. The cast assumes only WriteObvabexData is ever
                // queued.
                WriteObvabexData nextStep = (WriteObvabexData) peekData();
                // When writeReady is false this loop spins without sleeping until onWriteReady or
                // the one-second fallback timer sets it again.
                if (nextStep != null && writeReady) {
                    boolean result;

                    result = sendCommandToRemoteDeviceByGatt(nextStep);

                    LogUtils.v(tag + "sendCommandToRemoteDeviceByGatt=" + result);
                    if (result) {
                        // Timer starts before the item moves to awaitingResponse, so a timeout of
                        // 2000 ms can fire while the item is still on both lists.
                        nextStep.startWriteTimer(this);
                        synchronized (this) {
                            if (awaitingResponse != null) {
                                awaitingResponse.add(nextStep);
                            }
                            if (pendingData != null) {
                                pendingData.remove(nextStep);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Signals dataAvailable, but run() polls every 1000 ms instead of waiting on it, so a new item
     * can sit up to a second before being sent.
     */
    public final synchronized void enqueue(BaseObvabexData baseData) {
        if (!running) {
            return;
        }
        lock.lock();
        pendingData.add(baseData);
        dataAvailable.signal();
        lock.unlock();
    }

    private synchronized BaseObvabexData peekData() {
        if (!running) {
            return null;
        }
        lock.lock();
        try {
            if (pendingData.size() <= 0)
                return null;
            return pendingData.peek();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Stops the loop on its next check and tears down timers of awaiting items. Lists are only
     * nulled when non-empty; calls that come later find running false and do nothing.
     */
    public final synchronized void destroy() {
        running = false;
        if (pendingData != null && !pendingData.isEmpty()) {
            pendingData.clear();
            pendingData = null;
        }

        if (awaitingResponse != null && !awaitingResponse.isEmpty()) {
            Iterator<WriteObvabexData> iterator = awaitingResponse.iterator();
            while (iterator.hasNext()) {
                WriteObvabexData st = iterator.next();
                st.destroy();
                iterator.remove();
            }
            awaitingResponse.clear();
            awaitingResponse = null;
        }
        if (lock != null) {
            lock = null;
        }
        if (dataAvailable != null) {
            dataAvailable = null;
        }
    }

    private synchronized boolean sendCommandToRemoteDeviceByGatt(BaseObvabexData baseData) {
        boolean result = true;

        // Without a characteristic or connection nothing is written and no timer is armed, so
        // writeReady is left unchanged.
        if (characteristic == null || gatt == null) {
            result = false;
        } else {
            // A null payload is not written, as the characteristic still holds the last command;
            // the item is dropped from the queue.
            if (baseData.getData() != null) {
                LogUtils.v(tag + "=====sendCommandToRemoteDeviceByGatt start=====");
                LogUtils.v(tag + "=====sendCommandToRemoteDeviceByGatt end=====");
                characteristic.setValue(baseData.getData());
            } else {
                LogUtils.v(tag + "sendCommandToRemoteDeviceByGatt failed baseData.getData is null");
                if (pendingData != null) {
                    pendingData.remove(baseData);
                }
                return false;
            }
            // No-response writes get no acknowledgement per packet, so readiness comes from
            // onWriteReady or the fallback timer.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // Blocks further sends until onWriteReady or the timer, whichever comes first; set
            // before the write so that an early onWriteReady is not overwritten.
            writeReady = false;
            result = gatt.writeCharacteristic(characteristic);

            // Re-enable writing after the delay in case no write-ready callback arrives
            cancelTimeoutTimer();
            if (timeoutTimer == null) {
                timeoutTimer = new Timer();
            }
            // After 1000 ms (retryDelayMs) the timer clears itself and reopens writing.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelTimer(WriteRunnable.this);
                    setWriteReady(WriteRunnable.this);
                }
            }, retryDelayMs);
        }

        return result;
    }

    public static void setWriteReady(WriteRunnable writeRunnable) {
        writeRunnable.writeReady = true;
    }

    private synchronized void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    public static void cancelTimer(WriteRunnable writeRunnable) {
        writeRunnable.cancelTimeoutTimer();
    }

    @Override
    public void onWriteReady() {
        writeReady = true;
        // The fallback timer is no longer needed once readiness is reported.
        cancelTimeoutTimer();
    }

    @Override
    public synchronized void onWriteTimeout(WriteObvabexData kwstep) {
        if (kwstep != null && running) {
            Iterator<BaseObvabexData> iterator = pendingData.iterator();
            while (iterator.hasNext()) {
                BaseObvabexData st = iterator.next();
                if (st.getType() == kwstep.getType()) {
                    return;
                }
            }
            // The item leaves awaitingResponse until it is sent again
            awaitingResponse.remove(kwstep);
            pendingData.add(kwstep);
        }
    }
}
