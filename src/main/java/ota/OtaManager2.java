/*
 * Runs an over-the-air firmware upgrade over Bluetooth LE: connect() opens GATT, service discovery
 * finds the OTA service and its control and data characteristics, and notifications are enabled on
 * the control characteristic. When the device reports its version, selectUpgrade() builds a target
 * version from the loaded file header, and the control writes run in order: version, then size,
 * then the image in packetSize chunks, then a CRC command after the device reports the transfer
 * finished. Each step starts from the GATT write or notification callback of the step before it.
 * loadFile() must succeed before the version notification arrives, and reset() on any disconnect
 * clears the file, the characteristics and the counters.
 */
package ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import ble.ota.listener.DeviceInfoListener;
import ble.ota.log.OtaLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The shared fields are written from the GATT callbacks and from callers, and hold the state of
 * one connection and one upgrade at a time.
 */
public class OtaManager2 {
    // OTA 服务、特征与描述符的 UUID
    public static final class GattUuids {
        public static final UUID serviceUuid = UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb");
        public static final UUID dataCharUuid = UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb");
        public static final UUID ctrlCharUuid = UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb");
        public static final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Volatile so a value set on a callback thread is seen by other threads; the MTU, write and
     * notification handlers ignore events while it is false.
     */
    public volatile boolean connected = false; // 标记 GATT 连接状态。
    /**
     * Payload bytes per data write; starts at 20 and becomes MTU minus 3 after a successful MTU
     * change, for example 247 gives 244.
     */
    public int packetSize = 20; // 传输数据包大小
    /**
     * Index into fileData of the next byte to send; data starts at 16 because the first 16 bytes
     * are the file header.
     */
    public int offset = 0; // 文件数据的偏移
    public int bytesSent = 0; // 已发送数据的字节数
    public int lastPercent = 0; // 上次记录的传输进度百分比
    public DeviceInfoListener listener; // 状态监听器
    /**
     * Used only as a lock object around crcDone.
     */
    public final Timer timer = new Timer(true); // 用作 CRC 标志的同步锁
    public String deviceName = ""; // 设备名称

    public String deviceAddress = ""; // 设备地址
    /**
     * Parsed 16-byte header of the loaded file; null until loadFile succeeds and again after
     * reset.
     */
    public FileInfo fileInfo; // 存储文件元信息。
    /**
     * Whole file including the header, so its length is 16 plus codeSize.
     */
    public byte[] fileData; // 存储文件数据。
    public VersionInfo deviceVersion; // 存储设备版本信息。
    /**
     * The device version with the project and one part replaced from the file; its 8 bytes are
     * what the version command sends.
     */
    public VersionInfo targetVersion; // 存储目标版本信息。
    public boolean transferring = false;  // 是否正在传输数据。
    public BluetoothGattCharacteristic ctrlChar; // 控制特征
    public BluetoothGattCharacteristic dataChar; // 数据特征
    public BluetoothGattDescriptor ctrlDescriptor; // 控制特征的通知描述符
    public BluetoothGatt gatt; // 用于管理设备连接和通信

