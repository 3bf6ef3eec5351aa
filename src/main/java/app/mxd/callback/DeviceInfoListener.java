package app.mxd.callback;

/**
 * 数易通升级回调（MxdOtaInterface 转发 OtaManager2 的事件）。
 */
public interface DeviceInfoListener {
    /**
     * Progress is forwarded as it arrives, and OtaController drops the name and address.
     */
    void onMxdDeviceOtaProgress(int progress, String name, String address);

    /** 设备确认传输完成，等待 CRC 结果 */
    void onMxdDeviceOtaProcessStateChanged(String name, String address);

    /**
     * OtaController forwards this code unchanged as its failure message 0x04.
     */
    void onMxdDeviceOtaError(int errorCode, String name, String address);

    /** CRC 校验通过，升级成功 */
    void onMxdDeviceOtaSuccess(String name, String address);
}
