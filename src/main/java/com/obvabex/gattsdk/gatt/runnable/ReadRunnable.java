/*
 * Runs a single worker loop that drains two queues filled from other threads: GATT tasks and
 * received data packets. A task whose execute() starts its operation moves to pendingTasks and
 * gets a timeout timer. The matching TaskCallback method destroys the oldest pending task of that
 * type, while a timeout puts the task back in the queue. Characteristic reads (type 4) run one at
 * a time, gated by readReady. Packets are routed by length: 20-byte packets are events dispatched
 * by type, and three other lengths are decoded as audio. stop() ends the loop and clears the
 * listeners and queues.
 */
package com.obvabex.gattsdk.gatt.runnable;

import com.obvabex.gattsdk.gatt.task.BaseGattTask;
import com.obvabex.gattsdk.gatt.task.callback.TaskCallback;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnWriteListener;
import com.obvabex.gattsdk.gatt.runnable.bean.BaseObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.manager.KwManager;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 读取线程：执行Gatt任务队列，
 * 并解析收到的设备数据（版本、电量、音频）后回调监听
 */
public final class ReadRunnable implements TaskCallback, BaseGattTask.TaskListener, Runnable {
    public final String tag = "ReadRunnable ";

    /**
     * Volatile so the worker sees stop() clear it; the loop exits only between passes, after the
     * current task or packet is handled.
     */
    public volatile boolean running = true;
    /**
     * Allows only one characteristic read to wait for a callback; it is reset by the callback, by
     * a timeout or by a read that could not be started. Volatile, as those run on other threads.
     */
    public volatile boolean readReady = true;  //读特征值是否准备就绪

    /**
     * Guards the three queues, which are touched by the worker, by addTask/addData callers, by
     * timer threads and by GATT callbacks.
     */
    public Lock lock = null;
    public Condition condition = null;
    public OnWriteListener writeListener;
    public OnDeviceEventListener deviceListener;
    /**
     * Tasks waiting to execute, first in first out; timed-out tasks and reads that must wait go
     * back to the tail.
     */
    public LinkedList<BaseGattTask> taskQueue = null;
    /**
     * Tasks whose operation has started and which await either their TaskCallback method or their
     * timeout.
     */
    public LinkedList<BaseGattTask> pendingTasks = null;
    /**
     * Received packets; run() casts each one to ReadObvabexData, so addData must be given that
     * type.
     */
    public LinkedList<BaseObvabexData> dataQueue = null;

    public ReadRunnable() {
        lock = new ReentrantLock();
        condition = lock.newCondition();
        taskQueue = new LinkedList<>();
        pendingTasks = new LinkedList<>();
        dataQueue = new LinkedList<>();
        running = true;
    }

    /**
     * 彻底停止读取线程，并执行析构
     */
    public final void stop() {
        if (writeListener != null) {
            writeListener = null;
        }
        if (deviceListener != null) {
            deviceListener = null;
        }
        // Cleared before the queues are dropped; the worker keeps its own queue references, so a
        // pass already under way can still finish.
        running = false;
        // Pending tasks are destroyed so their timers cannot fire onTaskTimeout after stop. The
        // queues are emptied and dropped under the lock; later calls find them null and skip.
        lock.lock();
        if (!taskQueue.isEmpty() && taskQueue.size() > 0) {
            Iterator<BaseGattTask> iter = taskQueue.iterator();
            BaseGattTask task;
            while (iter.hasNext()) {
                task = iter.next();
                if (task != null) {
                    task.destroy();
                }
                iter.remove();
            }
            taskQueue.clear();
            taskQueue = null;
        }
        if (pendingTasks != null && !pendingTasks.isEmpty()) {
            Iterator<BaseGattTask> iter = pendingTasks.iterator();
            BaseGattTask task = null;
            while (iter.hasNext()) {
                task = iter.next();
                task.destroy();
                iter.remove();
            }
            pendingTasks.clear();
            pendingTasks = null;
        }
        if (!dataQueue.isEmpty()) {
            dataQueue.clear();
            dataQueue = null;
        }
        lock.unlock();
    }

    /**
     * 任务超时后重新加入任务队列，并从等待队列中移除同类型任务
     *
     * @param task 超时的任务
     */
    @Override
    public final void onTaskTimeout(BaseGattTask task) {
        // Runs on the task's own Timer thread once 1500 ms pass without a callback.
        if (task != null) {
            //读特征值任务超时，重置读取就绪状态
            if (task.getTaskType() == 4) {
                // A timed-out read got no callback, so the gate is reopened here; otherwise later
                // reads would wait for a callback that may never come.
                readReady = true;
            }
            // Goes to the tail of taskQueue, so tasks queued in the meantime run first.
            addTask(task);
            //把等待队列相关的超时任务移除
            removeTasksByType(task.getTaskType());
        }
    }

