/*
 * Client-side handle to the DFU service. The constructor binds to DfuService, and once
 * onServiceConnected yields the IRealsilDfu binder, the proxy registers mCallback and reports
 * readiness through onServiceConnectionStateChange. Each command checks mService first and
 * forwards the call, turning a missing binder or any exception into false or -1. Service events
 * arrive on mCallback and are relayed to the caller's callback while that callback is non-null.
 * close clears the callback, aborts, then unregisters and unbinds, whereas an unexpected
 * disconnect rebinds while a callback is still set.
 */
package com.realsil.bee2.proxy;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.realsil.bee2.DfuService;
import com.realsil.bee2.IRealsilDfu;
import com.realsil.bee2.IRealsilDfuCallback;
import com.realsil.bee2.model.DfuConfig;
import com.realsil.bee2.model.DfuProgressInfo;
import com.realsil.bee2.model.OtaDeviceInfo;
import com.realsil.bee2.model.Throughput;
import com.realsil.bee2.utils.LogUtils;
import com.realsil.sdk.core.logger.ZLogger;

public class DfuProxy {
    public static final boolean DBG = true;
    public static final String TAG = "DfuProxy";

    public Context mContext;
    public BluetoothAdapter mAdapter;
    public DfuProxyCallback mRealsilDfuCallback;

    /**
     * Null until onServiceConnected runs, and null again after doUnbind or a disconnect. Every
     * command method tests it first.
     */
    public IRealsilDfu mService;


    /**
     * The result only tells whether both arguments were non-null. The new proxy is not returned,
     * so the caller receives it later through onServiceConnectionStateChange(true, proxy).
     */
    public static boolean getDfuProxy(Context context, DfuProxyCallback callback) {
        if (context == null || callback == null) {
            return false;
        }
        new DfuProxy(context, callback);
        return true;
    }

    /**
     * Binding starts here, but the connection arrives asynchronously. Commands issued right after
     * construction therefore find mService null and fail.
     */
    public DfuProxy(Context context, DfuProxyCallback callback) {
        if (DBG) ZLogger.v(DBG, "new DfuProxy");
        mContext = context;
        mRealsilDfuCallback = callback;
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        doBind();
    }

    private boolean doBind() {
        if (DBG) ZLogger.v(DBG, "doBind");
        Intent intent = new Intent(mContext, DfuService.class);
        // The action is the interface's class name. The bindService result is ignored, so doBind
        // reports true even if binding was refused.
        intent.setAction(IRealsilDfu.class.getName());
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        return true;
    }

    private void doUnbind() {
        // Locking on mConnection stops two concurrent doUnbind calls from both passing the null
        // check and unbinding twice.
        synchronized (mConnection) {
            if (mService != null) {
                if (DBG) ZLogger.d(DBG, "doUnbind");
                try {
                    // The callback is unregistered before the unbind, while the binder is still
                    // usable. A failure here (the service dying) does not skip the unbind.
                    mService.unregisterCallback(DfuProxy.class.getName(), mCallback);
                } catch (Exception e) {
                    ZLogger.e(DBG, "Unable to unregister callback: ", e.toString());
                }
                try {
                    // mService is cleared before unbindService, so even if unbinding throws, later
                    // commands see the proxy as detached.
                    mService = null;
                    mContext.unbindService(mConnection);
                } catch (Exception e) {
                    ZLogger.e(DBG, "Unable to unbind RealsilDfuService: ", e.toString());
                }
            }
        }
    }

    public final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (DBG)
                ZLogger.d(DBG, "className=" + className.getClassName() + ", packageName=" + className.getPackageName());

            mService = IRealsilDfu.Stub.asInterface(service);

            if (mService != null) {
                try {
                    // The callback is registered under this class's name, the same name start
                    // passes. A failure here is only logged, and the connected notification below
                    // is still sent.
                    mService.registerCallback(DfuProxy.class.getName(), mCallback);
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
                if (mRealsilDfuCallback != null) {
                    mRealsilDfuCallback.onServiceConnectionStateChange(true, DfuProxy.this);
                }
            } else {
                if (mRealsilDfuCallback != null) {
                    mRealsilDfuCallback.onServiceConnectionStateChange(false, DfuProxy.this);
                }
                // With no usable binder, the proxy reports itself disconnected and immediately
                // binds again.
                doBind();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (DBG)
                ZLogger.d(DBG, "Proxy object disconnected with an extreme situations");
            try {
                if (mService != null) {
                    mService.unregisterCallback(DfuProxy.class.getName(), mCallback);
                }
            } catch (Exception re) {
            }
            // The rebind below only happens while a caller callback is set, so a proxy that was
            // closed stays unbound. The proxy argument is null here, unlike in onServiceConnected.
            mService = null;
            if (mRealsilDfuCallback != null) {
                mRealsilDfuCallback.onServiceConnectionStateChange(false, null);
                doBind();
            }
        }
    };

