/*
 * Receives update events from the thread; every method is an empty default, so subclasses override
 * only the events they need.
 */
package com.realsil.bee2.core;

import com.realsil.bee2.model.DfuProgressInfo;
import com.realsil.bee2.model.OtaDeviceInfo;
import com.realsil.bee2.model.Throughput;

public abstract class DfuThreadCallback {
    public void onDeviceInfoChanged(OtaDeviceInfo deviceInfo) {
    }

    public void onProgressChanged(DfuProgressInfo progressInfo) {
    }

    public void onStateChanged(int state, Throughput throughput) {
    }

    public void onError(int errCode) {
    }
}
