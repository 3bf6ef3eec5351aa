package ble.ota.listener;

/**
 * OtaManager2 的升级事件（在 GATT 回调线程上）。
 */
public interface DeviceInfoListener {
    /** 数据发送进度，百分比只升不降 */
    void onProgress(int percent, String name, String address);

    /** 设备确认传输完成 */
    void onSucceeded(String name, String address);

    /** 设备确认 CRC 校验通过 */
    void onCrcSucceeded(String name, String address);

    /** 错误码：1 断开，2~4 服务/特征缺失，5 CRC，6 完成失败，7 文件错误，9 版本超时 */
    void onError(int code, String name, String address);
}
