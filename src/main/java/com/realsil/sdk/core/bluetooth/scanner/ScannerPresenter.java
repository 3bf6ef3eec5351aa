/*
 * Runs LE scans on the default adapter's scanner. scanDevice(true) starts a scan and posts a stop
 * on the main looper after the params' period. Each result that arrives while mScanning is set
 * becomes an ExtendedBluetoothDevice for the callback. mScanning decides both whether results are
 * delivered and whether a stop calls stopScan and reports STATE_IDLE. init() runs lazily on the
 * first scanDevice call.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs LE scans with the adapter's BluetoothLeScanner and reports every advertisement to its
 * ScannerCallback as an ExtendedBluetoothDevice. A scan ends on scanDevice(false) or after the
 * params' scan period. The context is not needed: the default adapter scans.
 */
public class ScannerPresenter {
    public static final int STATE_IDLE = 0;
    public static final int STATE_SCANNING = 1;

    private final ScannerParams mParams;
    private final ScannerCallback mCallback;
    private BluetoothAdapter mAdapter;
    private Handler mHandler;
    /**
     * Set just before startScan and cleared on a stop or a scan failure; results that arrive while
     * it is false are dropped.
     */
    private volatile boolean mScanning;

    public ScannerPresenter(Context context, ScannerParams params, ScannerCallback callback) {
        mParams = params;
        mCallback = callback;
    }

    /** False when there is no adapter or the params ask for another kind of scan. */
    public boolean init() {
        // The kind is the high nibble of the scan type. Type 17 (0x11) gives kind 1 and init
        // continues, while type 2 gives kind 0 and init fails.
        if (mParams.getScanKind() != ScannerParams.SCAN_KIND_LE) {
            ZLogger.w("unsupported scan kind: " + mParams.getScanKind());
            return false;
        }
        mHandler = new Handler(Looper.getMainLooper());
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        return mAdapter != null;
    }

    /** Starts (true) or stops (false) the scan; false when it could not start. */
    public synchronized boolean scanDevice(boolean enable) {
        // When init fails, mAdapter stays null, so every later call retries init and returns false
        // again.
        if (mAdapter == null && !init()) {
            return false;
        }
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (!enable) {
            mHandler.removeCallbacks(mStopRunnable);
            // A stop with no running scan still cancels the pending timer but reports nothing, so
            // repeated stops give a single STATE_IDLE.
            if (mScanning) {
                mScanning = false;
                if (scanner != null) {
                    scanner.stopScan(mScanCallback);
                }
                notifyState(STATE_IDLE);
            }
            return true;
        }
        if (scanner == null) {
            ZLogger.w("no LE scanner, is bluetooth on?");
            return false;
        }
        // A restart first stops the running scan, so the same callback is not started twice. The
        // timer then starts again from now and STATE_SCANNING is reported again.
        if (mScanning) {
            scanner.stopScan(mScanCallback);
        }
        List<ScanFilter> filters = new ArrayList<>();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(mParams.getScanMode()).build();
        // ready before startScan, which may already deliver results that stop the scan
        mScanning = true;
        mHandler.removeCallbacks(mStopRunnable);
        mHandler.postDelayed(mStopRunnable, mParams.getScanPeriod());
        notifyState(STATE_SCANNING);
        scanner.startScan(filters, settings, mScanCallback);
        return true;
    }

    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            ZLogger.d("scan period over");
            // Goes through the synchronized scanDevice, so it cannot interleave with a start or
            // stop made elsewhere.
            scanDevice(false);
        }
    };

    private void notifyState(int state) {
        if (mCallback != null) {
            mCallback.onScanStateChanged(state);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!mScanning || result == null || mCallback == null) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            String name = record != null && record.getDeviceName() != null
                    ? record.getDeviceName() : result.getDevice().getName();
            mCallback.onNewDevice(new ExtendedBluetoothDevice(result.getDevice(), name, result.getRssi(),
                    record != null ? record.getBytes() : null));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Each batched result goes through the single-result path, so the mScanning check
                // and the name choice apply to it too.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            ZLogger.w("scan failed: " + errorCode);
            // The posted stop stays pending after a failure; when it runs, scanDevice(false) sees
            // mScanning false and only removes itself.
            mScanning = false;
            notifyState(STATE_IDLE);
        }
    };
}
