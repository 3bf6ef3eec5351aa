/*
 * Base for one GATT operation: execute() starts it, and schedule() arms a one-shot timer that
 * reports onTaskTimeout after 1500 ms. destroy() cancels that timer once a reply arrives or the
 * task is dropped.
 */
package com.obvabex.gattsdk.gatt.task;

import com.obvabex.gattsdk.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 任务基类,任务执行后启动超时定时器,
 * 超时后通过TaskListener回调;收到回执时
 * 调用destroy取消定时器.每个任务有自己的定时器.
 */
public abstract class BaseGattTask {
    public final String tag = "KwBaseGattTask ";
    public TaskListener listener;

    public final int timeoutMs = 1500;  //任务超时时间1.5S
    /**
     * Each schedule() makes a new Timer with its own thread; the field is null whenever no timeout
     * is armed.
     */
    public Timer timer = null;

    /**
     * 取消指定任务的定时器
     *
     * @param task 要取消定时器的任务
     */
    public static void cancelTimerOf(BaseGattTask task) {
        task.cancelTimer();
    }

    private void cancelTimer() {
        LogUtils.v(tag + "cancelTimer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Subclasses set 1 to 4 in their constructors; ReadRunnable matches replies and timeouts by
     * this value.
     */
    public int taskType = 0;  //任务类型,0表示未设置

    public BaseGattTask() {
    }

    public final int getTaskType() {
        return taskType;
    }

    /**
     * 任务中断后,执行此方法
     */
    public void destroy() {
        LogUtils.v(tag + "destroyTask");
        cancelTimer();
    }

    /**
     * 添加任务的超时定时器
     *
     * @param listener 超时回调
     */
    public final void schedule(TaskListener listener) {
        this.listener = listener;
        // Any earlier timer is cancelled first, so scheduling twice never leaves two timeouts
        // armed.
        cancelTimer();
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                /**
                 * 如果超时时间过去都没有收到任务回执,就回调超时
                 */
                cancelTimerOf(BaseGattTask.this);
                if (listener != null) {
                    listener.onTaskTimeout(BaseGattTask.this);
                }
            }
        }, timeoutMs);
    }

    public interface TaskListener {
        /**
         * 当前任务超时
         *
         * @param task 超时的任务
         */
        void onTaskTimeout(BaseGattTask task);
    }

    /**
     * 这里的返回结果，并不能代表最终任务结果
     * 1.如果task执行失败的时候，返回失败，可以不添加到队列
     * 如果task执行成功的时候，返回成功，这时可以添加到任务队列，直到有收回发生，或者超时发生
     *
     * @return 是否发起成功
     */
    public abstract boolean execute();
}
