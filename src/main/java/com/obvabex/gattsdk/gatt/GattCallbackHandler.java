/*
 * Drives one BLE connection through a fixed setup sequence and routes the data it receives. A
 * connect event queues service discovery on a ReadRunnable worker, which the constructor starts on
 * its own thread. A successful discovery picks the first serviceUuids row whose notify and write
 * characteristics both exist, and switches notification on by queuing a descriptor write. A
 * successful descriptor write queues an MTU request and then battery and version reads, whose
 * results go to the OnDeviceEventListener. Completed operations are reported to the worker through
 * its TaskCallback methods, notifications are queued to it as ReadObvabexData, and deviceStatus
 * makes several callbacks drop events in states they do not accept.
 */
package com.obvabex.gattsdk.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.obvabex.gattsdk.gatt.task.DiscoverServicesTask;
import com.obvabex.gattsdk.gatt.task.ReadCharacteristicTask;
import com.obvabex.gattsdk.gatt.task.RequestMtuTask;
import com.obvabex.gattsdk.gatt.task.WriteDescriptorTask;
import com.obvabex.gattsdk.gatt.task.callback.TaskCallback;
import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnWriteListener;
import com.obvabex.gattsdk.gatt.runnable.ReadRunnable;
import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.manager.KwManager;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.UUID;

public final class GattCallbackHandler extends BluetoothGattCallback implements BaseKwDevice.DeviceListener {
    public final String tag = "KwBluetoothGattCallback ";
    /**
     * Called on every characteristic write completion, whatever its status, and also handed to the
     * worker by setCharacteristicWriteListener.
     */
    public OnWriteListener characteristicWriteListener;
    /**
     * Each row is service, notify characteristic, write characteristic, tried top to bottom. The
     * characteristic entries are compared as strings against UUID.toString(), which is lowercase,
     * so they must stay lowercase to match.
     */
    public final String[][] serviceUuids = new String[][]{
            {"00001920-0000-1000-8000-00805f9b34fb","00002b00-0000-1000-8000-00805f9b34fb","00002b01-0000-1000-8000-00805f9b34fb"},
            {"00001900-0000-1000-8000-00805f9b34fb","00002b02-0000-1000-8000-00805f9b34fb","00002b03-0000-1000-8000-00805f9b34fb"},
            {"00001911-0000-1000-8000-00805f9b34fb","00002b18-0000-1000-8000-00805f9b34fb","00002b19-0000-1000-8000-00805f9b34fb"},
            { "00010203-0405-0607-0809-0a0b0c0d1911" ,"00010203-0405-0607-0809-0a0b0c0d2b18","00002b03-0000-1000-8000-00805f9b34fb"}
    };
    public final String batteryServiceUuid = "0000180F-0000-1000-8000-00805f9b34fb";
    public final String batteryLevelUuid = "00002A19-0000-1000-8000-00805f9b34fb";

    public final String deviceInfoServiceUuid = "0000180A-0000-1000-8000-00805f9b34fb";
    public final String softwareVersionUuid = "00002A28-0000-1000-8000-00805f9b34fb";
    public final String firmwareVersionUuid = "00002A26-0000-1000-8000-00805f9b34fb";
    public final String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";


    /**
     * Each row is service, characteristic, and the rows are queued for reading in this order after
     * notification is enabled. Two rows share the device information service.
     */
    public  final String[][] infoServices = new String[][]{
            {batteryServiceUuid, batteryLevelUuid},
            {deviceInfoServiceUuid, softwareVersionUuid},
            {deviceInfoServiceUuid, firmwareVersionUuid}
    };

    public OnDeviceEventListener eventListener;
    /**
     * Write characteristic found by the most recent selectCharacteristic call. It is null when
     * that row's service lacked it.
     */
    public BluetoothGattCharacteristic outCharacteristic = null;
    public Thread thread = null;
    public TaskCallback operationListener = null;
    /**
     * Last code passed to onStatusChanged, 0 until the first call. It is read by the connection,
     * discovery and descriptor callbacks to decide whether to ignore an event.
     */
    public int deviceStatus = 0;
    public GattCallbackListener callback = null;
    /**
     * Same object as operationListener. Tasks are queued to it and completion reports go to it, so
     * both reach one queue.
     */
    public ReadRunnable taskRunner;

    /**
     * The worker thread is started here, before any callback can queue a task for it.
     */
    public GattCallbackHandler() {
        super();
        taskRunner = new ReadRunnable();
        thread = new Thread(taskRunner);
        operationListener = taskRunner;
        thread.start();
    }

