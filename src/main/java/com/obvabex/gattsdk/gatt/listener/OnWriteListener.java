/*
 * Device-event callbacks plus onWriteReady, a signal that sending is possible.
 */
package com.obvabex.gattsdk.gatt.listener;

public interface OnWriteListener extends OnDeviceEventListener {
    //当可以发送数据的时候触发
    void onWriteReady();
}
