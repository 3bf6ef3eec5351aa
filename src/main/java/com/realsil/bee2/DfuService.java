/*
 * Gives bound clients a binder that starts one GattDfuThread per run, keeps the DfuConfig between
 * runs and forwards the thread's events to the IRealsilDfuCallback registered under the id passed
 * to start. Clients register a callback by id and then call start. The thread reports through
 * mThreadCallback, which looks up the current client's callback again on each event, so a callback
 * registered mid-run still gets the later events. abort, activeImage and the user-check flag act
 * on whichever thread is held at the time of the call.
 */
package com.realsil.bee2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.realsil.bee2.core.DfuThreadCallback;
import com.realsil.bee2.core.GattDfuThread;
import com.realsil.bee2.model.DfuConfig;
import com.realsil.bee2.model.DfuProgressInfo;
import com.realsil.bee2.model.OtaDeviceInfo;
import com.realsil.bee2.model.Throughput;
import com.realsil.sdk.core.logger.ZLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one GattDfuThread at a time for its clients (DfuProxy) and relays the thread's events to
 * the callback registered under the id that started it.
 */
public class DfuService extends Service {

    /**
     * Guarded by its own lock, since registration arrives through binder calls while lookups run
     * on the DFU thread.
     */
    public final Map<String, IRealsilDfuCallback> mCallbacks = new HashMap<>();
    /**
     * Set by the last start; events go only to the callback under this id and are dropped while
     * none is registered there.
     */
    public String mClientId;
    public DfuConfig mDfuConfig;
    public GattDfuThread mDfuThread;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (mDfuThread != null) {
            mDfuThread.abort();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the current client never registered or has unregistered; each relay below
     * then skips the event.
     */
    private IRealsilDfuCallback client() {
        synchronized (mCallbacks) {
            return mCallbacks.get(mClientId);
        }
    }

    public final DfuThreadCallback mThreadCallback = new DfuThreadCallback() {
        @Override
        public void onDeviceInfoChanged(OtaDeviceInfo deviceInfo) {
            IRealsilDfuCallback callback = client();
            if (callback != null) {
                callback.onTargetInfoChanged(deviceInfo);
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            IRealsilDfuCallback callback = client();
            if (callback != null) {
                callback.onProgressChanged(progressInfo);
            }
        }

        @Override
        public void onStateChanged(int state, Throughput throughput) {
            IRealsilDfuCallback callback = client();
            if (callback != null) {
                callback.onProcessStateChanged(state, throughput);
            }
        }

        @Override
        public void onError(int errCode) {
            IRealsilDfuCallback callback = client();
            if (callback != null) {
                callback.onError(errCode);
            }
        }
    };

    public final IRealsilDfu.Stub mBinder = new IRealsilDfu.Stub() {
        @Override
        public synchronized boolean start(String id, DfuConfig dfuConfig) {
            if (isWorking()) {
                ZLogger.w("dfu is working");
                return false;
            }
            // A null config keeps the one stored by an earlier start or setDfuConfig.
            if (dfuConfig != null) {
                mDfuConfig = dfuConfig;
            }
            mClientId = id;
            mDfuThread = new GattDfuThread(DfuService.this, mThreadCallback, mDfuConfig);
            mDfuThread.start();
            return true;
        }

        @Override
        public boolean abort() {
            // Read once into a local, so a start that replaces mDfuThread meanwhile cannot change
            // which thread gets aborted.
            GattDfuThread thread = mDfuThread;
            if (thread == null) {
                return false;
            }
            thread.abort();
            // Also wakes the waits abort() does not notify (write callback, disconnect, sleeps).
            thread.interrupt();
            return true;
        }

        @Override
        public boolean isWorking() {
            // A finished thread stays referenced but is no longer alive, so a new start is
            // allowed.
            return mDfuThread != null && mDfuThread.isAlive();
        }

        @Override
        public boolean setDfuConfig(DfuConfig config) {
            mDfuConfig = config;
            return true;
        }

        @Override
        public DfuConfig getDfuConfig() {
            return mDfuConfig;
        }

        @Override
        public int getCurrentOtaState() {
            // 0 until a run has been started.
            return mDfuThread != null ? mDfuThread.getProcessState() : 0;
        }

        @Override
        public boolean setNeedWaitUserCheckFlag(boolean flag) {
            // A run that waits for the user stops at 266 until activeImage is called.
            if (mDfuConfig != null) {
                // Stored in the config too, so the setting carries over to the thread that the
                // next start creates.
                mDfuConfig.setAutomaticActiveEnabled(!flag);
            }
            if (mDfuThread != null) {
                mDfuThread.automaticActiveEnabled = !flag;
            }
            return true;
        }

        @Override
        public boolean activeImage(boolean flag) {
            if (mDfuThread == null) {
                return false;
            }
            try {
                // A DfuException from the thread is logged and reported as false.
                return mDfuThread.activeImage(flag);
            } catch (DfuException e) {
                ZLogger.e(e.toString());
                return false;
            }
        }

        @Override
        public void registerCallback(String id, IRealsilDfuCallback callback) {
            synchronized (mCallbacks) {
                mCallbacks.put(id, callback);
            }
        }

        @Override
        public void unregisterCallback(String id, IRealsilDfuCallback callback) {
            synchronized (mCallbacks) {
                // Only the id is used; the callback argument is not compared, so whatever callback
                // is under that id is removed.
                mCallbacks.remove(id);
            }
        }
    };
}