    /*
        GATT 回调：处理连接状态、服务发现、MTU、描述符写入、特征写入与通知。
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Error code 1 means the link dropped while data was being sent.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // GATT 连接状态变化（如连接成功、断开等）时回调
            OtaLog.log("MxdDeviceOtaManager onConnectionStateChange() - status:"+status+" newState:"+newState);
            // Any state other than connected goes to the else branch and ends in reset(), which
            // closes the GATT and drops the loaded file, so a new session needs loadFile() again.
            super.onConnectionStateChange(gatt, status, newState);
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                connected = true;
                gatt.discoverServices(); // 开始查找服务
            } else {
                if(transferring && listener != null) {
                    listener.onError(1,
                            gatt.getDevice() != null ? gatt.getDevice().getName() : "",
                            gatt.getDevice() != null ? gatt.getDevice().getAddress() : ""); // 传输中断开连接
                }
                reset(); // 重置了 OtaManager 的状态
            }
        }

        // Error codes 2, 3 and 4 report a missing service, missing characteristic or missing
        // notification descriptor; each stops the setup before notifications are enabled.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // 服务发现事件
            super.onServicesDiscovered(gatt, status);
            // 从设备中获取 OTA 服务
            BluetoothGattService service =gatt.getService(GattUuids.serviceUuid);
            if(service == null) { // 未找到 OTA 服务
                OtaLog.log("MxdDeviceOtaManager init failed : service null");
                if(listener != null) {
                    listener.onError(2,
                            gatt.getDevice() != null ? gatt.getDevice().getName() : "",
                            gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                }
                return;
            }

            // 获取控制特征与数据特征
            ctrlChar =service.getCharacteristic(GattUuids.ctrlCharUuid);
            dataChar =service.getCharacteristic(GattUuids.dataCharUuid);

            if(ctrlChar == null || dataChar == null) { // 上面的特征 null
                OtaLog.log("MxdDeviceOtaManager init failed : char null");
                if(listener != null) {
                    listener.onError(3,
                            gatt.getDevice() != null ? gatt.getDevice().getName() : "",
                            gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                }
                return;
            }

            // 获取控制特征的通知描述符
            ctrlDescriptor=ctrlChar.getDescriptor(GattUuids.cccdUuid);
            if(ctrlDescriptor == null) {
                OtaLog.log("MxdDeviceOtaManager init failed : ctrlDescriptor null");
                if(listener != null) {
                    listener.onError(4,
                            gatt.getDevice() != null ? gatt.getDevice().getName() : "",
                            gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                }
                return;
            }
            // Notifications must be on before the device can send its version response, which is
            // what starts the upgrade.
            enableNotifications(); // 启用控制特征通知

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if(!connected) {
                OtaLog.log("MxdDeviceOtaManager onMtuChanged flagConnected ="+connected);
                return;
            }
            // A failed MTU change leaves packetSize unchanged.
            if(status == BluetoothGatt.GATT_SUCCESS) { // 更新MTU成功
                synchronized (OtaManager2.this) { // 数据包的大小可以大一些
                    packetSize = mtu - 3; // 减去 3 字节 ATT 头
                }
            } else {
                OtaLog.log("MxdDeviceOtaManager onMtuChanged status error "+status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // 仅处理控制特征通知描述符的写入结果
            if(descriptor.equals(ctrlDescriptor)) {
                if(status != BluetoothGatt.GATT_SUCCESS) {
                    OtaLog.log("MxdDeviceOtaManager onDescriptorWrite", "status:"+status);
                    return;
                }
                // 校验写入的通知使能值
                byte[] value=descriptor.getValue();
                // A mismatch is only logged; the setup goes on either way.
                if(!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
                    OtaLog.log("MxdDeviceOtaManager onDescriptorWrite value error");
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if(!connected) {
                OtaLog.log("MxdDeviceOtaManager onCharacteristicWrite flagConnected ="+connected);
                return;
            }
            // 控制特征首字节为命令类型：1 版本，2 大小，3 CRC
            byte[] bytes =characteristic.getValue();
            // The first byte of the value just written tells which step finished, so each
            // successful control write triggers the next step: version then size then data.
            if(bytes == null) {//无效
                OtaLog.log("MxdDeviceOtaManager onCharacteristicWrite get null");
                return;
            }

            // 控制特征写入完成
            if(characteristic.equals(ctrlChar)) {
                OtaLog.log("MxdDeviceOtaManager on write ctrl");
                if(status != BluetoothGatt.GATT_SUCCESS) { //出错
                    OtaLog.log("MxdDeviceOtaManager on gatt error");
                    return;
                } else if(1 == bytes[0]) {  //version
                    OtaLog.log("MxdDeviceOtaManager send version succeed");
                    cancelVersionTimer();
                    sendSize();

                } else if(2 == bytes[0]) { //size
                    // Size written: progress starts over and the first data packet is sent from
                    // offset 16.
                    OtaLog.log("MxdDeviceOtaManager send size succeed");
                    lastPercent = 0;
                    sendData(true); // 开始发送数据

                } else if(3 == bytes[0]) { // crc
                    OtaLog.log("MxdDeviceOtaManager crc sent");
                }

            } else if(characteristic.equals(dataChar)) { // 数据特征写入完成
                // A failed data write is logged and the chain stops, since only a successful write
                // sends the next packet.
                if(status != BluetoothGatt.GATT_SUCCESS) {
                    OtaLog.log("MxdDeviceOtaManager dataChar onCharacteristicWrite failed");
                } else { // 只处理写成功后的情况
                    bytesSent += bytes.length;
                    // fileData.length minus 16 is codeSize; with codeSize 50 and 20-byte packets,
                    // the first write gives 20 / 50 * 100 = 40 percent.
                    int percent = (int) ((float) bytesSent / (fileData.length - 16) * 100.0F);

                    // The listener is called only when the whole-number percent rises.
                    if(percent > lastPercent) {
                        lastPercent = percent;
                        if(listener != null) {
                            // 百分比变化时回调进度
                            listener.onProgress(percent,
                                    gatt.getDevice() != null ? gatt.getDevice().getName() : "",
                                    gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                        }
                    }
                    // 继续发送下一包数据，直到传输结束
                    sendData(false);
                }
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if(!connected) {
                OtaLog.log("MxdDeviceOtaManager onCharacteristicChanged flagConnected ="+connected);
                return;
            }
            // 只关注ctrlChar的状态变化
            if (!characteristic.equals(ctrlChar)) return;
            // Device responses are at least 3 bytes: 0x10, a command byte, then a result byte or
            // data.
            final byte[] bytes =characteristic.getValue();

            // 回调数据，至少三字节数据
            if(bytes == null || bytes.length < 3) {
                OtaLog.log("MxdDeviceOtaManager onCharacteristicChanged length wrong!");
                return;
            }
            // 0x10 marks a response frame; anything else is logged and ignored.
            if(0x10 != bytes[0]) {
                OtaLog.log("MxdDeviceOtaManager onCharacteristicChanged rsp error!");
                return;
            }

            // Version response: bytes 2 to 9 hold the 8-byte version, so 10 bytes are needed.
            if(0x01 == bytes[1]) { // 获取设备版本
                OtaLog.log("MxdDeviceOtaManager got version");

                // 获取版本不完整
                if(bytes.length < 2+8) {
                    OtaLog.log("MxdDeviceOtaManager got version len error");
                    return;
                }

                try {
                    // 用回调的数据构造 版本信息 对象数据
                    deviceVersion=new VersionInfo(Arrays.copyOfRange(bytes, 2, 10));
                    // A parse failure returns here and no upgrade target is chosen.
                    OtaLog.log("MxdDeviceOtaManager versionInfo toBytes is:0x"+ByteUtils.toHex(deviceVersion.toBytes()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return; // 解析失败则不继续
                }
                selectUpgrade(); // 获取到版本信息之后，设置当前升级的字段


            } else if(0x02 == bytes[1]) { //finish 传输
                // 0x55 in byte 2 means the device accepted the image; it is reported as success,
                // then the CRC command is written with the four CRC bytes from the file header.
                if(0x55 == bytes[2]) {
                    transferring = false;
                    OtaLog.log("MxdDeviceOtaManager trans finished succeed");
                    if(listener != null) {
                        listener.onSucceeded(gatt.getDevice() != null ? gatt.getDevice().getName() : "",
                                gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                    }
                    // The CRC write completes in onCharacteristicWrite with first byte 3, which
                    // only logs; the result arrives as a 0x03 response.
                    writeBytes(ctrlChar, ByteUtils.concat(new byte[] {0x03}, fileInfo.crc32)); // CRC 命令：0x03 + 文件头 CRC32
                } else { // 传输完成失败
                    if(listener != null) {
                        listener.onError(6,
                                gatt.getDevice() != null ? gatt.getDevice().getName() : "",
                                gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                    }
                    OtaLog.log("MxdDeviceOtaManager finish error "+bytes[2]);
                }

            } else if(0x03 == bytes[1]) { //crc 传输完成时，需要校验CRC
                // CRC response ends the session: pending timers are cancelled and crcDone is set
                // under the timer lock.
                cancelConnectTimer();
                cancelCtrlTimer();
                cancelCrcTimer();
                synchronized (timer) {
                    crcDone = true; // 标记 CRC 校验完成
                }

                // 0x55 means the CRC matched; any other value is reported as error 5.
                if(0x55 == bytes[2]) {
                    OtaLog.log("MxdDeviceOtaManager crc succeed");
                    if(listener != null) {
                        listener.onCrcSucceeded(gatt.getDevice() != null ? gatt.getDevice().getName() : "",
                                gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                    }
                } else {
                    OtaLog.log("MxdDeviceOtaManager crc error "+bytes[2]);
                    if(listener != null) {
                        listener.onError(5,
                                gatt.getDevice() != null ? gatt.getDevice().getName() : "",
                                gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                    }
                }
            }
        }
    };


    /**
     * These three timers are only cancelled in this class, from reset() and from the CRC response.
     */
    public Timer connectTimer = null; // 连接超时定时器
    public Timer ctrlTimer = null; // 控制超时定时器
    public Timer crcTimer = null; // 校验超时定时器
    /**
     * Set by startSendVersionTimer and cancelled once the version write completes.
     */
    public Timer versionTimer;  // 发送版本 超时
    public boolean crcDone; // 校验完成标志

