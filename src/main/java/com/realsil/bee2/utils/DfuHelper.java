package com.realsil.bee2.utils;

import android.content.Context;

import com.realsil.bee2.model.DfuConfig;
import com.realsil.bee2.model.DfuProgressInfo;
import com.realsil.bee2.model.OtaDeviceInfo;
import com.realsil.bee2.model.Throughput;
import com.realsil.bee2.proxy.DfuProxy;
import com.realsil.bee2.proxy.DfuProxyCallback;
import com.realsil.sdk.core.logger.ZLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs Bee2 upgrades through DfuProxy and DfuService and relays their events to its callbacks.
 * The service is bound on creation; a start asked for before the binding is up runs once it is.
 */
public class DfuHelper {

    /** onStateChanged: the DFU service is bound and an upgrade can start. */
    private static final int STATE_PREPARED = 512;
    /** onError source of errors reported by the DFU process. */
    private static final int ERROR_SOURCE_DFU = 1;

    private static DfuHelper instance;

    private final Context mContext;
    /**
     * Copy-on-write lets a callback add or remove callbacks while the loops below run.
     */
    private final List<DfuHelperCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private DfuProxy mDfuProxy;
    private boolean mBinding;
    private DfuConfig mPendingConfig;
    private OtaDeviceInfo mOtaDeviceInfo;

    /**
     * One instance per process, holding the application context rather than the caller's.
     */
    public static synchronized DfuHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DfuHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DfuHelper(Context context) {
        mContext = context;
        bind();
    }

    private void bind() {
        // mBinding blocks a second request while one is in flight. It holds whatever getDfuProxy
        // returns.
        if (mDfuProxy == null && !mBinding) {
            mBinding = DfuProxy.getDfuProxy(mContext, mProxyCallback);
        }
    }

    public void addDfuHelperCallback(DfuHelperCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeDfuHelperCallback(DfuHelperCallback callback) {
        mCallbacks.remove(callback);
    }

    /** The device info the last upgrade read from the target, or null before any. */
    public OtaDeviceInfo getOtaDeviceInfo() {
        return mOtaDeviceInfo;
    }

    /**
     * Starts an upgrade with the given config, at once when the service is bound, else as soon as
     * it is. Returns false when the service refuses it.
     */
    public boolean startOtaProcess(DfuConfig config) {
        if (config == null) {
            return false;
        }
        if (mDfuProxy == null) {
            // Only the latest pending config is kept. True here only means the start was queued.
            mPendingConfig = config;
            bind();
            return true;
        }
        return mDfuProxy.start(config);
    }

    /** Stops the upgrade: its thread disconnects the target and closes the GATT connection. */
    public void closeGatt() {
        // The pending config is dropped so a binding that completes later does not start it.
        mPendingConfig = null;
        if (mDfuProxy != null) {
            mDfuProxy.abort();
        }
    }

    /** Unbinds the service (aborting a running upgrade); a later start binds it again. */
    public void close() {
        mPendingConfig = null;
        // With mBinding cleared, a binding still in flight closes its proxy when it arrives.
        mBinding = false;
        if (mDfuProxy != null) {
            mDfuProxy.close();
            mDfuProxy = null;
        }
    }

    public void destroy() {
        close();
        mCallbacks.clear();
        // Clears the static only if it still points here, so a newer instance is kept.
        synchronized (DfuHelper.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private final DfuProxyCallback mProxyCallback = new DfuProxyCallback() {
        @Override
        public void onServiceConnectionStateChange(boolean connect, DfuProxy proxy) {
            ZLogger.d("DfuHelper service connected: " + connect);
            if (!connect) {
                // DfuProxy binds again by itself.
                mDfuProxy = null;
                // Set true so the reconnect is accepted and bind() makes no second request.
                mBinding = true;
                return;
            }
            if (!mBinding) {
                // closed while the binding was coming up
                proxy.close();
                return;
            }
            mBinding = false;
            mDfuProxy = proxy;
            for (DfuHelperCallback callback : mCallbacks) {
                callback.onStateChanged(STATE_PREPARED);
            }
            if (mPendingConfig != null) {
                // The config is taken before starting so it runs once. mDfuProxy is set now, so it
                // goes straight to the proxy, and the result is not reported.
                DfuConfig config = mPendingConfig;
                mPendingConfig = null;
                startOtaProcess(config);
            }
        }

        @Override
        public void onDeviceInfoChanged(OtaDeviceInfo deviceInfo) {
            // Stored before notifying, so getOtaDeviceInfo called from a callback returns the new
            // info.
            mOtaDeviceInfo = deviceInfo;
            for (DfuHelperCallback callback : mCallbacks) {
                callback.onTargetInfoChanged(deviceInfo);
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            for (DfuHelperCallback callback : mCallbacks) {
                callback.onProgressChanged(progressInfo);
            }
        }

        @Override
        public void onStateChanged(int state, Throughput throughput) {
            for (DfuHelperCallback callback : mCallbacks) {
                callback.onProcessStateChanged(state, throughput);
            }
        }

        @Override
        public void onError(int errCode) {
            for (DfuHelperCallback callback : mCallbacks) {
                // Every error from the DFU process carries source 1.
                callback.onError(ERROR_SOURCE_DFU, errCode);
            }
        }
    };

    /** Events of the helper; override the ones needed. */
    public abstract static class DfuHelperCallback {
        public void onError(int source, int errCode) {
        }

        public void onProcessStateChanged(int state, Throughput throughput) {
        }

        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
        }

        /** 512: prepared (the DFU service is bound). */
        public void onStateChanged(int state) {
        }

        public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo) {
        }
    }
}