    /**
     * The callback is cleared first so that no further events reach the caller and
     * onServiceDisconnected will not rebind. abort runs before doUnbind because it needs mService
     * to still be set.
     */
    public void close() {
        if (DBG) ZLogger.d(DBG, "close");
        mRealsilDfuCallback = null;
        abort();
        doUnbind();
    }

    @Override
    public void finalize() {
        if (DBG) ZLogger.d(DBG, "finalize");
        mRealsilDfuCallback = null;
        // Calling close again after an earlier close is harmless: with mService already null,
        // abort only logs and returns false, and doUnbind does nothing.
        close();
    }

    private boolean isEnabled() {
        // True only when a default adapter exists and its state is STATE_ON. The turning-on and
        // turning-off states count as disabled.
        return mAdapter != null && mAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    public boolean setDfuConfig(DfuConfig config) {
        if (mService == null) {
            ZLogger.w("Proxy not attached to service");
            return false;
        }

        try {
            // Any exception from the binder, such as a RemoteException when the service process
            // has died, becomes false.
            return mService.setDfuConfig(config);
        } catch (Exception e) {
            ZLogger.e(DBG, "Stack:" + Log.getStackTraceString(new Throwable()));
            return false;
        }
    }

    public int getCurrentOtaState(){
        if (mService == null) {
            ZLogger.w("Proxy not attached to service");
            return -1;
        }

        try {
            ZLogger.d(DBG,"getCurrentOtaState");
            // Returns the service's state value, or -1 when the proxy is unattached or the remote
            // call fails.
            return mService.getCurrentOtaState();
        } catch (Exception e) {
            ZLogger.e(DBG, "Stack:" + Log.getStackTraceString(new Throwable()));
            return -1;
        }
    }

    public boolean activeImage(boolean auto_active_image){
        if (mService == null) {
            ZLogger.w("Proxy not attached to service");
            return false;
        }

        try {
            ZLogger.d(DBG,"activeImage");
            // auto_active_image is passed through unchanged, and no check is made beyond
            // attachment.
            return mService.activeImage(auto_active_image);
        } catch (Exception e) {
            ZLogger.e(DBG, "Stack:" + Log.getStackTraceString(new Throwable()));
            return false;
        }
    }

    public boolean start(DfuConfig config) {
        // Needs both an attached service and an adapter in STATE_ON. A null config throws at
        // toString inside the try block, so the call returns false instead of crashing.
        if (mService == null) {
            ZLogger.w("Proxy not attached to service");
            return false;
        }
        if (!isEnabled()) {
            ZLogger.w("the bluetooth didn't on");
            return false;
        }

        try {
            LogUtils.e("*DfuProxy start :\n" + config.toString());
            return mService.start(DfuProxy.class.getName(), config);
        } catch (Exception e) {
            ZLogger.e(DBG, "Stack:" + Log.getStackTraceString(new Throwable()));
            return false;
        }
    }

    public boolean isWorking() {
        if (mService == null) {
            ZLogger.w("Proxy not attached to service");
            return false;
        }

        try {
            return mService.isWorking();
        } catch (Exception e) {
            ZLogger.e(DBG, "Stack:" + Log.getStackTraceString(new Throwable()));
            return false;
        }
    }

    public boolean abort() {
        if (mService == null) {
            ZLogger.w("Proxy not attached to service");
            return false;
        }

        try {
            // Also called from close, where a false result is ignored.
            return mService.abort();
        } catch (Exception e) {
            ZLogger.e(DBG, "Stack:" + Log.getStackTraceString(new Throwable()));
            return false;
        }
    }


    /**
     * Service events are forwarded one to one, with onProcessStateChanged delivered as
     * onStateChanged and onTargetInfoChanged delivered as onDeviceInfoChanged. Each handler checks
     * the caller's callback for null because close may clear it while events are still arriving.
     */
    public IRealsilDfuCallback.Stub mCallback = new IRealsilDfuCallback.Stub() {
        @Override
        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
            if (mRealsilDfuCallback != null) {
                mRealsilDfuCallback.onProgressChanged(dfuProgressInfo);
            }
        }

        @Override
        public void onProcessStateChanged(int process_state, Throughput throughput) {
            if (mRealsilDfuCallback != null) {
                mRealsilDfuCallback.onStateChanged(process_state, throughput);
            }
        }

        @Override
        public void onTargetInfoChanged(OtaDeviceInfo newInfo) {
            if (mRealsilDfuCallback != null) {
                mRealsilDfuCallback.onDeviceInfoChanged(newInfo);
            }
        }

        @Override
        public void onError(int error_code) {
            if (mRealsilDfuCallback != null) {
                mRealsilDfuCallback.onError(error_code);
            }
        }
    };
}
