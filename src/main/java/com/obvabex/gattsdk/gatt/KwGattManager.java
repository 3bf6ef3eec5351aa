/*
 * Tracks Bluetooth input devices and opens a GATT session to each one that connects at the system
 * level, then forwards session status and device data to app-supplied listeners. The constructor
 * registers a broadcast receiver for adapter and input-profile connection changes, then looks for
 * devices that are already connected. On Android P and later it does this by reflective calls on
 * the adapter and its bonded devices. On older releases it binds a remote HID service and asks
 * that service to vet each bonded device. A new device waits in tempDevices while its GATT
 * connects, moves to connectedDevices on GATT_CONNECTED, and is closed and dropped from whichever
 * list holds it when it disconnects. Call destroy when the manager is no longer needed: it
 * unregisters the receiver, closes sessions and unbinds the service.
 */
package com.obvabex.gattsdk.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.config.FunctionConfig;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.utils.LogUtils;
import remote.service.RemoteService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public final class KwGattManager implements
        KwBluetoothBroadcastReceiver.ConnectionStateListener,
        BaseKwDevice.DeviceListener,
        OnDeviceEventListener {
    public final String logTag = "KwGattManager ";
    /**
     * Lets destroy unregister the receiver only if the constructor registered it, and only once.
     */
    public boolean receiverRegistered = false;
    /**
     * Filled by initConnect; scanBondedDevices fetches it again if it is still null.
     */
    public BluetoothAdapter bluetoothAdapter;
    public Context context;

    public LinkedList<KwDevice> connectedDevices = new LinkedList<KwDevice>(); //已连接上的设备列表
    /**
     * Devices whose GATT connect was requested but which have not yet reported GATT_CONNECTED;
     * connectDevice checks only this list for duplicate addresses.
     */
    public LinkedList<KwDevice> tempDevices = new LinkedList<KwDevice>(); //暂存设备列表

    public KwBluetoothBroadcastReceiver receiver;
    public FunctionConfig deviceFilter;

    /**
     * Told of every GATT status change after the two lists have been updated; null means nobody is
     * told.
     */
    public BaseKwDevice.DeviceListener deviceStatusListener;
    public OnDeviceEventListener eventListener;

    /**
     * Set in onServiceConnected and cleared only by destroy after unbinding.
     */
    public boolean serviceBound = false;
    /**
     * Only bound on releases before P; canConnectDevice needs it to approve a bonded device.
     */
    public RemoteService remoteService = null;

    public KwGattManager(Context context) {
        this.context = context;
        // The filter is loaded before the receiver is built, because the receiver is given the
        // same filter instance.
        deviceFilter = new FunctionConfig();
        deviceFilter.loadConfig();
        // A new instance starts with receiverRegistered false, so this branch always runs here,
        // and before initConnect. Connection broadcasts that arrive during the startup scan
        // therefore still reach onConnectionStateChanged.
        if (!this.receiverRegistered) {
            this.receiver = new KwBluetoothBroadcastReceiver(this.deviceFilter);
            this.receiver.setListener(this);
            IntentFilter localIntentFilter = new IntentFilter();
            // The Bluetooth adapter state-change and HID input-profile connection-state actions.
            localIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            localIntentFilter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
            this.context.registerReceiver(this.receiver, localIntentFilter);
            this.receiverRegistered = true;
        }
        initConnect();
    }

    private void initConnect() {
        LogUtils.v("KwGattManager initConnect()");
        // The adapter guard means the lookup and the startup scan happen at most once per
        // instance.
        if (this.context != null && this.bluetoothAdapter == null) {
            this.bluetoothAdapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            LogUtils.v("KwGattManager initConnect SDK_INT=" + Build.VERSION.SDK_INT);
            // P and later scan directly. Earlier releases bind the service first, and their bonded
            // devices are scanned from onServiceConnected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                scanConnectedDevices();
            }else{
                if (this.remoteService == null) {
                    LogUtils.v("######init com.android.bluetooth.hid");
                    Intent intent = new Intent("android.bluetooth.IBluetoothInputDevice");
                    // If resolution fails, setComponent gets null and the intent is targeted only
                    // by its action and the package set below.
                    intent.setComponent(resolveServiceComponent(this.context.getPackageManager(), intent));
                    intent.setPackage("com.android.bluetooth.hid");
                    // With flags 0, bindService does not start the service itself, so
                    // onServiceConnected arrives only once that service is running.
                    this.context.bindService(intent, this.serviceConnection, 0);
                }
            }
        }
    }

    /**
     * Calls the adapter's hidden getConnectionState by reflection and walks the bonded devices
     * only when it reports STATE_CONNECTED. Each device must pass the name filter and report
     * isConnected through reflection before connectDevice is called. With name limiting off, every
     * connected bonded device passes. Any exception, such as a missing hidden method, ends the
     * whole scan after printing a stack trace. In that case devices are picked up only by later
     * broadcasts.
     */
    private void scanConnectedDevices() {
        try {
            Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            getConnectionState.setAccessible(true);
            int state = (Integer) getConnectionState.invoke(bluetoothAdapter);
            LogUtils.v(logTag+"scanConnectedDeviceByMethod getConnectionState state="+state);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                LogUtils.v(logTag+"scanConnectedDeviceByMethod getConnectionState getBondedDevices size:"+bondedDevices.size());
                for (BluetoothDevice device : bondedDevices) {
                    if(deviceFilter.isAllowedDeviceName(device.getName()) || !deviceFilter.isLimitName()) {
                        Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
                        getConnectionState.setAccessible(true);
                        boolean connected = (Boolean) isConnectedMethod.invoke(device);
                        LogUtils.v(logTag+"scanConnectedDeviceByMethod getConnectionState connected:"+device.getName()+" isConnected="+connected);
                        if (connected) {
                            connectDevice(device);
                        }
                    }else{
                        LogUtils.v(logTag+"scanConnectedDeviceByMethod is not keDevices name="+device.getName());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The duplicate check is by address against tempDevices only. The manager registers as both
     * status and event listener before connect starts, so the device's first callbacks already
     * reach it. A null device or null context creates nothing.
     */
    private void connectDevice(BluetoothDevice device){
        if (device != null) {
            if (this.findTempDeviceByAddress(device.getAddress()) == null) {
                KwDevice kwDevice = new KwDevice(device.getName(), device.getAddress());
                if (this.context != null) {
                    kwDevice.addListener(this);
                    kwDevice.setEventListener(this);
                    kwDevice.connect(this.context, device);
                    this.tempDevices.add(kwDevice);
                } else {
                    LogUtils.v(this.logTag + "requestGattConnect context is null");
                }
            } else {
                LogUtils.v(this.logTag + "requestGattConnect device gatt has started connected");
            }
        } else {
            LogUtils.v(this.logTag + "requestGattConnect device is null");
        }
    }

    @Override
    public void onConnectionStateChanged(int state, BluetoothDevice device) {
        LogUtils.v("KwGattManager onRemoteDeviceConnectStatus status=" + state + " macAddress=" + device.getAddress()+" name="+device.getName());
        if (device == null) {
            LogUtils.v("KwGattManager onRemoteDeviceConnectStatus device is null");
            return;
        }
        // STATE_CONNECTING and STATE_DISCONNECTING are ignored. Only a completed connect or
        // disconnect changes the lists.
        switch (state) {
            case BluetoothProfile.STATE_CONNECTING:
                break;
            case BluetoothProfile.STATE_CONNECTED:
                connectDevice(device);
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                // The pending entry is dropped and closed first, so a later STATE_CONNECTED for the
                // same address is not rejected as already started.
                KwDevice tempDevice = findTempDeviceByAddress(device.getAddress());
                if ((tempDevice != null) && this.tempDevices.contains(tempDevice)) {
                    this.tempDevices.remove(tempDevice);
                    tempDevice.removeListener(this);
                    tempDevice.closeGatt();
                }
                // The status listener is told before the entry is removed and closed, so it still
                // receives a live KwDevice with its address.
                KwDevice myKwDevice = findConnectedDeviceByAddress(device.getAddress());
                if (myKwDevice != null) {
                    if (this.deviceStatusListener != null) {
                        this.deviceStatusListener.onStatusChanged(BluetoothProfile.STATE_DISCONNECTED, myKwDevice);
                    }
                    if (this.connectedDevices.contains(myKwDevice)) {
                        this.connectedDevices.remove(myKwDevice);
                        myKwDevice.removeListener(this);
                        myKwDevice.closeGatt();
                    }
                }
                break;
        }
    }

    @Override
    public void onStatusChanged(int status, KwDevice myDevice) {
        if (myDevice == null) {
            LogUtils.v("KwGattManager onDeviceGattConnectStatus device is null");
            return;
        }
        if (status == BaseKwDevice.GATT_CONNECTED) {
            if (!this.connectedDevices.contains(myDevice)) {
                this.connectedDevices.add(myDevice);
            }
            if (this.tempDevices.contains(myDevice)) {
                this.tempDevices.remove(myDevice);
            }
        } else if (status == BaseKwDevice.GATT_DISCONNECTED) {
            if (this.tempDevices.contains(myDevice)) {
                this.tempDevices.remove(myDevice);
                myDevice.removeListener(this);
                myDevice.closeGatt();
            }
            if (this.connectedDevices.contains(myDevice)) {
                if (this.deviceStatusListener != null) {
                    this.deviceStatusListener.onStatusChanged(status, myDevice);
                }
                if (this.connectedDevices.contains(myDevice)) {
                    this.connectedDevices.remove(myDevice);
                    myDevice.removeListener(this);
                    myDevice.closeGatt();
                }
                // Returning here keeps the listener from hearing this disconnection a second time
                // below.
                return;
            }
        } else if (status == BaseKwDevice.GATT_CONNECT_EXCEPTION && this.tempDevices.contains(myDevice)) {
            this.tempDevices.remove(myDevice);
        }

        if (this.deviceStatusListener != null) {
            this.deviceStatusListener.onStatusChanged(status, myDevice);
        }
    }

    /**
     * Linear search with a case-insensitive address match, so "aa:bb" finds an entry stored as
     * "AA:BB". A null or empty address, or no match, gives null, and null entries are skipped.
     */
    private KwDevice findConnectedDeviceByAddress(String macAddress) {
        KwDevice myKwDevice;
        if (macAddress == null || macAddress.equalsIgnoreCase("")) {
            LogUtils.v(this.logTag + "getKwDeviceByMacaddress is null");
        } else if (this.connectedDevices != null) {
            Iterator<KwDevice> myDeviceList = this.connectedDevices.iterator();
            while (myDeviceList.hasNext()) {
                myKwDevice = myDeviceList.next();
                if (myKwDevice == null) {
                    LogUtils.v(this.logTag + "getKwDeviceByMacAddress myKwDevice is null");
                } else if (myKwDevice.getMacAddress().equalsIgnoreCase(macAddress)) {
                    return myKwDevice;
                }
            }
        }
        return null;
    }

    /**
     * Same matching rules as findConnectedDeviceByAddress, applied to tempDevices. connectDevice
     * relies on it to refuse a second connect for an address.
     */
    private KwDevice findTempDeviceByAddress(String macAddress) {
        KwDevice myKwDevice;
        if (macAddress == null || macAddress.equalsIgnoreCase("")) {
            LogUtils.v(this.logTag + "getTempKwDeviceByMacaddress is null");
        } else if (this.tempDevices != null) {
            Iterator<KwDevice> myDeviceList = this.tempDevices.iterator();
            while (myDeviceList.hasNext()) {
                myKwDevice = myDeviceList.next();
                if (myKwDevice == null) {
                    LogUtils.v(this.logTag + "getTempKwDeviceByMacaddress myKwDevice is null");
                } else if (myKwDevice.getMacAddress().equalsIgnoreCase(macAddress)) {
                    return myKwDevice;
                }
            }
        }
        return null;
    }

    private boolean canConnectDevice(BluetoothDevice device) {
        if(device == null){
            return false;
        }
        // If the service is not bound yet, this waits 50 ms once on the calling thread and then
        // checks again. There is no retry loop.
        if (this.remoteService == null) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(this.remoteService != null) {
            try {
                int auth = this.remoteService.checkDevice(device);//检测设备
                // Only a checkDevice result of 2 approves the device. Any other value, a
                // RemoteException or a missing service yields false.
                if (auth == 2) {
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            LogUtils.i("mService == null");
        }
        return false;
    }

    /**
     * Calls Intent's hidden resolveSystemService(PackageManager, int) with flags 0 through
     * reflection. Any reflection failure, including an exception thrown inside that method
     * (wrapped as InvocationTargetException), is printed and returns null.
     */
    public static ComponentName resolveServiceComponent(PackageManager pm, Intent intent) {
        try {
            Method method = Intent.class.getMethod("resolveSystemService", PackageManager.class, Integer.TYPE);
            return (ComponentName) method.invoke(intent, pm, 0);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies the same name filter as scanConnectedDevices, but the remote service vets each
     * device instead of isConnected. When the adapter is null, this call only fetches the adapter
     * and connects nothing.
     */
    private void scanBondedDevices() {
        if (this.bluetoothAdapter != null) {
            Iterator<BluetoothDevice> bondedDevices = this.bluetoothAdapter.getBondedDevices().iterator();
            while (bondedDevices.hasNext()) {
                BluetoothDevice device = bondedDevices.next();
                if(this.deviceFilter.isAllowedDeviceName(device.getName()) || !this.deviceFilter.isLimitName()) {
                    if (canConnectDevice(device)) {
                        connectDevice(device);
                    }
                }else{
                    LogUtils.i("is not keDevices");
                }
            }
            return;
        }
        this.bluetoothAdapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Android delivers these callbacks on the main thread. They set and clear remoteService, which
     * canConnectDevice reads.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.i("onServiceConnected");
            serviceBound = true;
            remoteService = RemoteService.Stub.asInterface(service);
            // remoteService is assigned first, so canConnectDevice skips its wait during this
            // scan. Before P, this is the only place already-bonded devices get connected.
            scanBondedDevices();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            LogUtils.i("onServiceDisconnected");
            // serviceBound stays true here, so destroy still unbinds.
            remoteService=null;
        }
    };

    /**
     * Listeners are cleared first, so nothing is forwarded to the app from here on. The receiver's
     * listener is detached before the receiver is unregistered.
     */
    public final void destroy() {
        LogUtils.v("KwGattManager destroy()");
        this.eventListener = null;
        this.deviceStatusListener = null;
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            this.receiver.setListener(null);
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        KwDevice device;
        // Every connected entry is closed and removed through the iterator, which avoids a
        // ConcurrentModificationException while looping.
        if (this.connectedDevices != null && this.connectedDevices.size() > 0) {
            Iterator<KwDevice> connectedDevice_Iter = this.connectedDevices.iterator();
            while (connectedDevice_Iter.hasNext()) {
                device = connectedDevice_Iter.next();
                LogUtils.v(this.logTag + "closeAllDevices name=" + device.getRemoteDeviceName() + " macAddress=" + device.getMacAddress());
                if (device != null) {
                    device.removeListener(this);
                    device.closeGatt();
                    connectedDevice_Iter.remove();
                }
            }
        }
        if (this.tempDevices != null && this.tempDevices.size() > 0) {
            Iterator<KwDevice> tempDeviceList_Iter = this.tempDevices.iterator();
            while (tempDeviceList_Iter.hasNext()) {
                device = tempDeviceList_Iter.next();
                // Only pending entries whose status is neither GATT_CONNECTED nor
                // GATT_DISCONNECTED are closed and removed; any other entry stays in the list
                // untouched.
                if (device != null && device.getDeviceStatus() != BaseKwDevice.GATT_CONNECTED) {
                    if (device != null && device.getDeviceStatus() != BaseKwDevice.GATT_DISCONNECTED) {
                        LogUtils.v(this.logTag + "closeAllDevices tempDevices  name=" + device.getRemoteDeviceName() + " macAddress=" + device.getMacAddress());
                        device.removeListener(this);
                        device.closeGatt();
                        tempDeviceList_Iter.remove();
                    }
                }
            }
        }
        // Unbinds only if onServiceConnected ran; before P without a running service, or on P and
        // later, nothing was bound through this flag.
        if (this.serviceBound) {
            this.context.unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
    }

    @Override
    public void onBatteryFromUUID(int power, String name, String address) {
        if(this.eventListener != null){
            this.eventListener.onBatteryFromUUID(power, name, address);
        }
    }

    @Override
    public void onDeviceFirmwareVersionFromUUID(String deviceVal, String name, String address) {
        if(this.eventListener != null){
            this.eventListener.onDeviceFirmwareVersionFromUUID(deviceVal, name, address);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops status notifications.
     */
    public final void setDeviceStatusListener(BaseKwDevice.DeviceListener listener) {
        this.deviceStatusListener = listener;
    }

    @Override
    public void onDeviceVersionFromUUID(String deviceVal, String name, String address) {
        if(this.eventListener != null){
            this.eventListener.onDeviceVersionFromUUID(deviceVal, name, address);
        }
    }

    @Override
    public void onDeviceVersion(final byte[] buffer, final String name, final String macString) {
        if(this.eventListener != null){
            this.eventListener.onDeviceVersion(buffer, name, macString);
        }
    }

    @Override
    public void onAudioData(byte[] buffer, final String name, final String macString) {
        if(this.eventListener != null){
            this.eventListener.onAudioData(buffer, name, macString);
        }
    }

    @Override
    public void onBattery(int level, int charge, final String name, final String macString) {
        if(this.eventListener != null){
            this.eventListener.onBattery(level, charge, name, macString);
        }
    }

    /**
     * Replaces any earlier listener; passing null makes the forwarding callbacks drop device data.
     */
    public final void setEventListener(OnDeviceEventListener eventListener) {
        this.eventListener = eventListener;
    }
}
