/*
 * Runs a Bluetooth LE firmware upgrade by binding to KwBluetoothLeService and passing each
 * OtaWorkflow step to the OtaBinder it returns. setListener stores the progress callback, starts
 * and binds the service, and registers a broadcast receiver that is given this manager. Until
 * onServiceConnected sets otaBinder, the methods that go through it skip their work and return
 * false, null or true, depending on the method. release stops and unbinds the service, unregisters
 * the receiver and clears the shared instance, so the next getInstance builds a new manager.
 */
package com.bk.bk3435.obvabex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import bkota.app.core.ota.OtaWorkflow;
import bkota.app.core.log.AppLog;

import com.bk.bk3435.receiver.BluetoothBroadCastReceiver;
import com.bk.bk3435.sdk.BkUpgradeProcessCallback;

import java.util.List;

public class BkManager implements OtaWorkflow {
	public final String TAG="BkManager ";
	public Context context;
	public Intent intent;
	public OtaBinder otaBinder;
	public String path;
	public BkUpgradeProcessCallback mKwCallback;
	public BluetoothDevice device;
	public BluetoothBroadCastReceiver mBluetoothBroadCastReceiver;
	
	/**
	 * Shared by getInstance and set back to null by release.
	 */
	public static BkManager instance;
	
	/**
	 * Only the first call after startup or after release creates a manager, so the context passed
	 * to later calls is ignored.
	 */
	public static BkManager getInstance(Context context) {
		if (instance == null) {
			synchronized (BkManager.class) {
				if (instance == null) {
					instance = new BkManager(context);
				}
			}
		}
		return instance;
	}

	public BkManager(Context context) {
		this.context = context;
	}

	

	/**
	 * Must be called before prepareUpgrade or startUpgrade: it starts and binds the service, and
	 * otaBinder stays null until onServiceConnected runs, so those calls do nothing until then.
	 */
	public void setListener(BkUpgradeProcessCallback mKwCallback){
		this.mKwCallback = mKwCallback;
		initService();
		registerBLEStatusBroadCast();
	}
	
