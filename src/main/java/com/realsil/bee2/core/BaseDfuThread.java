/*
 * Abstract base thread that holds the shared state of one firmware update session: Bluetooth
 * handles, connection and process state, progress info, throughput, queued image streams and the
 * AES helper. Its run adds nothing to Thread.run. abort sets a flag and then wakes every thread
 * waiting on mLock or mConnectionLock, so blocked waits can return and recheck it. Process state
 * changes go through notifyStateChanged, which stores the state, logs it and hands it to the
 * callback with the current throughput.
 */
package com.realsil.bee2.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.realsil.bee2.DfuConstants;
import com.realsil.bee2.image.BaseBinInputStream;
import com.realsil.bee2.model.DfuProgressInfo;
import com.realsil.bee2.utils.AesJni;
import com.realsil.bee2.utils.ThroughputManager;
import com.realsil.sdk.core.logger.ZLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDfuThread extends Thread {

    public static final boolean DBG = true;
    public static final int SECRET_KEY_LENGTH = 32;

    public Context mContext;

    public BluetoothManager mBluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;

    public int mConnectionState;
    /**
     * Volatile, so a write from one thread is seen by another thread without locking.
     */
    public volatile boolean isConnectedCallbackCome = false;
    /**
     * Monitor for connection waits; abort calls notifyAll on it.
     */
    public final Object mConnectionLock = new Object();

    public DfuProgressInfo mProgressInfo;
    public ThroughputManager mThroughputManager;
    public DfuThreadCallback mThreadCallback;

    /**
     * Volatile because getProcessState can read it from a different thread than the one writing
     * it.
     */
    public volatile int mProcessState;
    public volatile int mErrorState;

    public int mBytesSentBuffer;
    public boolean mAborted;
    public boolean initialized;
    public boolean otaEnvironmentPrepared;
    public boolean imageFileLoaded;
    public volatile boolean lastPacketTransferred;

    public BaseBinInputStream mCurBinInputStream;
    public BaseBinInputStream mNextBinInputStream;
    public List<BaseBinInputStream> pendingImageInputStreams = new ArrayList<>();

    public AesJni mAesJni;
    /** Placeholder; the real secret key has to be supplied. */
    public byte[] mSecretkey = new byte[SECRET_KEY_LENGTH];

    public int mOtaWorkMode = 0;
    public int mFileIndicator = -1;
    public int mVersionCheckMechanism = 0;
    public boolean automaticActiveEnabled = false;

    public final Object mLock = new Object();
    public boolean otaModeEnabled;

    public BaseDfuThread(Context context, DfuThreadCallback callback) {
        this.mContext = context;
        this.mThreadCallback = callback;
        mProgressInfo = new DfuProgressInfo();
    }

    /**
     * Marks the DFU process as aborted and wakes up all waiting threads.
     *
     * @return always true
     */
    public boolean abort() {
        // The flag is set before the wake-ups, so a woken thread sees it when it rechecks.
        mAborted = true;
        notifyLock();
        synchronized (mConnectionLock) {
            mConnectionLock.notifyAll();
        }
        return true;
    }

    public DfuProgressInfo getDfuProgressInfo() {
        // Recreated if cleared, so callers never get null.
        if (mProgressInfo == null) {
            mProgressInfo = new DfuProgressInfo();
        }

        return mProgressInfo;
    }

    @Override
    public void run() {
        super.run();
    }

    public int getProcessState() {
        return mProcessState;
    }

    public ThroughputManager getThroughputManager() {
        // Created on first use, so notifyStateChanged always has a manager to read throughput
        // from.
        if (mThroughputManager == null) {
            mThroughputManager = new ThroughputManager();
        }
        return mThroughputManager;
    }

    public boolean isSlientWorkMode() {
        // Only work mode 16 counts as silent; the default 0 and every other value return false.
        if (mOtaWorkMode == 16) {
            return true;
        }
        return false;
    }

    public void notifyLock() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    public void notifyStateChanged(int state) {
        // Stored before the callback, so getProcessState already returns the new state while the
        // callback runs.
        mProcessState = state;
        if (DBG) {
            ZLogger.d(DBG, ">> " + DfuConstants.parseOtaState(mProcessState));
        }

        // The callback is optional; with none set, the state is still stored and logged.
        if (mThreadCallback != null) {
            mThreadCallback.onStateChanged(mProcessState, getThroughputManager().getThroughput());
        }
    }

    public void setConnectionState(int status) {
        // Only stores and logs the state; no waiter on mConnectionLock is notified here.
        this.mConnectionState = status;
        ZLogger.d(">> " + DfuConstants.parseConnectionState(status));
    }
}
