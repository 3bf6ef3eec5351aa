/*
 * Process-wide entry point that owns a KwGattManager and registers itself with it as both status
 * listener and event listener. Device events from the connector are fanned out to every registered
 * OnDeviceEventListener while holding that list's lock. Status changes update a list of connected
 * devices and are then passed to the connect status listeners under the instance lock. release()
 * destroys the connector, drops both listener lists and clears the singleton, so the next
 * getInstance builds a new manager.
 */
package com.obvabex.gattsdk.gatt;

import android.content.Context;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.LinkedList;

public class GattManager implements BaseKwDevice.DeviceListener, OnDeviceEventListener {
    public final String tag = "KwBluetoothGattManager ";

    public static volatile GattManager instance = null;

    public KwGattManager connector;
    /**
     * Only touched from the synchronized onStatusChanged and its lookup helper.
     */
    public LinkedList<KwBluetoothDevice> myKwDevices = null;
    /**
     * Guarded by this object's lock, which the synchronized add, remove and onStatusChanged
     * methods all hold. deviceListeners below uses its own monitor instead.
     */
    public LinkedList<OnDeviceGattConnectStatusListener> statusListeners;
    public LinkedList<OnDeviceEventListener> deviceListeners;

    /**
     * The lists exist before the connector is wired to this object, so a callback arriving right
     * after registration finds them in place.
     */
    public GattManager(Context context) {
        this.myKwDevices = new LinkedList<KwBluetoothDevice>();
        statusListeners = new LinkedList<OnDeviceGattConnectStatusListener>();
        deviceListeners = new LinkedList<OnDeviceEventListener>();
        connector = new KwGattManager(context);
        connector.setDeviceStatusListener(this);
        connector.setEventListener(this);
    }