    @Override
    public final void onDiscoverServices() {
        // Destroys the oldest pending discover-services task (type 1) so its timer cannot fire;
        // onWriteDescriptor and onRequestMtu do the same for types 2 and 3.
        removeTasksByType(1);
    }

    @Override
    public final void onWriteDescriptor() {
        removeTasksByType(2);
    }

    @Override
    public final void onRequestMtu() {
        removeTasksByType(3);
    }

    @Override//Read回执需要单独的任务队列
    public final void onReadCharacteristic() {
        removeTasksByType(4);
        // Reopens the gate only after the pending read is removed, so the next queued read may
        // start.
        readReady = true;
    }

    @Override
    public final void run() {
        BaseGattTask task = null;
        ReadObvabexData data = null;
        byte[] dst = null;
        int len = 0;
        // The loop keeps its own references, as stop() on another thread may null the fields.
        LinkedList<BaseGattTask> taskQueue = this.taskQueue;
        LinkedList<BaseGattTask> pendingTasks = this.pendingTasks;
        LinkedList<BaseObvabexData> dataQueue = this.dataQueue;
        while (running) {
            // With nothing queued the worker naps 100 ms and checks again, so new work can wait up
            // to that long.
            if (taskQueue.isEmpty() && dataQueue.isEmpty()) {
                try {
                    Thread.sleep(100);  //休眠100ms
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (!taskQueue.isEmpty()) {
                task = pollTask();
                if (task != null) {
                    //读特征值任务需等待上一个读取完成，未就绪时重新放回队列
                    if (!readReady && task.getTaskType() == 4) {
                        addTask(task);
                        continue;
                    } else {
                        if (readReady && task.getTaskType() == 4) {
                            readReady = false;
                        }
                        //任务执行成功后，添加到任务等待队列，等待唤醒
                        if (task.execute()) {
                            lock.lock();
                            // Recorded as pending before its timer starts, so the timeout or
                            // callback that follows can find and destroy it.
                            pendingTasks.add(task);
                            lock.unlock();
                            //启动超时定时器，超时回调onTaskTimeout
                            task.schedule(this);
                        } else if (task.getTaskType() == 4) {
                            // A read that could not be started gets no callback or timer
                            readReady = true;
                        }
                    }
                }
            }
            if (!dataQueue.isEmpty()) {
                // Throws ClassCastException for any packet that is not a ReadObvabexData.
                data = (ReadObvabexData) pollData();
                // stop() may null the listeners meanwhile, so this pass keeps the ones read here
                final OnDeviceEventListener deviceListener = this.deviceListener;
                final OnWriteListener writeListener = this.writeListener;
                if (data != null && data.getData() != null) {
                    int sizeByte = data.getData().length;
                    // Dispatch depends only on the payload length; payloads of any length other
                    // than 20, 46, 72 or 120 bytes are dropped.
                    switch (sizeByte) {
                        case 20:
                            int type = data.getType();
                            switch (type) {
                                case BaseObvabexData.TYPE_EVENT_GET_DEVICE_VERSION:  //设备版本
                                    // Bytes 4 to 19 of the 20-byte payload, 16 in all, form the
                                    // version; 4 + 16 = 20 reaches the last byte exactly.
                                    byte[] version = new byte[16];
                                    System.arraycopy(data.getData(), 4, version, 0, version.length);
                                    if (deviceListener != null) {
                                        deviceListener.onDeviceVersion(version, data.getName(), data.getMacAddress());
                                    } else {
                                        LogUtils.i(tag + "onDeviceEventListener is null");
                                    }
                                    if (writeListener != null) {
                                        writeListener.onDeviceVersion(version, data.getName(), data.getMacAddress());
                                    } else {
                                        LogUtils.i(tag + "onWriteRunableListener is null");
                                    }
                                    break;
                                case BaseObvabexData.TYPE_EVENT_GET_DEVICE_BATTERY_INFO:  //电量
                                    // The first two values become the level and charge arguments;
                                    // both listeners receive version and battery events.
                                    int[] batts = data.getMsgInt();
                                    if (deviceListener != null) {
                                        deviceListener.onBattery(batts[0], batts[1], data.getName(), data.getMacAddress());
                                    } else {
                                        LogUtils.i(tag + "onDeviceEventListener is null");
                                    }
                                    if (writeListener != null) {
                                        writeListener.onBattery(batts[0], batts[1], data.getName(), data.getMacAddress());
                                    } else {
                                        LogUtils.i(tag + "onWriteRunableListener is null");
                                    }
                                    break;
                                case BaseObvabexData.TYPE_EVENT_ADUIO_DATA:  //音频
                                    // Event audio goes only to deviceListener, and only when
                                    // getAudioData() returns non-null.
                                    byte[] voice = data.getAudioData();
                                    if (voice != null) {
                                        if (deviceListener != null) {
                                            deviceListener.onAudioData(voice, data.getName(), data.getMacAddress());
                                        } else {
                                            LogUtils.i(tag + "onDeviceEventListener is null");
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 46:
                            // Decoded into a fresh 512-byte buffer; a positive len only gates the
                            // call, and the listener receives the whole buffer rather than its
                            // first len bytes.
                            dst = new byte[512];
                            len = KwManager.sbc111_decode(data.getData(), dst);
                            if (len > 0) {
                                if (deviceListener != null) {
                                    deviceListener.onAudioData(dst, data.getName(), data.getMacAddress());
                                } else {
                                    LogUtils.i(tag + "onDeviceEventListener is null");
                                }
                            }
                            break;
                        case 72:
                            dst = new byte[512];
                            // A 72-byte payload takes the same path through sbc71_decode.
                            len = KwManager.sbc71_decode(data.getData(), dst);
                            if (len > 0) {
                                if (deviceListener != null) {
                                    deviceListener.onAudioData(dst, data.getName(), data.getMacAddress());
                                } else {
                                    LogUtils.i(tag + "onDeviceEventListener is null");
                                }
                            }
                            break;
                        case 120:
                            // A 120-byte payload decodes through sbc41_decode into a 480-byte
                            // buffer, which is passed whole as above.
                            dst = new byte[480];
                            len = KwManager.sbc41_decode(data.getData(), dst);
                            if (len > 0) {
                                if (deviceListener != null) {
                                    deviceListener.onAudioData(dst, data.getName(), data.getMacAddress());
                                } else {
                                    LogUtils.i(tag + "onDeviceEventListener is null");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Appends to the tail; if stop() has dropped the queue, the task is ignored.
     */
    public final void addTask(BaseGattTask task) {
        lock.lock();
        if (taskQueue != null) {
            taskQueue.add(task);
        }
        condition.signal();
        lock.unlock();
    }

    /**
     * Same rule as addTask, applied to received packets.
     */
    public final void addData(BaseObvabexData data) {
        lock.lock();
        if (dataQueue != null) {
            dataQueue.add(data);
        }
        condition.signal();
        lock.unlock();
    }

    /**
     * Takes the head under the lock; returns null when the queue is empty or any exception occurs,
     * such as the queue having been dropped by stop().
     */
    private BaseGattTask pollTask() {
        lock.lock();
        BaseGattTask task = null;
        try {
            if (taskQueue.size() <= 0) {
                return null;
            }
            task = taskQueue.pollFirst();
        } catch (Exception e) {
            //出错时返回null
        } finally {
            lock.unlock();
        }
        return task;
    }

    private BaseObvabexData pollData() {
        lock.lock();
        BaseObvabexData data = null;
        try {
            if (dataQueue.size() <= 0) {
                return null;
            }
            data = dataQueue.pollFirst();
        } catch (Exception e) {
            //出错时返回null
        } finally {
            lock.unlock();
        }
        return data;
    }

    /**
     * Plain field writes without the lock; run() reads each listener once per packet, so a change
     * applies from the next packet.
     */
    public final void setWriteListener(OnWriteListener l) {
        writeListener = l;
    }

    public final void setDeviceListener(OnDeviceEventListener l) {
        deviceListener = l;
    }

    /**
     * 从等待队列中移除并销毁第一个指定类型的任务
     *
     * @param taskType 任务类型
     */
    private void removeTasksByType(int taskType) {
        // Runs on both the timer thread and the callback thread, so it takes the lock; after
        // stop() there is nothing to remove.
        lock.lock();
        if (pendingTasks == null) {
            lock.unlock();
            return;
        }
        Iterator<BaseGattTask> iter = pendingTasks.iterator();
        BaseGattTask task = null;
        // Stops at the first match, so with two pending reads one callback destroys only the
        // older; the newer waits for its own callback or timeout.
        while (iter.hasNext()) {
            task = iter.next();
            if (task.getTaskType() == taskType) {
                task.destroy();
                iter.remove();
                LogUtils.v("");
                LogUtils.v(tag + "--------removeCacheTaskByType-------" + taskType);
                LogUtils.v("");
                break;
            }
        }
        lock.unlock();
    }
}
