package com.realsil.bee1.sdk;

/**
 * 升级流程回调接口。错误、成功、进度与状态四类事件分别回调，由 KwOtaInterface 通过 setProcessCallback 注册给底层管理器。
 */
public interface RtkBee1UpgradeProcessCallback {
    /**
     * 升级出错时回调该接口
     * 
     * @param error_code
     *            错误码
     */
    public void onBee1Error(int error_code);

    /**
     * 升级成功时回调用此接口
     * 
     * @param bin_type
     */
    public void onBee1Success(int bin_type);

    /**
     * 升级过程中使用该接口反馈进度
     * 
     * @param progress
     */
    public void onBee1ProgressChanged(int progress);

    /**
     * 升级过程中通过该接口反馈状态
     * 
     * @param event_state
     */
    public void onBee1ProcessStateChanged(int event_state);
}
