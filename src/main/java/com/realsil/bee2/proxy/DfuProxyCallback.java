package com.realsil.bee2.proxy;

import com.realsil.bee2.core.DfuThreadCallback;

/**
 * 处理 连接 remoteProcess/binder service
 * 和 处理ota 进度等信息
 */
public abstract class DfuProxyCallback extends DfuThreadCallback {


    /**
     * Called with true and this proxy once connected. It is called with false and null, or with
     * false and the proxy, when the connection is lost or fails.
     */
    public void onServiceConnectionStateChange(boolean connect, DfuProxy proxy){

    }


}