	private void initService(){
		// A non-null intent means an earlier binding is still open, so calling setListener again
		// drops that binding before making a new one.
		if (intent != null) {
			context.unbindService(connection);
		}
		intent = new Intent();
		intent.setClass(context, KwBluetoothLeService.class);
		// Starting the service as well as binding it keeps it running after unbindService, until
		// release calls stopService.
		context.startService(intent);
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
		
	private void registerBLEStatusBroadCast(){
		// Without this, a second setListener would leave two receivers registered, and each
		// broadcast would reach this manager twice.
		if (mBluetoothBroadCastReceiver != null) {
			context.unregisterReceiver(mBluetoothBroadCastReceiver);
		}
		mBluetoothBroadCastReceiver=new BluetoothBroadCastReceiver(this);
		IntentFilter filter=new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// These actions are matched as exact strings, so the receiver only gets broadcasts sent
		// with these same strings.
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_FIND_CHARACTERISTIC");
		filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction("com.example.bluetooth.le.ACTION_DATA_WRITE_FAIL");
		filter.addAction("com.example.bluetooth.le.ACTION_DATA_WRITE_SUCCESS");
		filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_FAIL");
		filter.addAction("com.example.bluetooth.le.ACTION_NOTIFY_SUCCESS");
		filter.addAction("com.example.bluetooth.le.ACTION_NOTIFY_FAIL");
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		context.registerReceiver(mBluetoothBroadCastReceiver, filter);
	}
	
	@Override
	public void onWriteCharacteristicStatus(int status) {
		// The binder receives 1 for GATT_SUCCESS and 0 for GATT_FAILURE; any other status is
		// ignored and nothing is passed on.
		switch (status) {
		case BluetoothGatt.GATT_SUCCESS:
			if (otaBinder != null) {
				AppLog.info("BkManager write success");
				otaBinder.setWriteResult(1);
			}
			break;
		case BluetoothGatt.GATT_FAILURE:
			if (otaBinder != null) {
				AppLog.error("BkManager write fail");
				otaBinder.setWriteResult(0);
				// error code reported to the callback when a write fails
				mKwCallback.onBkError(BkUpgradeProcessCallback.BK_UPGRADE_ERROR_GATT_FAILURE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The path is stored even while unbound. The method returns true before the service connects,
	 * so true does not mean the device was prepared.
	 */
	public boolean prepareUpgrade(BluetoothDevice device,String path) {
		this.path = path;
		if (otaBinder != null) {
			if(mBluetoothBroadCastReceiver == null){
				AppLog.info("reset registerBLEStatusBroadCast");
			}
			return otaBinder.prepare(device);
		}
		return true;
	}

	public boolean startUpgrade() {
		// path is set only by prepareUpgrade; without that call nothing starts, yet the method
		// still returns true.
		if (otaBinder != null && path != null) {
			otaBinder.setPath(path);
			otaBinder.start();
		}
		return true;
	}

	@Override
	public void gotoDiscoveredService() {
		if (otaBinder != null)
			otaBinder.discoverServices();
	}

	@Override
	public List<BluetoothGattService> gotoGetSupportedGattServices() {
		if (otaBinder != null)
			return otaBinder.getSupportedGattServices();
		return null;
	}

	@Override
	public boolean gotoFindCharacteristic(List<BluetoothGattService> gattServices) {
		if (otaBinder != null) {
			if (otaBinder.findCharacteristic(gattServices)) {
				AppLog.info("BkManager getGattCharacteristic success , remote support OTA function");
				return true;
			} else {
				AppLog.error("BkManager Not Support OTA Function");
			}
		}
		return false;
	}

	/**
	 * The progress callback is read at connect time, which is why setListener stores it before
	 * binding. onServiceDisconnected leaves otaBinder set.
	 */
	public ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLog.error("BkManager onServiceDisconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLog.info("BkManager onServiceConnected");
			// The cast works only if the service returns an OtaBinder from onBind.
			otaBinder = (OtaBinder) service;
			otaBinder.setCallback(mKwCallback);
		}
	};

	@Override
	public boolean gotoWriteOTAIdentfy(byte[] value) {
		// Returns true only when the service is bound and the binder accepts the write.
		if (otaBinder != null) {
			if (otaBinder.writeOtaIdentify(value)) {
				AppLog.info("BkManager android box write data to remote , length is :" + value.length);
				return true;
			}
		}
		return false;
	}

	@Override
	public void GETOTANotifyData(byte[] value) {
		if (otaBinder != null)
			otaBinder.GETOTANotifyData(value);
	}

	public boolean stopUpgrade() {
		AppLog.info("BkManager stopUpgrade");
		// Only clears the service's upgrade flag; the service stays bound and the receiver stays
		// registered.
		KwBluetoothLeService.isUpgrading = false;
		return true;
	}

	/**
	 * 1.如果升级未完成，直接终止升级
	 * 2.把已经注册蓝牙广播注销(一定要在最后执行)
	 */
	public void release() {
		AppLog.info("BkManager 1.stopUpgrade");
		KwBluetoothLeService.isUpgrading = false;
		if (intent != null) {
			context.stopService(intent);
			context.unbindService(connection);
			// Cleared so that a later initService does not unbind a connection that is already
			// gone.
			intent = null;
		}
		AppLog.info("BkManager 2.stopUpgrade");
		if (mBluetoothBroadCastReceiver != null) {
			AppLog.info("BkManager 3.stopUpgrade");
			context.unregisterReceiver(mBluetoothBroadCastReceiver);
			mBluetoothBroadCastReceiver = null;
		}
		// After this, getInstance makes a new manager, which needs setListener again before it can
		// upgrade.
		instance = null; 
	}

	@Override
	public boolean isOTADone() {
		// Returns false while unbound, the same as an upgrade that is not finished.
		if(otaBinder != null){
			AppLog.info("BkManager KwManager isOTADone");
			return otaBinder.isOTADone();
		}
		return false;
	}

	public void getBkVersion(){
		AppLog.info("BkManager getBkVersion()");
		// Sends a one-byte identify value of 0. Whether the write succeeded is not checked.
		byte[] identify = {0};
		gotoWriteOTAIdentfy(identify);
		
	}
	
	@Override
	public void GETVersionData(byte[] value) {
		if (otaBinder != null)
			otaBinder.GETVersionData(value);		
	}



	private void setBlockIndex(int i) {
	}
	
	
}