    /**
     * Double-checked creation. instance is volatile, so no thread observes a partly built object.
     * The first caller's context is kept. Later contexts are ignored until release().
     */
    public static GattManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GattManager.class) {
                if (instance == null) {
                    instance = new GattManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * add refuses duplicates, so at most one copy is present and one remove clears it.
     */
    public final synchronized void removeConnectStatusListener(OnDeviceGattConnectStatusListener listener) {
        if (statusListeners != null && statusListeners.contains(listener)) {
            statusListeners.remove(listener);
        }
    }

    @Override
    public void onAudioData(byte[] data, String deviceName, String macAddress) {
        if (deviceListeners != null) {
            // Each fan-out holds the list lock, and add and remove take it too, so registration
            // waits for a dispatch to end.
            synchronized (deviceListeners) {
                for (OnDeviceEventListener l : deviceListeners) {
                    if (l != null) {
                        l.onAudioData(data, deviceName, macAddress);
                    }
                }
            }
        }
    }

    @Override
    public void onBattery(int percent, int charge, String deviceName, String macAddress) {
        if (deviceListeners != null) {
            synchronized (deviceListeners) {
                for (OnDeviceEventListener l : deviceListeners) {
                    if (l != null) {
                        l.onBattery(percent, charge, deviceName, macAddress);
                    }
                }
            }
        }
    }

    @Override
    public void onBatteryFromUUID(int percent, String deviceName, String macAddress) {
        if (deviceListeners != null) {
            synchronized (deviceListeners) {
                for (OnDeviceEventListener l : deviceListeners) {
                    if (l != null) {
                        l.onBatteryFromUUID(percent, deviceName, macAddress);
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceFirmwareVersionFromUUID(String firmwareVersion, String deviceName, String macAddress) {
        if (deviceListeners != null) {
            synchronized (deviceListeners) {
                for (OnDeviceEventListener l : deviceListeners) {
                    if (l != null) {
                        l.onDeviceFirmwareVersionFromUUID(firmwareVersion, deviceName, macAddress);
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceVersion(byte[] data, String deviceName, String macAddress) {
        if (deviceListeners != null) {
            synchronized (deviceListeners) {
                for (OnDeviceEventListener l : deviceListeners) {
                    if (l != null) {
                        l.onDeviceVersion(data, deviceName, macAddress);
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceVersionFromUUID(String version, String deviceName, String macAddress) {
        if (deviceListeners != null) {
            synchronized (deviceListeners) {
                for (OnDeviceEventListener l : deviceListeners) {
                    if (l != null) {
                        l.onDeviceVersionFromUUID(version, deviceName, macAddress);
                    }
                }
            }
        }
    }

    public final void removeEventListener(OnDeviceEventListener listener) {
        if (deviceListeners != null) {
            synchronized (deviceListeners) {
                if (deviceListeners.contains(listener)) {
                    deviceListeners.remove(listener);
                }
            }
        }
    }

    /**
     * After this the fan-out, add and remove methods do nothing because both lists are null.
     * myKwDevices is left as it is.
     */
    public final void release() {
        if (connector != null) {
            connector.destroy();
            connector = null;
        }
        if (deviceListeners != null) {
            if (!deviceListeners.isEmpty()) {
                deviceListeners.clear();
            }
            deviceListeners = null;
        }
        if (statusListeners != null) {
            if (!statusListeners.isEmpty()) {
                statusListeners.clear();
            }
            statusListeners = null;
        }
        // Clearing the static lets getInstance build a new manager, which takes the context of its
        // first caller.
        instance = null;
    }

    /**
     * Tracks connected devices and forwards the status change to the connect status listeners.
     */
    @Override
    public final synchronized void onStatusChanged(int statusCode, KwDevice kwDevice) {
        if (kwDevice == null) {
            LogUtils.v(tag + "onDeviceGattConnectStatus device is null");
            return;
        }
        KwBluetoothDevice btDevice;
        // A new wrapper is built on every call. Other status codes leave the device list alone and
        // pass this wrapper to the listeners.
        btDevice = new KwBluetoothDevice(kwDevice);
        if (statusCode == BaseKwDevice.GATT_CONNECTED) {
            //防止重复添加
            if (!myKwDevices.contains(btDevice)) {
                myKwDevices.add(btDevice);
            }
        } else if (statusCode == BaseKwDevice.GATT_DISCONNECTED) {
            // The stored instance is looked up by MAC address, ignoring case. Listeners then get
            // that instance, or a new one for a device that was never tracked.
            btDevice = getKwDeviceByMacaddress(kwDevice.getMacAddress());
            if (btDevice != null) {
                myKwDevices.remove(btDevice);
            } else {
                btDevice = new KwBluetoothDevice(kwDevice);
            }
        }
        // Iterated under the instance lock that add and remove also take, so another thread cannot
        // change the list during dispatch. Null entries are skipped.
        if (statusListeners != null) {
            for (OnDeviceGattConnectStatusListener l : statusListeners) {
                if (l != null) {
                    l.onDeviceGattConnectStatus(statusCode, btDevice);
                }
            }
        }
    }

    /**
     * Returns the first tracked device whose MAC matches ignoring case, or null for a null or
     * empty address or no match. Example: "AA:BB:CC:DD:EE:FF" finds a device stored as
     * "aa:bb:cc:dd:ee:ff".
     */
    private KwBluetoothDevice getKwDeviceByMacaddress(final String macAddress) {
        KwBluetoothDevice dev = null;
        if (macAddress != null && macAddress.equalsIgnoreCase("") == false) {
            if (myKwDevices != null) {
                for (final KwBluetoothDevice myKwDevice : myKwDevices) {
                    if (myKwDevice != null) {
                        if (myKwDevice.getMacAddress().equalsIgnoreCase(macAddress)) {
                            dev = myKwDevice;
                            break;
                        }
                    } else {
                        LogUtils.v(tag + "getKwDeviceByMacAddress myKwDevice is null");
                    }
                }
            }
        } else {
            LogUtils.v(tag + "getKwDeviceByMacaddress is null");
        }
        return dev;
    }

    /**
     * A null listener can be registered once. Dispatch skips null entries.
     */
    public final synchronized void addConnectStatusListener(OnDeviceGattConnectStatusListener listener) {
        if (statusListeners != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    /**
     * Takes the same list lock as the fan-out, so registration waits for any dispatch in progress
     * to end. Does nothing after release().
     */
    public final void addEventListener(OnDeviceEventListener listener) {
        if (deviceListeners != null) {
            synchronized (deviceListeners) {
                if (!deviceListeners.contains(listener)) {
                    deviceListeners.add(listener);
                }
            }
        }
    }
}
