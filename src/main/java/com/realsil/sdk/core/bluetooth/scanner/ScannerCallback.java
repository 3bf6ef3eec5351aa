package com.realsil.sdk.core.bluetooth.scanner;

/**
 * Events of a ScannerPresenter; override the ones needed.
 */
public abstract class ScannerCallback {

    /** ScannerPresenter.STATE_IDLE or STATE_SCANNING. */
    public void onScanStateChanged(int state) {
    }

    /** One advertisement received during the scan. */
    public void onNewDevice(ExtendedBluetoothDevice device) {
    }
}