    /**
     * Stops the worker thread. The handler cannot be reused afterward because taskRunner stays
     * null and every later queue call is skipped. A callback already running on another thread
     * keeps the fields it read on entry, so it never sees them turn null half-way.
     */
    public final void release() {
        if (characteristicWriteListener != null) {
            characteristicWriteListener = null;
        }
        if (callback != null) {
            callback = null;
        }
        if (taskRunner != null) {
            taskRunner.stop();
            taskRunner = null;
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        final ReadRunnable taskRunner = this.taskRunner;
        byte[] data = characteristic.getValue();
        // Empty values are dropped. A 20-byte value is dropped only if every byte is zero, and
        // values of any other length are never scanned. Example: 20 bytes that are zero except
        // index 19 are kept.
        boolean isAllZero = data.length == 0;

        if (data.length == 20) {
            isAllZero = true;
            for (int i = 0; i < data.length; i++) {
                if (data[i] != 0) {
                    isAllZero = false;
                    break;
                }
            }
        }
        if (isAllZero) {
            return;
        }
        final ReadObvabexData r = new ReadObvabexData(data, gatt.getDevice().getAddress(), gatt.getDevice().getName());
        // 20-byte frames are queued only when KwManager.parseData accepts them and returns true.
        // Values of any other non-empty length are queued without parsing.
        if (data.length == 20) {
            final boolean ret = KwManager.parseData(r, data);
            if (ret) {
                if (taskRunner != null) {
                    taskRunner.addData(r);
                }
            }
        } else {
            if (taskRunner != null) {
                taskRunner.addData(r);
            }
        }
    }

    @Override
    public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (gatt != null && gatt.getDevice() != null) {
            LogUtils.v(tag + "onCharacteristicRead name=" + gatt.getDevice().getName() + " macAddress=" + gatt.getDevice().getAddress());
        }
        // A failed read notifies neither operationListener nor eventListener.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (operationListener != null) {
                operationListener.onReadCharacteristic();
            }
            // The constants are parsed with UUID.fromString before comparing, so their uppercase
            // hex still matches.
            if (UUID.fromString(batteryLevelUuid).equals(characteristic.getUuid())) {
                // The first byte is read unsigned, giving 0 to 255. A byte 0x64 yields 100.
                int precent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                LogUtils.v(tag + "precent:" + precent);
                if (eventListener != null) {
                    eventListener.onBatteryFromUUID(precent, gatt.getDevice().getName(), gatt.getDevice().getAddress());
                }
            }else if (UUID.fromString(softwareVersionUuid).equals(characteristic.getUuid())) {
                // The whole value from offset 0 is decoded as a string.
                String version = characteristic.getStringValue(0);
                LogUtils.v(tag + "version=" + version);
                if (eventListener != null) {
                    eventListener.onDeviceVersionFromUUID(version, gatt.getDevice().getName(), gatt.getDevice().getAddress());
                }
            }else if (UUID.fromString(firmwareVersionUuid).equals(characteristic.getUuid())) {
                String firmwareVersion = characteristic.getStringValue(0);
                LogUtils.v(tag + "firmwareVersion=" + firmwareVersion);
                if (eventListener != null) {
                    eventListener.onDeviceFirmwareVersionFromUUID(firmwareVersion, gatt.getDevice().getName(), gatt.getDevice().getAddress());
                }
            }

        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        final OnWriteListener characteristicWriteListener = this.characteristicWriteListener;
        LogUtils.v(tag + "onCharacteristicWrite status=" + status);
        if (gatt != null && gatt.getDevice() != null) {
            LogUtils.v(tag + "onCharacteristicWrite name=" + gatt.getDevice().getName() + " macAddress=" + gatt.getDevice().getAddress());
        }
        // The status is only logged. The listener is told the write finished even when it failed.
        if (characteristicWriteListener != null) {
            characteristicWriteListener.onWriteReady();
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtils.v(tag + "onConnectionStateChange status=" + status + " newState=" + newState);
        final GattCallbackListener callback = this.callback;
        final ReadRunnable taskRunner = this.taskRunner;
        if (gatt != null && gatt.getDevice() != null) {
            LogUtils.v(tag + "onConnectionStateChange macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());
        }
        // While setup is under way or the link is marked down or failed, every state change is
        // ignored, disconnects included. Example: with deviceStatus at GATT_DISCOVERING_SERVICES,
        // a repeated STATE_CONNECTED queues no second discovery.
        if (deviceStatus == BaseKwDevice.GATT_CONNECT_EXCEPTION || deviceStatus == BaseKwDevice.GATT_DISCONNECTED || deviceStatus == BaseKwDevice.GATT_DISCOVERING_SERVICES || deviceStatus == BaseKwDevice.GATT_DISCOVERED_SERVICES || deviceStatus == BaseKwDevice.GATT_ENABLING_NOTIFY) {
            LogUtils.v(tag + "onConnectionStateChange deviceStatus=" + deviceStatus);
            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // onConnecting is called before discovery is queued and onConnected after it, and
                // listeners see them in that order.
                if (callback != null) {
                    callback.onConnecting();
                }
                if (taskRunner != null) {
                    DiscoverServicesTask task = new DiscoverServicesTask(gatt);
                    taskRunner.addTask(task);
                }
                if (callback != null) {
                    callback.onConnected();
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (callback != null) {
                    callback.onDisconnected();
                }
            }
        } else {
            if (callback != null) {
                callback.onDisconnected();
            }
        }
    }

    @Override
    public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        final GattCallbackListener callback = this.callback;
        final ReadRunnable taskRunner = this.taskRunner;
        LogUtils.v(tag + "onDescriptorWrite status=" + status);
        if (gatt != null && gatt.getDevice() != null) {
            LogUtils.v(tag + "onDescriptorWrite macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());
        }
        // Only the failed and disconnected states are filtered here, so a descriptor write result
        // during GATT_ENABLING_NOTIFY is still handled.
        if (deviceStatus == BaseKwDevice.GATT_CONNECT_EXCEPTION || deviceStatus == BaseKwDevice.GATT_DISCONNECTED) {
            LogUtils.v(tag + "onDescriptorWrite deviceStatus=" + deviceStatus);
            return;
        }
        // On a failed write nothing is reported to the worker, and no MTU request or info reads
        // are queued.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            //write success
            if (operationListener != null) {
                operationListener.onWriteDescriptor();
            }
            // The MTU request is queued ahead of the info reads below
            if (taskRunner != null) {
                taskRunner.addTask(new RequestMtuTask(gatt));
            }
            // This runs once per successful descriptor write; only the notify characteristic's
            // config descriptor is written, so the callback and the info reads below run once.
            if (callback != null) {
                callback.onDescriptorsWritten(gatt);
            }

            // A missing service or characteristic is logged and skipped, not fatal. Example: a
            // device without the battery service still gets both version reads queued.
            for (String[] info: infoServices) {
                // Rows holding a null UUID are skipped.
                if( info[0] == null || (info.equals("") && info[0]!=null)){
                    continue;
                }
                //Get a list of service
                BluetoothGattService infoService = gatt.getService(UUID.fromString(info[0]));
                if(infoService==null){
                    LogUtils.v(tag + "not find infoService:" + info[0]);
                }else {
                    //Find BLE device information characteristics
                    if( info[1] == null || (info.equals("") && info[1]!=null)){
                        continue;
                    }
                    BluetoothGattCharacteristic info_characteristic = infoService.getCharacteristic(UUID.fromString(info[1]));
                    if(info_characteristic==null){
                        LogUtils.v(tag + "not find info_characteristic:" + info[1]);
                    }else {
                        ReadCharacteristicTask task = new ReadCharacteristicTask(gatt, info_characteristic);
                        if(taskRunner!=null){
                            taskRunner.addTask(task);
                        }
                    }
                }
            }

        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        LogUtils.v(tag + " " + "onMtuChanged Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
        // Below LOLLIPOP the event is dropped entirely, super included. A failed MTU change never
        // calls onRequestMtu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtils.v(tag + "onMtuChanged mtu=" + mtu + " status=" + status + " mtu=" + mtu);
            if (gatt != null && gatt.getDevice() != null) {
                LogUtils.v(tag + "onMtuChanged macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (operationListener != null) {
                    operationListener.onRequestMtu();
                }
            }
        }
    }


    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        final GattCallbackListener callback = this.callback;
        LogUtils.v(tag + "onServicesDiscovered status=" + status);
        if (gatt != null && gatt.getDevice() != null) {
            LogUtils.v(tag + "onServicesDiscovered macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());
        }
        // Unlike the connection handler, GATT_DISCOVERING_SERVICES passes here, so a discovery
        // result is handled while discovery is in progress. A result that arrives after discovery
        // is marked done, or while notify is being enabled, is dropped.
        if (deviceStatus == BaseKwDevice.GATT_CONNECT_EXCEPTION || deviceStatus == BaseKwDevice.GATT_DISCONNECTED || deviceStatus == BaseKwDevice.GATT_DISCOVERED_SERVICES || deviceStatus == BaseKwDevice.GATT_ENABLING_NOTIFY) {
            LogUtils.v(tag + "onServicesDiscovered deviceStatus=" + deviceStatus);
            return;
        }
        // A failed discovery reports nothing to the worker and selects no characteristic.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (operationListener != null) {
                operationListener.onDiscoverServices();
            }

            if (callback != null) {
                callback.onServicesDiscovering();
            }
            //Get a list of service
            for (String[] serviceUuidList : serviceUuids) {
                if (selectCharacteristic(serviceUuidList[0], serviceUuidList[1], serviceUuidList[2], gatt)) {
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when the row's write characteristic is found and
     * setCharacteristicNotification on its notify characteristic returned true. onServicesReady
     * and onCharacteristicSelected fire as each match is met while walking the service's
     * characteristic list.
     */
    private boolean selectCharacteristic(String serviceUuid, String inUuid, String outUuid, BluetoothGatt gatt) {
        final GattCallbackListener callback = this.callback;
        boolean notification = false;
        // Each row starts without a write characteristic, so one found in an earlier row or
        // discovery never counts for this one.
        outCharacteristic = null;
        BluetoothGattService mBluetoothGattService = gatt.getService(UUID.fromString(serviceUuid));
        if (mBluetoothGattService == null) {
            LogUtils.v(tag + "selectGattCharacteristic not this BluetoothGattService Suuid=" + serviceUuid);
            return false;
        }
        LogUtils.v(tag + "selectGattCharacteristic find Suuid=" + serviceUuid);
        // A null entry ends the whole row with false, even if later entries would match.
        for (BluetoothGattCharacteristic chara : mBluetoothGattService.getCharacteristics()) {
            if (chara == null) {
                LogUtils.v(tag + "selectGattCharacteristic not this characteristic");
                return false;
            }

            if (chara.getUuid().toString().equals(inUuid)) {
                LogUtils.v(tag + "selectGattCharacteristic " + " find in_Characteristic characteristic.getProperties()=" + chara.getProperties());
                // A notify-row characteristic lacking PROPERTY_NOTIFY is passed over. No
                // onServicesReady is sent, notification stays false and the row fails.
                if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    //BluetoothGattCharacteristic.PROPERTY_NOTIFY=Characteristic support notify operation
                    if (callback != null) {
                        callback.onServicesReady();
                    }
                    notification = enableNotification(chara, gatt);
                }
            }
            if (chara.getUuid().toString().equals(outUuid)) {
                LogUtils.v(tag + "selectGattCharacteristic " + " find out_Characteristic");
                outCharacteristic = chara;
                if (callback != null) {
                    callback.onCharacteristicSelected(gatt, outCharacteristic);
                }
            }
        }
        if (outCharacteristic == null) {
            LogUtils.v(tag + "selectGattCharacteristic not find out_Characteristic");
        }
        // Without a write characteristic the row fails even if a descriptor write was already
        // queued for it, and the caller moves on to the next row.
        if (outCharacteristic != null) {
            return notification;
        } else {
            return false;
        }
    }

    /**
     * Open the notification function for the specified characteristic
     */
    private boolean enableNotification(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        // With no config descriptor, notification is never enabled and false is returned.
        // Otherwise the result is that of the setCharacteristicNotification call.
        final ReadRunnable taskRunner = this.taskRunner;
        boolean notification = false;
        //Define each Characteristic descriptions
        for (BluetoothGattDescriptor desc : characteristic.getDescriptors()) {
            // Only the client characteristic configuration descriptor switches notifications on
            if (!UUID.fromString(clientConfigUuid).equals(desc.getUuid())) {
                continue;
            }
            notification = gatt.setCharacteristicNotification(characteristic, true);
            LogUtils.v(tag + "setCharacteristicNotification notification=" + notification);

            // The enable value is set before queuing, so the queued task writes it. Each matching
            // config descriptor gets its own task.
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (taskRunner != null) {
                WriteDescriptorTask task = new WriteDescriptorTask(gatt, desc);
                taskRunner.addTask(task);
            }
        }
        return notification;
    }

    /**
     * The same listener is given to the worker, so queued notification data and the battery and
     * version reads here report to one listener.
     */
    public final void setEventListener(OnDeviceEventListener eventListener) {
        final ReadRunnable taskRunner = this.taskRunner;
        this.eventListener = eventListener;
        if(taskRunner!=null){
            taskRunner.setDeviceListener(eventListener);
        }
    }

    public final void setCharacteristicWriteListener(OnWriteListener listener) {
        final ReadRunnable taskRunner = this.taskRunner;
        this.characteristicWriteListener = listener;
        if(taskRunner!=null){
            taskRunner.setWriteListener(listener);
        }
    }

    /**
     * Stored only, not passed to the worker.
     */
    public final void setCallback(GattCallbackListener l) {
        callback = l;
    }

    @Override
    public final void onStatusChanged(int statusCode, KwDevice kwDevice) {
        // Plain store. The value takes effect on the next connection, discovery or descriptor
        // callback.
        this.deviceStatus = statusCode;
    }

    /**
     * On connect the order is onConnecting then onConnected. Discovery sends
     * onServicesDiscovering, then onServicesReady and onCharacteristicSelected per match.
     * onDescriptorsWritten follows a successful descriptor write.
     */
    public interface GattCallbackListener {
        void onConnected();

        void onDisconnected();

        void onServicesDiscovering();

        void onDescriptorsWritten(BluetoothGatt gatt);

        void onServicesReady();

        void onCharacteristicSelected(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onConnecting();
    }
}