    // 读取并校验 OTA 升级文件
    public boolean loadFile(String filePath) {
        // Expected layout: a 16-byte header (8 version bytes, 4 little-endian code size bytes, 4
        // CRC bytes) followed by exactly codeSize bytes of image; any mismatch reports error 7 and
        // returns false.
        FileInputStream inStream = null;
        try{
            if(filePath == null) { // 文件路径 null
                OtaLog.log("MxdDeviceOtaManager filePath null");
                if(listener != null) {
                    listener.onError(7, deviceName, deviceAddress); // 文件错误
                }
                return false;
            }

            File file=new File(filePath);
            // available() is taken as the file size, and one read() must fill the whole buffer; a
            // short read is treated as a bad file.
            inStream = new FileInputStream(file); //获得输入流
            //获取字节流的长度（也是文件大小）
            int length=inStream.available();
            /*错误的bin文件*/
            if(length < 16){
                OtaLog.log("MxdDeviceOtaManager not OTA file");
                if(listener!=null) {
                    listener.onError(7, deviceName, deviceAddress);//文件错误
                }
                inStream.close();
                return false;
            }

            // 创建与文件大小相同的缓冲区
            byte[]  buf=new byte[length];
            int readLen=inStream.read(buf);
            if(readLen != length){
                OtaLog.log("MxdDeviceOtaManager read file error");
                if(listener!=null) {
                    listener.onError(7, deviceName, deviceAddress);//文件错误
                }
                inStream.close();
                return false;
            }
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 前 16 字节为文件头
            byte[]  head=Arrays.copyOfRange(buf, 0, 16);
            // FileInfo parsing also checks the 16-byte length.
            try {
                fileInfo = new FileInfo(head);
            }catch (Exception e) {  //解析文件头失败
                e.printStackTrace();
                OtaLog.log("MxdDeviceOtaManager getVersion failed");
                if(listener!=null) {
                    listener.onError(7, deviceName, deviceAddress);//文件错误
                }
                return false;
            }

            OtaLog.log("MxdDeviceOtaManager file head is:0x"+ByteUtils.toHex(head));
            OtaLog.log("MxdDeviceOtaManager buf length:"+length+ " ota codeSize:"+fileInfo.codeSize);

            // For example a 66-byte file needs a header code size of 50; otherwise fileInfo is
            // cleared so no upgrade can start.
            if(16 + fileInfo.codeSize != length){
                OtaLog.log("MxdDeviceOtaManager not OTA file");
                // 错误的OTA文件
                if(listener!=null) {
                    listener.onError(7, deviceName, deviceAddress); // 文件错误
                }
                fileInfo = null;
                return false;
            }

            // The whole buffer is kept, header included; sendData skips the first 16 bytes.
            fileData = buf;

        } catch (Exception e) {
            OtaLog.log("MxdDeviceOtaManager readBinFile e=" + e);
            if(inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }

        return true;
    }

    public void setListener(DeviceInfoListener listener) { //添加监听器
        this.listener = listener;
    }


    /**
     * Does nothing if device or context is null; every later step is driven by gattCallback.
     */
    public void connect(BluetoothDevice device, Context context) {
        if (device == null || context == null) { //设备或者Context无效
            OtaLog.log("MxdDeviceOtaManager connect failed device is null");
            return;
        }
        // Name and address are stored for error reports made outside the GATT callbacks.
        deviceAddress = device.getAddress();
        deviceName = device.getName();

        // 连接结果通过 gattCallback 回调
        gatt = device.connectGatt(context, false, gattCallback);
    }


    /**
     * Puts the manager back to the state before connect: cancels all timers, closes and drops the
     * GATT, and clears the characteristics, file, versions and transfer counters.
     */
    public void reset() {  //重置OTA参数
        cancelVersionTimer();
        cancelConnectTimer();
        cancelCtrlTimer();
        cancelCrcTimer();
        connected = false;
        if(gatt != null) {
            OtaLog.log("MxdDeviceOtaManager close gatt");
            gatt.close();
            gatt = null;
        }
        dataChar = null;
        ctrlChar = null;
        ctrlDescriptor = null;
        fileInfo = null;
        targetVersion = null;
        deviceVersion = null;
        fileData = null;
        // packetSize is also written under this lock in onMtuChanged.
        synchronized (OtaManager2.this) {
            packetSize = 20;
        }
        offset = 0;
        bytesSent = 0;
        lastPercent = 0;
        transferring = false;
    }

    /**
     * Returns false when there is no GATT or the value cannot be set; true only means the write
     * was queued, and the outcome arrives in onCharacteristicWrite.
     */
    public final boolean writeBytes(BluetoothGattCharacteristic chara, byte[] arr) {
        if(gatt == null) return false;

        // 用 Characteristic 设置对应的 byte 数组
        if(!chara.setValue(arr)) return false;
        return gatt.writeCharacteristic(chara); // 结果在 onCharacteristicWrite 中回调
    }

    /**
     * Sends one packet per call, and each successful data write callback calls it again with first
     * set to false until offset reaches the end of the file.
     */
    public final boolean sendData(boolean first) {
        if(fileData == null) return false;
        if(dataChar == null) return false;
        if(gatt == null) return false;

        // The first call starts just after the 16-byte header and clears the byte count; later
        // calls return false once offset is at or past the end, which ends the chain.
        if(first) {
            offset = 16;
            bytesSent = 0;
        } else {
            if(offset < 16 || offset >= fileData.length) {
                return false;
            }
        }
        transferring = true;

        // The size is read once so that every branch of this call uses the same packet size.
        int size = packetSize;
        byte[] tmp;
        // More than one packet left: a full packet is sent and offset moves on. With 66 bytes and
        // packetSize 20, offsets go 16, 36, 56, and the last 10 bytes are sent by the final
        // branch.
        if(fileData.length - offset > size) {
            tmp = Arrays.copyOfRange(fileData, offset, offset + size);
            offset += size;
            dataChar.setValue(tmp);
            gatt.writeCharacteristic(dataChar);
        } else if(fileData.length - offset == size) {
            // Exactly one packet left: it is sent and offset is set to the file length, so the
            // next call returns false.
            tmp = Arrays.copyOfRange(fileData, offset, offset + size);
            offset = fileData.length;
            if(!writeBytes(dataChar, tmp)) {
                OtaLog.log("MxdDeviceOtaManager sendData false");
            }
        } else {
            OtaLog.log("MxdDeviceOtaManager last pack buf :"+size+" avi:"+(fileData.length - offset)+" index:"+offset+" file:"+fileData.length);
            // The copy runs from offset to the end of the file, so the last packet holds only the
            // bytes that remain.
            tmp = Arrays.copyOfRange(fileData, offset, offset+fileData.length - offset);
            OtaLog.log("MxdDeviceOtaManager last pack real len :"+tmp.length);
            offset = fileData.length;
            if(!writeBytes(dataChar, tmp)) {
                OtaLog.log("MxdDeviceOtaManager sendData false");
            }
        }
        // True means a packet was handed on, even if the queued write failed and was only logged.
        return true;
    }

    /**
     * Any earlier version timer is cancelled first; if no version write completes within 3000 ms,
     * error 9 is reported.
     */
    public final void startSendVersionTimer() {
        cancelVersionTimer();
        versionTimer = new Timer();
        versionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelVersionTimer();
                OtaLog.log("MxdDeviceOtaManager startSendVersionTimer sendVersion false");
                if(listener != null) {
                    listener.onError(9,
                            deviceName,
                            deviceAddress); // 发送版本超时
                }
            }
        }, 3000);
    }

    /**
     * 取消发送版本超时定时器
     */
    public final void cancelVersionTimer() {
        // Each cancel method stops its timer and clears the field, so calling it twice or when no
        // timer is running does nothing.
        if(versionTimer != null) {
            versionTimer.cancel();
            versionTimer = null;
        }
    }

    public final void cancelConnectTimer() {
        if(connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    public final void cancelCtrlTimer() {
        if(ctrlTimer != null) {
            ctrlTimer.cancel();
            ctrlTimer = null;
        }
    }

    public final void cancelCrcTimer() {
        if(crcTimer != null) {
            crcTimer.cancel();
            crcTimer = null;
        }
    }

    /**
     * Notifications need two steps: enabling them locally on the GATT, then writing the enable
     * value to the descriptor on the device; a failure in either is logged and the rest is
     * skipped.
     */
    public final void subscribe(BluetoothGattCharacteristic chara, BluetoothGattDescriptor des) {
        if(gatt == null) return;

        // 本地启用Characteristic的Notification
        if(!gatt.setCharacteristicNotification(chara, true)) {
            OtaLog.log("MxdDeviceOtaManager setCharacteristicNotification() return false");
            return;
        }

        // 启用通知 (未启用将不会收到命令返回)
        if(!des.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            OtaLog.log("MxdDeviceOtaManager descriptor.setValue() return false");
            return;
        }

        // 将描述符写入设备端
        if(!gatt.writeDescriptor(des)) {
            OtaLog.log("MxdDeviceOtaManager gatt.writeDescriptor() return false");
        }
    }

    /*
        启用控制特征通知，写入结果在 onDescriptorWrite 中回调
     */
    public final void enableNotifications() {
        // Runs only after service discovery has filled all three references.
        if(gatt == null || ctrlChar == null || ctrlDescriptor == null) return;

        subscribe(ctrlChar, ctrlDescriptor);
    }

    // OTA 文件头信息
    public class FileInfo extends VersionInfo {
        /**
         * Header layout: bytes 0 to 7 are the version fields parsed by VersionInfo, 8 to 11 the
         * code size, 12 to 15 a CRC.
         */
        public byte[] codeSizeRaw; // 代码大小的原始 4 字节
        public byte[] crc32; // ota 文件生成时 CRC32 的生成
        public long codeSize;  // 小端解析得到的代码大小

        public FileInfo(byte[] data) throws Exception {
            super(data);
            if(data.length < 16)
                throw new Exception("buf length is less than 16");
            // Raw bytes are kept as they are so the size command sends them unchanged.
            codeSizeRaw = Arrays.copyOfRange(data, 8, 12);
            crc32 = Arrays.copyOfRange(data, 12, 16);
            // Little-endian: bytes 0x32 0x00 0x00 0x00 give 50.
            codeSize = ((codeSizeRaw[0]&0xFF) + ((codeSizeRaw[1]&0xFF)<<8)
                    + ((codeSizeRaw[2]&0xFF)<<16) + ((codeSizeRaw[3]&0xFF)<<24)); // 小端
        }

        // 大小命令包：0x02 + 4 字节代码大小
        public final byte[] buildSizeRequest() {
            // The device confirms this write in onCharacteristicWrite with first byte 2, which
            // starts the data transfer.
            byte[] header = new byte[] {0x02};
            return ByteUtils.concat(header, codeSizeRaw);
        }

        @Override
        public String toString() {
            return "FileInfo{" +
                    "project=" + project +
                    ", boot=" + boot +
                    ", stack=" + stack +
                    ", app=" + app +
                    ", appStack=" + appStack +
                    ", appBoot=" + appBoot +
                    ", codeSizeRaw=" + Arrays.toString(codeSizeRaw) +
                    ", crc32=" + Arrays.toString(crc32) +
                    ", codeSize=" + codeSize +
                    '}';
        }
    }



    /**
     * Holds the 8-byte version layout used both in device responses and in file headers.
     */
    public class VersionInfo{
        public int project;  // 项目编号
        public int boot, stack, appBoot, appStack, app;

        // 解析 8 字节版本信息
        public VersionInfo(byte[] data) throws Exception {
            // Bytes 0-1 project and 4-5 app are little-endian 16-bit; bytes 2, 3, 6 and 7 are
            // boot, stack, appStack and appBoot; extra bytes are ignored.
            if(data.length < 8)
                throw new Exception("buf length is less than 8");
            // 小端
            project = (data[0]&0xFF) + ((data[1]&0xFF)<<8); // 无符号 转 int
            boot = data[2]&0xFF;
            stack = data[3]&0xFF;
            app = (data[4]&0xFF)+((data[5]&0xFF)<<8);
            appStack = data[6]&0xFF;
            appBoot = data[7]&0xFF;
            // When every part except project is 0xFF, the parts are set to 0; project keeps its
            // value.
            if(0xFF == boot && 0xFF == stack && 0xFF == appBoot && 0xFF == appStack && 0xFFFF == app) {
                // 全 0xFF 视为无版本，清零
                boot = 0;
                stack = 0;
                appBoot = 0;
                appStack = 0;
                app = 0;
            }
        }

        // 复制版本信息
        public VersionInfo copy() {
            try {
                // Copies by writing the fields to bytes and parsing them back; after the all-0xFF
                // case the fields are already 0, so the copy stays 0.
                return new VersionInfo(toBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        // 版本命令包：0x01 + 8 字节版本
        public byte[] toPacket() {
            // The device confirms this write in onCharacteristicWrite with first byte 1, which
            // moves on to the size command.
            byte[] pref = new byte [] {0x01};
            return ByteUtils.concat(pref, toBytes());
        }

        @Override
        public String toString() {
            return "VersionInfo{" +
                    "project=" + project +
                    ", boot=" + boot +
                    ", stack=" + stack +
                    ", app=" + app +
                    ", appStack=" + appStack +
                    ", appBoot=" + appBoot +
                    '}';
        }

        /**
         * 将project, boot, ....转换成byte数组, 共8(2+1*6)个Byte
         * @return 8 byte Array
         */
        public byte[] toBytes() {
            // Each value is cut to its low bytes, so a value above its width loses its high bits;
            // project 0x1234 gives 0x34 then 0x12.
            byte[] tmp = new byte [8];
            tmp[0] = (byte)project;
            tmp[1] = (byte)(project >> 8);
            tmp[2] = (byte)boot;
            tmp[3] = (byte)stack;
            tmp[4] = (byte)app;
            tmp[5] = (byte)(app >> 8);
            tmp[6] = (byte)appStack;
            tmp[7] = (byte)appBoot;
            return tmp;
        }
    }

    /**
     * 根据文件与设备版本选择升级目标
     */
    public final void selectUpgrade()
    {
        // Both the device version and a loaded file are required; the target starts as a copy of
        // the device version with the file's project.
        if(deviceVersion == null || fileInfo == null) return;
        targetVersion = deviceVersion.copy();
        if(targetVersion == null) {
            OtaLog.log("MxdDeviceOtaManager deviceVersion.copy() == null");
            return;
        }
        // Only one part is upgraded per file, chosen in order: boot if the file's boot is
        // non-zero, else stack, else app.
        targetVersion.project = fileInfo.project;
        // 依次检查 boot、stack、app 哪一部分需要升级
        if(fileInfo.boot != 0) {
            OtaLog.log("MxdDeviceOtaManager upgrade boot");
            targetVersion.boot = fileInfo.boot;
            // An equal version only logs and sends nothing; a higher or lower one both send, so
            // downgrades are allowed.
            if(fileInfo.boot == deviceVersion.boot) {
                OtaLog.log("MxdDeviceOtaManager fileInfo.boot == deviceVersionInfo.boot");
            }else if(fileInfo.boot > deviceVersion.boot) {
                sendVersionIfReady();
            } else if(fileInfo.boot < deviceVersion.boot) {
                sendVersionIfReady();
            }

        } else if(fileInfo.stack != 0) {
            // For stack the target is changed only when the versions differ.
            OtaLog.log("MxdDeviceOtaManager upgrade stack");
            if(fileInfo.stack > deviceVersion.stack) {
                targetVersion.stack = fileInfo.stack;
                sendVersionIfReady();
            } else if(fileInfo.stack < deviceVersion.stack) {
                targetVersion.stack = fileInfo.stack;
                sendVersionIfReady();
            } else {
                OtaLog.log("MxdDeviceOtaManager fileInfo.stack == deviceVersionInfo.stack");
            }

        } else if(fileInfo.app != 0) {

            OtaLog.log("MxdDeviceOtaManager upgrade app");
            // For app the target is always changed when the versions differ, but the version is
            // sent only if the file's appBoot and appStack match the device's current boot and
            // stack; for example appBoot 2 against device boot 3 sends nothing.
            if(fileInfo.app == deviceVersion.app) {
                OtaLog.log("MxdDeviceOtaManager fileInfo.app == deviceVersionInfo.app");

            } else {
                targetVersion.app = fileInfo.app;
                if(fileInfo.appBoot != deviceVersion.boot
                        || fileInfo.appStack != deviceVersion.stack ) {// 应用所需的 boot 或 stack 与设备不一致，不发送版本
                    OtaLog.log("MxdDeviceOtaManager fileInfo.appBoot != deviceVersionInfo.boot || fileInfo.appStack != deviceVersionInfo.stack");

                } else if(fileInfo.app > deviceVersion.app) {
                    sendVersionIfReady();
                }else if(fileInfo.app < deviceVersion.app) {
                    sendVersionIfReady();
                }
            }
        }
    }

    /**
     * 发送size命令
     */
    public final void sendSize()
    {
        // Needs fileInfo and ctrlChar from a loaded file and a discovered service.
        OtaLog.log("MxdDeviceOtaManager send size");
        if(!writeBytes(ctrlChar, fileInfo.buildSizeRequest())) {
            OtaLog.log("MxdDeviceOtaManager sendSize false");
        }
    }

    /**
     * The timeout starts before the write so that a write that fails to queue is also reported as
     * error 9 after 3 seconds.
     */
    public final void sendVersion() {
        OtaLog.log("MxdDeviceOtaManager send version");
        startSendVersionTimer();
        if(!writeBytes(ctrlChar, targetVersion.toPacket())) {
            OtaLog.log("MxdDeviceOtaManager sendVersion false");
        }
    }

    /**
     * Skips the send when the control characteristic or target version is missing.
     */
    public final void sendVersionIfReady() {
        if(ctrlChar != null
                && targetVersion != null) {
            sendVersion();
        }
    }
}
