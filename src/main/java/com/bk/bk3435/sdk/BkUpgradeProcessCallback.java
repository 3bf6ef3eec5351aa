/*
 * Callback contract for upgrade state, progress, success and errors, with 0x100 and 0x101 as the
 * GATT failure and disconnect error codes.
 */
package com.bk.bk3435.sdk;

public interface BkUpgradeProcessCallback {

    int BK_UPGRADE_ERROR_GATT_FAILURE = 0x100;

    int BK_UPGRADE_ERROR_DEVICE_DISCONNECTED = 0x101;

    void onBkProcessStateChanged(int newState);

    void onBkProgressChanged(int progress);

    void onBkSuccess(int type);

    void onBkError(int error);
}
