/*
 * Keeps one process-wide wrapper around the Android Bluetooth adapter. initial(context) builds it
 * once: the constructor gets the adapter, asks for headset, A2DP and input-device profile proxies
 * through profileListener, and registers BtBroadcastReceiver. enableBT and disableBT block on lock
 * objects that the receiver notifies when the adapter reaches STATE_ON or STATE_OFF. Discovery
 * relies on mHandler, which setupHandler must supply first, to post scanTimeoutTask; while the
 * discovering flag is set, the receiver adds found devices to foundDevices. Bonding and profile
 * connections go through BondHelper and ReflectionHelper, the receiver forwards state broadcasts
 * to registered callbacks, and close() unregisters the receiver and releases the proxies.
 */
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

import com.realsil.sdk.core.bluetooth.profile.HidProfileManager;
import com.realsil.sdk.core.logger.ILogSession;
import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.core.logger.ZLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GlobalBluetoothManager {
    public static final String INPUT_PROFILE_ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";
    /**
     * Set only by initial(); getInstance() returns null until initial() has run.
     */
    public static GlobalBluetoothManager instance = null;
    /**
     * Profile id used both to request the input-device proxy in the constructor and to recognise
     * it in profileListener and close().
     */
    public static int inputProfileId = 4;
    public BluetoothHeadset headsetProfile = null;
    public BluetoothA2dp a2dpProfile = null;
    /**
     * Input-device proxy delivered by profileListener; it is null until the service connects and
     * again after it disconnects.
     */
    public BluetoothProfile inputProfile;
    /**
     * Runtime class of inputProfile, narrowed to the platform input-device class, so connectHid
     * and HidProfileManager can look up methods on it by reflection.
     */
    public Class inputProfileClass;
    /**
     * Holds the last state read from an A2DP connection broadcast; it starts as disconnected and
     * is updated before callbacks are told.
     */
    public int a2dpState = BluetoothProfile.STATE_DISCONNECTED;
    public BtBroadcastReceiver receiver = null;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    /**
     * Waited on by enableBT and notified by the receiver on STATE_ON; disableLock works the same
     * way for STATE_OFF, and discoverLock is used by DiscoverThread.
     */
    public Object enableLock = new Object();
    public Object disableLock = new Object();
    public Object discoverLock = new Object();
    /**
     * Cleared at each discovery start; the receiver adds each newly seen device while discovering
     * is true, and duplicates are skipped by equals.
     */
    public ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    public ArrayList<BluetoothDevice> pendingDevices = new ArrayList<>();
    public ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();
    /**
     * Written by the calling thread and read in onReceive, so it is volatile to make the change
     * visible across threads.
     */
    public volatile boolean discovering = false;
    /**
     * Address passed to startDiscovery, or null when the one-argument overload is used.
     */
    public String discoveryAddress;
    /**
     * When true, the receiver confirms a pairing request on its own, but only for the device whose
     * address equals mac.
     */
    public boolean interruptPairRequest = false;
    public Handler mHandler;
    public ILogSession logSession;
    public Context mContext;
    /**
     * Receives the proxies asked for in the constructor, which arrive asynchronously, and clears
     * each one on disconnect, so every profile method must allow a null proxy.
     */
    public BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            String profileString = BluetoothHelper.parseProfile(profile);
            ZLogger.i(profileString + " profile");
            Logger.i(logSession,"onServiceConnected:"+profileString);
            if (profile == BluetoothProfile.HEADSET) {
                headsetProfile = (BluetoothHeadset) proxy;
            } else if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;
            } else if(profile == inputProfileId) {
                try {
                    // If this class cannot be loaded, inputProfileClass keeps its previous value,
                    // but inputProfile is still stored below.
                    Class refClass = Class.forName("android.bluetooth.BluetoothInputDevice");
                    // asSubclass checks that the proxy's class extends the loaded class and
                    // returns it typed as such.
                    inputProfileClass = proxy.getClass().asSubclass(refClass);
                }catch (ClassNotFoundException e){
                    e.printStackTrace();
                }
                inputProfile = proxy;
            }
        }

        public void onServiceDisconnected(int profile) {
            String profileString = BluetoothHelper.parseProfile(profile);
            ZLogger.i(profileString + " profile");
            Logger.i(logSession,"onServiceDisconnected:"+profileString);
            if (profile == BluetoothProfile.HEADSET) {
                headsetProfile = null;
            } else if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = null;
            } else if(profile == inputProfileId) {
                inputProfile = null;
            }
        }
    };
    /**
     * reset() sets this to true before turning the adapter off, and enableBT clears it again once
     * it decides to turn the adapter on.
     */
    public boolean needAutoEnableBt = false;
    /**
     * Created lazily by addManagerCallback; it stays null while nobody has registered, which is
     * why the receiver checks for null before each loop.
     */
    public List<BluetoothManagerCallback> callbacks;
    /**
     * Posted on mHandler by startDiscovery; when the delay ends it ends the scan through
     * stopDiscoveryInternal.
     */
    public Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            ZLogger.d("scan delay time reached");
            stopDiscoveryInternal();
        }
    };
    /**
     * Last address given to createBond or pair; the receiver compares it, ignoring case, with the
     * device in a pairing request.
     */
    public String mac = null;

    /**
     * Uses the application context so the singleton does not hold an Activity. Each early return
     * leaves the adapter or the receiver unset, so later methods take their "not initialized"
     * branches and return false or -1.
     */
    public GlobalBluetoothManager(Context context) {
        mContext = context.getApplicationContext();

        if (mContext == null) {
            ZLogger.w("not intialized");
            return;
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                ZLogger.d(true, "Unable to initialize BluetoothManager.");
                return;
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                ZLogger.d(true, "Unable to obtain a BluetoothAdapter.");
                return;
            }
        }

        // getProfileProxy only starts the binding; the proxy arrives later in profileListener, so
        // headsetProfile, a2dpProfile and inputProfile can still be null right after construction.
        boolean success = bluetoothAdapter.getProfileProxy(mContext, profileListener, BluetoothProfile.HEADSET);
        if (success) {
            ZLogger.d(true, "getProfileProxy HEADSET success");
        } else {
            ZLogger.w(true, "getProfileProxy(HEADSET) failed");
        }

        success = bluetoothAdapter.getProfileProxy(mContext, profileListener, BluetoothProfile.A2DP);
        if (success) {
            ZLogger.d(true, "getProfileProxy A2DP success");
        } else {
            ZLogger.w(true, "getProfileProxy(A2DP) failed");
        }

        success = bluetoothAdapter.getProfileProxy(mContext, profileListener, inputProfileId);
        if (success) {
            ZLogger.d(true, "getProfileProxy INPUT_DEVICE success");
        } else {
            ZLogger.w(true, "getProfileProxy(INPUT_DEVICE) failed");
        }

        // create and register receiver
        receiver = new BtBroadcastReceiver();
        // Receives adapter state, discovery, pairing, bond, A2DP, headset and input-device
        // broadcasts; onReceive handles each of these actions.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);

        intentFilter.addAction(INPUT_PROFILE_ACTION_CONNECTION_STATE_CHANGED);
        // The receiver is registered without a Handler, so onReceive runs on the application's
        // main thread.
        mContext.registerReceiver(receiver, intentFilter);
    }

    /**
     * Adds a listener once; a callback already present by equals is not added again, so it is
     * never called twice for one event.
     */
    public void addManagerCallback(BluetoothManagerCallback callback) {
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }

        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Removing a callback that was never added, or before any was added, does nothing.
     */
    public void removeManagerCallback(BluetoothManagerCallback callback) {
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    /**
     * Must be called before startDiscovery, reset or any path into stopDiscoveryInternal, because
     * those use mHandler directly.
     */
    public void setupHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Double-checked locking creates the instance once; later calls are ignored, even when they
     * pass a different context.
     */
    public static void initial(Context context) {
        if (instance == null) {
            synchronized (GlobalBluetoothManager.class) {
                if (instance == null) {
                    instance = new GlobalBluetoothManager(context);
                }
            }
        }
    }

    /**
     * Returns null if initial() has not been called.
     */
    public static GlobalBluetoothManager getInstance() {
        return instance;
    }

    /**
     * Unregistering a receiver twice or never registered throws, which is caught and logged here.
     * The profile proxies asked for in the constructor are closed too.
     */
    public void close() {
        ZLogger.d(true, "close()");
        if (mContext != null) {
            // unregister it
            try {
                mContext.unregisterReceiver(receiver);
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            bluetoothAdapter.closeProfileProxy(inputProfileId, inputProfile);
        }
    }

    /**
     * Returns true at once when the adapter is already on. Otherwise it calls enable() and blocks
     * the caller for at most 10 seconds on enableLock, until the receiver's STATE_ON notify
     * arrives. Called on the main thread, the notify cannot be delivered while the thread waits,
     * so the wait runs the full 10 seconds.
     */
    public boolean enableBT() {
        if (bluetoothAdapter == null) {
            ZLogger.w(true, "mBluetoothAdapter == null");
            return false;
        }
        int currentState = bluetoothAdapter.getState();
        if (currentState == BluetoothAdapter.STATE_ON) {
            ZLogger.w(true, "BT already on");
            return true;
        }
        needAutoEnableBt = false;
        ZLogger.v(true, "isNeedAutoEnableBt=" + needAutoEnableBt);
        Logger.d(logSession,"enable BT: "+currentState);
        boolean result = bluetoothAdapter.enable();
        ZLogger.v(true, "enable BT " + result);
        if (result) {
            // The wait is not tied to a condition, so a timeout, an interrupt or an early wake all
            // continue here, and the result is read from isEnabled() below.
            synchronized (enableLock) {
                try {
                    ZLogger.d(true, "wait BT enable...");
                    enableLock.wait(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ZLogger.e(e.toString());
                }
            }
        }

        if (bluetoothAdapter.isEnabled()) {
            ZLogger.d(true, "BT enable success");
            return true;
        } else {
            ZLogger.w(true, "BT enable fail");
            return false;
        }
    }

    /**
     * Unlike enableBT, this does not first check whether the adapter is already off; it always
     * calls disable(). It then waits up to 10 seconds for the receiver's STATE_OFF notify and
     * reports success when the adapter is no longer enabled.
     */
    public boolean disableBT() {
        if (bluetoothAdapter == null) {
            ZLogger.w(true, "BT is not initialized..!");
            return false;
        }

        Logger.d(logSession, "disableBT");
        int currentState = bluetoothAdapter.getState();
        ZLogger.d(true, "currentState=" + currentState);
        boolean result = bluetoothAdapter.disable();
        ZLogger.v(true, "disable BT " + result);
        if (result) {
            synchronized (disableLock) {
                try {
                    ZLogger.d(true, "wait BT disable...");
                    disableLock.wait(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ZLogger.e(e.toString());
                }
            }
        }

        if (bluetoothAdapter.isEnabled()) {
            ZLogger.w(true, "BT disable failed");
            return false;
        } else {
            ZLogger.d(true, "BT disable success");
            return true;
        }
    }

    public void setLogSession(ILogSession logSession) {
        this.logSession = logSession;
    }

    /**
     * Stops discovery, removes all bonds and restarts the adapter if it was enabled.
     */
    public boolean reset() {
        stopDiscoveryInternal();
        unBondAllDevices();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                needAutoEnableBt = true;
                ZLogger.d(true, "isNeedAutoEnableBt=" + needAutoEnableBt);
                disableBT();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (bluetoothAdapter.isEnabled()) {
                    ZLogger.d(true, "BT already enabled");
                    return true;
                } else {
                    boolean result = enableBT();
                    ZLogger.w(true, "enableBT: " + result);
                    return result;
                }
            } else {
                // With the adapter off, bonds are not removed, because unBondAllDevices returns
                // early, and only enableBT runs.
                return enableBT();
            }
        } else {
            ZLogger.w("BT is not initialized");
            return false;
        }
    }

    public boolean startDiscovery(int timeout) {
        return startDiscovery(timeout, null);
    }

    /**
     * start discover with timeout in seconds
     */
    public boolean startDiscovery(int timeoutSeconds, String address) {
        mHandler.removeCallbacks(scanTimeoutTask);

        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
            // Cancels a scan that is already running so the new one starts with a fresh
            // foundDevices list.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            ZLogger.d(true, "address=" + address + " , timeout=" + timeoutSeconds);
            discoveryAddress = address;
            // The flag is set before the scan begins, so ACTION_FOUND broadcasts from this scan
            // are collected.
            discovering = true;
            mHandler.postDelayed(scanTimeoutTask, timeoutSeconds * 1000);
            foundDevices.clear();
            bluetoothAdapter.startDiscovery();
            return true;
        } else {
            ZLogger.w("bluetooth is not supported or disabled");
            return false;
        }
    }

    public void setInterruptPairRequest(boolean interrupt) {
        this.interruptPairRequest = interrupt;
    }

    /**
     * Discoverable mode is given the caller's timeout, while connectable and none always pass 0.
     * Any other mode value changes nothing and returns true.
     */
    public boolean setScanMode(int scanMode, int timeout) {
        switch (scanMode) {
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                Logger.d(logSession, "SCAN_MODE_CONNECTABLE_DISCOVERABLE");
                return ReflectionHelper.setScanMode(bluetoothAdapter, scanMode, timeout);
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
            case BluetoothAdapter.SCAN_MODE_NONE:
                Logger.d(logSession, "SCAN_MODE_NONE or SCAN_MODE_CONNECTABLE");
                return ReflectionHelper.setScanMode(bluetoothAdapter, scanMode, 0);
            default:
                return true;
        }
    }

    /**
     * Looks up connect(BluetoothDevice) on the input proxy class by reflection and calls it on
     * inputProfile. Any exception, including a null class or proxy, is logged and gives false.
     */
    public boolean connectHid(BluetoothDevice device) {
        ZLogger.d("connectHid");
        try {
            Method connectMethod = inputProfileClass.getMethod("connect",BluetoothDevice.class);
            if(connectMethod!=null){
                boolean result = (boolean)connectMethod.invoke(inputProfile,device);
                ZLogger.d(true, "connect hid result: " + result);
                return result;
            }
        }catch (Exception e){
            ZLogger.e(true, "An exception occured while connect hid device, " + e.toString());
        }
        return false;
    }

    /**
     * Turns the six-byte address into its string form with BluetoothHelper.convertMac and bonds
     * through the String overload.
     */
    public boolean createBond(byte[] mac) {
        return createBond(BluetoothHelper.convertMac(mac));
    }

    /**
     * Checks that the adapter is enabled and the address is not null. It stores the address in mac
     * before bonding, so a pairing request for this device can be confirmed automatically. A
     * device already bonded returns true without a new bond attempt.
     */
    public boolean createBond(String mac) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() == true) {

        } else {
            ZLogger.d(true, "bluetooth is not enabled");
            return false;
        }
        if (mac == null) {
            ZLogger.d(true, "mac cannot be null");
            return false;
        }
        this.mac = mac;
        Logger.d(logSession, "createBond:" + this.mac);
        ZLogger.d("createBondMac=" + this.mac);
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        int currentState = device.getBondState();
        if (currentState == BluetoothDevice.BOND_BONDED) {
            ZLogger.w("device already bonded: " + currentState);
            return true;
        } else {
            ZLogger.d(true, "attempt to createBond, state=" + Integer.toString(currentState));
            return BondHelper.createBond(device);
        }
    }

    /**
     * The device is looked up with a reversed copy of the six bytes, so bytes[5] becomes the first
     * address byte, while mac is built from the bytes in the order given. The array must hold at
     * least six bytes. Unlike createBond, this does not check whether the adapter is enabled or
     * whether the device is already bonded.
     */
    public boolean pair(byte[] bytes) {
        if (bluetoothAdapter == null) {
            return false;
        }
        byte[] macR = {bytes[5], bytes[4], bytes[3], bytes[2], bytes[1], bytes[0]};
        mac = BluetoothHelper.convertMac(bytes);
        Logger.d(logSession, "pair" + mac);
        ZLogger.d("createBondMac=" + mac);
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macR);
        ZLogger.d(true, "attempt to createBond, state=" + Integer.toString(device.getBondState()));
        return device.createBond();
    }

    public boolean disconnectHfp(byte[] bytes) {
        return this.disconnectHfp(BluetoothHelper.convertMac(bytes));
    }

    /**
     * Returns false unless the adapter is enabled, the headset proxy is bound and this device is
     * currently connected on the headset profile; only then is the disconnect sent through
     * ReflectionHelper.
     */
    public boolean disconnectHfp(String mac) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (headsetProfile == null) {
                ZLogger.w(true, "BluetoothHeadset service is not connected");
                return false;
            }

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            int currentState = headsetProfile.getConnectionState(device);
            if (currentState != BluetoothHeadset.STATE_CONNECTED) {
                ZLogger.w(true, "BluetoothHeadset profile is not connected");
                return false;
            }

            Logger.d(logSession, "hfpDisconnect");
            ZLogger.d(true, "hfpDisconnect");
            return ReflectionHelper.disconnect(headsetProfile, device);
        } else {
            ZLogger.w(true, "BT not enabled");
            return false;
        }
    }

    public boolean connectHfpAg(byte[] bytes) {
        return this.connectHfpAg(BluetoothHelper.convertMac(bytes));
    }

    /**
     * A device already connected on the headset profile counts as success; otherwise the
     * connection is requested by reflection on the headset proxy.
     */
    public boolean connectHfpAg(String mac) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (headsetProfile == null) {
                ZLogger.w(true, "BluetoothHeadset service is not connected");
                return false;
            }
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            int currentState = headsetProfile.getConnectionState(device);
            if (currentState == BluetoothHeadset.STATE_CONNECTED) {
                ZLogger.w(true, "BluetoothHeadset profile is already connected");
                return true;
            }

            ZLogger.d(true, "HfpAgConnect");
            Logger.d(logSession, "HfpAgConnect");
            return ReflectionHelper.connectProfile(headsetProfile, device);
        } else {
            ZLogger.w(true, "BT not enabled");
            return false;
        }
    }

    /**
     * True only once profileListener has received the headset proxy, and again false after that
     * service disconnects.
     */
    public boolean isHfpSupported() {
        return (headsetProfile != null);
    }

    /**
     * Gives -1 when the adapter is off or the headset proxy is not bound, and the headset
     * connection state otherwise.
     */
    public int getHfpState(BluetoothDevice device) {
        return getProfileState(headsetProfile, device);
    }

    public boolean connectA2dpSource(byte[] bytes) {
        return this.connectA2dpSource(BluetoothHelper.convertMac(bytes));
    }

    /**
     * Returns true at once if A2DP is already connected. Otherwise it sets the device's A2DP
     * priority to 100 through ReflectionHelper before asking for the connection, and returns the
     * result of that request.
     */
    public boolean connectA2dpSource(String mac) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            if (a2dpProfile == null) {
                ZLogger.w("A2DP not initialized");
                return false;
            }
            int currentState = a2dpProfile.getConnectionState(device);
            if (currentState == BluetoothA2dp.STATE_CONNECTED) {
                ZLogger.w("a2dp already connected");
                return true;
            }
            ZLogger.d(true, "address: " + mac);
            Logger.d(logSession, "a2dpSrcConnect: " + mac);
            ReflectionHelper.setPriority(a2dpProfile, device, 100);
            return ReflectionHelper.connectProfile(a2dpProfile, device);
        } else {
            ZLogger.w(true, "BT not enabled");
            return false;
        }
    }

    public boolean disconnectA2dpSource(byte[] bytes) {
        return this.disconnectA2dpSource(BluetoothHelper.convertMac(bytes));
    }

    /**
     * Returns false when the adapter is off, the device cannot be obtained, the A2DP proxy is
     * missing or the device is not connected. Otherwise it sets the priority to 100 and then asks
     * for the disconnect.
     */
    public boolean disconnectA2dpSource(String mac) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            if (device == null) {
                ZLogger.w("device is null");
                return false;
            }

            if (a2dpProfile == null) {
                ZLogger.w("A2DP not initialized");
                return false;
            }
            int currentState = a2dpProfile.getConnectionState(device);
            if (currentState != BluetoothA2dp.STATE_CONNECTED) {
                ZLogger.w("A2DP already disconnected");
                return false;
            }
            ZLogger.d(true, "a2dpSrcDisconnect" + mac);
            ReflectionHelper.setPriority(a2dpProfile, device, 100);
            return ReflectionHelper.disconnect(a2dpProfile, device);
        } else {
            ZLogger.w(true, "BT not enabled");
            return false;
        }
    }

    /**
     * True only while profileListener holds an A2DP proxy.
     */
    public boolean isA2dpSouceSupported() {
        return (a2dpProfile != null);
    }

    public int getA2dpSourceState(BluetoothDevice device) {
        return getProfileState(a2dpProfile, device);
    }

    /**
     * Shared by the headset and A2DP getters: -1 means the adapter is off or the proxy is null;
     * any other value comes straight from getConnectionState.
     */
    public int getProfileState(BluetoothProfile proxy, BluetoothDevice device) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (proxy == null) {
                ZLogger.d(true, "profile is not supported");
                return -1;
            } else {
                return proxy.getConnectionState(device);
            }
        } else {
            ZLogger.w(true, "BT not enabled");
            return -1;
        }
    }

    /**
     * Uses the input proxy and its reflected class together, so both must come from
     * profileListener; -1 means the adapter is off.
     */
    public int getInputDeviceState(BluetoothDevice device) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return HidProfileManager.getConnectionState(inputProfile, inputProfileClass, device);
        } else {
            ZLogger.w(true, "BT not enabled");
            return -1;
        }
    }

    /**
     * Works through every bonded device in turn, so the total time can reach 5 seconds times the
     * number of bonds. The result is true only if every device ends with BOND_NONE; it is false
     * when the adapter is off.
     */
    public boolean unBondAllDevices() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

        } else {
            ZLogger.d(true, "unBondAllDevices(): bluetooth is not enabled");
            return false;
        }

        Logger.d(logSession, "unBondAllDevices ");
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        boolean result = true;

        for (BluetoothDevice tempDevice : pairedDevices) {
            int status = 0;
            int tries = 0;
            ZLogger.d(true, "unBondAllDevices(): " + tempDevice.getName());
            // Asks again every 100 ms until the device reports BOND_NONE, for at most 5 seconds; a
            // bond that does not clear by then makes the result false.
            do {
                status = tempDevice.getBondState();
                if (status == BluetoothDevice.BOND_NONE) {
                    break;
                } else {
                    // A bond still in progress is cancelled before removeBond is asked for.
                    if (status == BluetoothDevice.BOND_BONDING) {
                        BondHelper.cancelBondProcess(tempDevice);
                    }
                }
                BondHelper.removeBond(tempDevice);
                SystemClock.sleep(100);
            } while (++tries < 50);
            result &= tempDevice.getBondState() == BluetoothDevice.BOND_NONE;
        }
        return result;
    }

    /**
     * Compares addresses ignoring case and runs the removal loop only for the matching device. It
     * returns true when no bonded device matches, including when there are no bonds, and false
     * when the adapter is off.
     */
    public boolean unBondDevice(byte[] mac) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
        } else {
            ZLogger.d(true, "bluetooth is not enabled");
            return false;
        }

        String strMac = BluetoothHelper.convertMac(mac);
        ZLogger.d(strMac);
        Logger.d(logSession, "unBondDevice " + strMac);
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if ((pairedDevices != null) && pairedDevices.size() > 0) {
            ZLogger.d(" find " + pairedDevices.size() + " pairedDevices");
            int status = 0;
            int tries = 0;
            for (BluetoothDevice tempDevice : pairedDevices) {
                ZLogger.d(true, "unBondDevice(): before " + tempDevice.getName() + " mac= " + tempDevice.getAddress());
                if (strMac.compareToIgnoreCase(tempDevice.getAddress()) == 0) {
                    // Same bounded loop as in unBondAllDevices, limited to the one device whose
                    // address matches.
                    do {
                        status = tempDevice.getBondState();
                        if (status == BluetoothDevice.BOND_NONE) {
                            break;
                        } else {
                            if (status == BluetoothDevice.BOND_BONDING) {
                                BondHelper.cancelBondProcess(tempDevice);
                            }
                        }
                        BondHelper.removeBond(tempDevice);
                        SystemClock.sleep(100);
                    } while (++tries < 50);
                    ZLogger.d("removeBond finished");
                    // Returns at the first match, because an address appears only once among the
                    // bonded devices.
                    return tempDevice.getBondState() == BluetoothDevice.BOND_NONE;
                }
            }
        }
        return true;
    }

    /**
     * Clears the timeout task and the discovering flag before checking the adapter, so they are
     * reset even when the adapter is off and false is returned; ACTION_FOUND broadcasts that
     * arrive later are ignored.
     */
    private boolean stopDiscoveryInternal() {
        mHandler.removeCallbacks(scanTimeoutTask);
        discovering = false;

        if ((bluetoothAdapter == null) || !bluetoothAdapter.isEnabled()) {
            ZLogger.w("bluetooth is not supported or disabled");
            return false;
        }
        if (bluetoothAdapter.isDiscovering()) {
            ZLogger.d(true, "stopInquiry()");
            Logger.d(logSession, "stopInquiry ");
            // Returns the result of cancelDiscovery when a scan was running, and true when there
            // was nothing to stop.
            return bluetoothAdapter.cancelDiscovery();
        }
        return true;
    }

    /**
     * Turns the broadcasts registered in the constructor into shared state, lock notifications and
     * callback calls. Its fields and locks belong to the enclosing manager.
     */
    public class BtBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read for every action. It is null when the broadcast carries no EXTRA_DEVICE, and in
            // that case it is passed to callbacks as null.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

                    // Callbacks get the new adapter state before the lock is notified below, while
                    // still on the receiver's thread.
                    if (callbacks != null) {
                        for (BluetoothManagerCallback callback : callbacks) {
                            callback.onBluetoothStateChaned(device, newState);
                        }
                    }

                    switch (newState) {
                        case BluetoothAdapter.STATE_OFF:
                            Logger.d(logSession, "ACTION_STATE_CHANGED: STATE_OFF");
                            ZLogger.d(true, "ACTION_STATE_CHANGED: STATE_OFF");
                            synchronized (disableLock) {
                                // Wakes disableBT, which is waiting on this lock; enableBT is
                                // woken in the same way on STATE_ON below.
                                disableLock.notifyAll();
                            }
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.d(logSession, "ACTION_STATE_CHANGED: STATE_TURNING_OFF");
                            ZLogger.d(true, "ACTION_STATE_CHANGED: STATE_TURNING_OFF");
                            break;

                        case BluetoothAdapter.STATE_ON:
                            Logger.d(logSession, "ACTION_STATE_CHANGED: STATE_ON");
                            ZLogger.d(true, "ACTION_STATE_CHANGED: STATE_ON");
                            synchronized (enableLock) {
                                enableLock.notifyAll();
                            }
                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.d(logSession, "ACTION_STATE_CHANGED: STATE_TURNING_ON");
                            ZLogger.d(true, "ACTION_STATE_CHANGED: STATE_TURNING_ON");
                            break;

                        default:
                            ZLogger.d(true, "ACTION_STATE_CHANGED: " + newState);
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    // Devices are added only while a scan started here is active; a broadcast that
                    // arrives after the flag is cleared is only logged if discovering is true,
                    // otherwise ignored.
                    if (discovering) {
                        ZLogger.d(true, "ACTION_FOUND:  " + device.getName() + ", address= " + device.getAddress() + ", RSSI= " + rssi);
                        if (!foundDevices.contains(device)) {
                            foundDevices.add(device);
                        }
                    }

                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    ZLogger.d(true, action);
                    break;

                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    ZLogger.i(true, "ACTION_PAIRING_REQUEST");
                    Logger.d(logSession, "ACTION_PAIRING_REQUEST");
                    // Confirms the pairing only when auto-confirm is on and the device matches the
                    // last address in mac. abortBroadcast stops other receivers from seeing an
                    // ordered broadcast, and any exception thrown by either call is caught and
                    // logged.
                    if (interruptPairRequest && device != null && mac != null
                            && mac.equalsIgnoreCase(device.getAddress())) {
                        try {
                            ZLogger.d("confirm pair: " + device.setPairingConfirmation(true));
                            abortBroadcast();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ZLogger.e(e.toString());
                        }
                    }
                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // Integer.MIN_VALUE marks a missing extra; it matches no case, so callbacks
                    // are still called but nothing further is logged.
                    int bondedState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    if (callbacks != null) {
                        for (BluetoothManagerCallback callback : callbacks) {
                            callback.onBondStateChanged(device, bondedState);
                        }
                    }
                    switch (bondedState) {
                        case BluetoothDevice.BOND_BONDED:
                            ZLogger.i(true, "BOND_BONDED: " + device.getAddress());
                            Logger.d(logSession, "BOND_BONDED: " + device.getAddress());

                            break;
                        case BluetoothDevice.BOND_BONDING:
                            ZLogger.i(true, "BOND_BONDING: " + device.getAddress());
                            Logger.d(logSession, "BOND_BONDING: " + device.getAddress());
                            break;

                        case BluetoothDevice.BOND_NONE:
                            ZLogger.i(true, "BOND_NONE: " + device.getAddress());
                            Logger.d(logSession, "BOND_NONE: " + device.getAddress());
                            break;
                    }

                    break;

                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    // Stores the new state in the shared field before the callbacks run, so a
                    // callback that reads a2dpState sees the new value.
                    a2dpState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int prevA2dpState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);

                    if (callbacks != null ) {
                        for (BluetoothManagerCallback callback : callbacks) {
                            callback.onA2dpStateChanged(device, a2dpState);
                        }
                    }
                    switch (a2dpState) {
                        case BluetoothA2dp.STATE_DISCONNECTED:
                            ZLogger.d(true, "A2DP_CONNECTION_STATE: STATE_DISCONNECTED");
                            Logger.d(logSession, "A2DP_CONNECTION_STATE: STATE_DISCONNECTED");
                            break;
                        case BluetoothA2dp.STATE_CONNECTING:
                            ZLogger.d(true, "A2DP_CONNECTION_STATE: STATE_CONNECTING");
                            Logger.d(logSession, "A2DP_CONNECTION_STATE: STATE_CONNECTING");
                            break;
                        case BluetoothA2dp.STATE_CONNECTED:
                            ZLogger.d(true, "A2DP_CONNECTION_STATE: STATE_CONNECTED");
                            Logger.d(logSession, "A2DP_CONNECTION_STATE: STATE_CONNECTED");
                            break;

                        default:
                            ZLogger.d(true, "A2DP_CONNECTION_STATE: " + prevA2dpState + " > " + a2dpState);
                    }

                    break;

                case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
                    int a2dpPlayState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int prevA2DPPlayState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                    // Playing-state changes are only logged; no callback is called for them.
                    if (a2dpPlayState == BluetoothA2dp.STATE_PLAYING) {
                        ZLogger.d(true, "A2DP_PLAYING_STATE: STATE_PLAYING");
                        Logger.d(logSession, "A2DP_PLAYING_STATE: STATE_PLAYING");

                    } else if (a2dpPlayState == BluetoothA2dp.STATE_NOT_PLAYING) {
                        ZLogger.d(true, "A2DP_PLAYING_STATE: STATE_NOT_PLAYING");
                        Logger.d(logSession, "A2DP_PLAYING_STATE: STATE_NOT_PLAYING");
                    } else {
                        ZLogger.d(true, "A2DP_PLAYING_STATE: " + prevA2DPPlayState + " > " + a2dpPlayState);
                    }

                    break;

                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing extra gives -1, which callbacks receive as it is and which is
                    // logged with the previous state.
                    int hfpState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int prevHfpState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);

                    if (callbacks != null) {
                        for (BluetoothManagerCallback callback : callbacks) {
                            callback.onHfpConnectionStateChanged(device, hfpState);
                        }
                    }

                    switch (hfpState) {
                        case BluetoothHeadset.STATE_DISCONNECTED:
                            ZLogger.d(true, "HFP_CONNECTION_STATE_CHANGED: STATE_DISCONNECTED");
                            Logger.d(logSession, "HFP_CONNECTION_STATE_CHANGED: STATE_DISCONNECTED");
                            break;
                        case BluetoothHeadset.STATE_CONNECTING:
                            ZLogger.d(true, "HFP_CONNECTION_STATE_CHANGED: STATE_CONNECTING");
                            Logger.d(logSession, "HFP_CONNECTION_STATE_CHANGED: STATE_CONNECTING");
                            break;
                        case BluetoothHeadset.STATE_CONNECTED:
                            ZLogger.d(true, "HFP_CONNECTION_STATE_CHANGED: STATE_CONNECTED");
                            Logger.d(logSession, "HFP_CONNECTION_STATE_CHANGED: STATE_CONNECTED");
                            break;
                        case BluetoothHeadset.STATE_DISCONNECTING:
                            ZLogger.d(true, "HFP_CONNECTION_STATE_CHANGED: STATE_DISCONNECTING");
                            Logger.d(logSession, "HFP_CONNECTION_STATE_CHANGED: STATE_DISCONNECTING");
                            break;
                        default:
                            ZLogger.d(true, "HFP_CONNECTION_STATE_CHANGED: " + prevHfpState + " > " + hfpState);
                            break;
                    }

                    break;

                case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
                    int hfpAudioStatus = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int prevHfpAudioStatus = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);

                    // Audio-link state is passed on with the same pattern used for the connection
                    // state.
                    if (callbacks != null) {
                        for (BluetoothManagerCallback callback : callbacks) {
                            callback.onHfpAudioStateChanged(device, hfpAudioStatus);
                        }
                    }

                    switch (hfpAudioStatus) {

                        case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                            ZLogger.d(true, "ACTION_AUDIO_STATE_CHANGED: STATE_AUDIO_CONNECTED");
                            Logger.d(logSession, "ACTION_AUDIO_STATE_CHANGED: STATE_AUDIO_CONNECTED");
                            break;
                        case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                            ZLogger.d(true, "ACTION_AUDIO_STATE_CHANGED: STATE_AUDIO_CONNECTING");
                            Logger.d(logSession, "ACTION_AUDIO_STATE_CHANGED: STATE_AUDIO_CONNECTING");
                            break;
                        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                            ZLogger.d(true, "ACTION_AUDIO_STATE_CHANGED: STATE_AUDIO_DISCONNECTED");
                            Logger.d(logSession, "ACTION_AUDIO_STATE_CHANGED: STATE_AUDIO_DISCONNECTED");
                            break;
                        default:
                            ZLogger.d(true, "ACTION_AUDIO_STATE_CHANGED: " + prevHfpAudioStatus + " > " + hfpAudioStatus);

                    }
                    break;
                //for Input
                case INPUT_PROFILE_ACTION_CONNECTION_STATE_CHANGED:
                    // Input-device connection changes are only logged; no callbacks are called for
                    // them.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothProfile.STATE_CONNECTED:
                            ZLogger.i(true, " INPUT_DEVICE Connected!");
                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                            ZLogger.i(true, "INPUT_DEVICE Connecting!");
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            ZLogger.i(true, "INPUT_DEVICE Disconnected!");
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            ZLogger.i(true, "INPUT_DEVICE Disconnecting!");
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs a scan on its own thread: it restarts discovery, then waits on discoverLock for up to
     * timeoutSeconds seconds before clearing discovering and cancelling the scan. A wake on the
     * lock ends the wait early with the same cleanup. When timeoutSeconds is left at 0, wait(0)
     * lasts until the lock is notified.
     */
    public class DiscoverThread extends Thread {
        public int timeoutSeconds;

        public void run() {
            ZLogger.d(true, "DiscoverThread start");


            if (bluetoothAdapter.isDiscovering() == true) {
                bluetoothAdapter.cancelDiscovery();
            }
            foundDevices.clear();
            bluetoothAdapter.startDiscovery();

            synchronized (discoverLock) {
                discovering = true;
                try {
                    // For example, timeoutSeconds 8 waits at most 8000 ms.
                    discoverLock.wait(1000 * timeoutSeconds);
                    ZLogger.d(true, "discovery timeout");
                    discovering = false;

                    if (bluetoothAdapter.isDiscovering() == true) {
                        bluetoothAdapter.cancelDiscovery();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ZLogger.d(true, "discoverThread end");
        }
    }

    /**
     * Background timer that sleeps timeoutSeconds seconds and then sets the adapter to
     * connectable-only scan mode, ending discoverability. For example, 30 sleeps 30000 ms first,
     * and an interrupt during the sleep skips the mode change.
     */
    public class createTimerForRadioDiscoverableCancel extends Thread {
        public int timeoutSeconds;

        public createTimerForRadioDiscoverableCancel(int timeout) {
            this.timeoutSeconds = timeout;
        }

        public void run() {
            try {
                Thread.sleep(timeoutSeconds * 1000);
                ReflectionHelper.setScanMode(bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
