/*
 * Turns broadcast actions from the BLE service into calls on an OtaWorkflow. This steers an OTA
 * session from GATT connection through service discovery and characteristic lookup to a first
 * identify write. Two flags carry state between broadcasts. discoveryStarted lets one
 * services-discovered broadcast per connection run the lookup. characteristicFound gates the
 * identify write on the later find-characteristic broadcast. Incoming data is routed by
 * characteristic UUID to the notify or version handler, and disconnects reset both flags.
 */
package com.bk.bk3435.receiver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.List;

import bkota.app.core.ota.OtaWorkflow;
import bkota.app.core.log.AppLog;

import com.bk.bk3435.obvabex.KwBluetoothLeService;

public class BluetoothBroadCastReceiver extends BroadcastReceiver {

	public OtaWorkflow workflow;
	public boolean characteristicFound = false;
	public boolean discoveryStarted = false;
	public BluetoothBroadCastReceiver(OtaWorkflow workFlow) {
		AppLog.debug("====================BluetoothBroadCastReceiver");
		workflow = workFlow;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.info("action :"+action);
		if(action.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")){
			AppLog.info("go to discovered service");
			// Cleared on each new connection so the next services-discovered broadcast runs the
			// characteristic lookup again.
			discoveryStarted = false;
			workflow.gotoDiscoveredService();
		}else if(action.equals("com.example.bluetooth.le.ACTION_DATA_WRITE_FAIL")){
			// Write results are passed on as standard GATT status codes, so the workflow sees them
			// in the same form a GATT callback would report.
			workflow.onWriteCharacteristicStatus(BluetoothGatt.GATT_FAILURE);
		}else if(action.equals("com.example.bluetooth.le.ACTION_DATA_WRITE_SUCCESS")){
			workflow.onWriteCharacteristicStatus(BluetoothGatt.GATT_SUCCESS);
		}else if(action.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")){
			// Repeated services-discovered broadcasts within one connection are ignored until a
			// connect or disconnect clears discoveryStarted.
			if(!discoveryStarted){
				AppLog.info("go to find characteristic");
				discoveryStarted = true;
				characteristicFound = false;
				
				List<BluetoothGattService> gattServices = workflow.gotoGetSupportedGattServices();
				// This result decides whether the later ACTION_GATT_FIND_CHARACTERISTIC broadcast
				// sends the identify write.
				characteristicFound = workflow.gotoFindCharacteristic(gattServices);
				if(characteristicFound){//If have found the read and write characteristic, then write
					characteristicFound = true;
				}else{
					characteristicFound = false;
				}
			}
		}else if(action.equals("com.example.bluetooth.le.ACTION_GATT_FIND_CHARACTERISTIC")){
			// Without a successful lookup in the services-discovered step, this broadcast does
			// nothing.
			if(characteristicFound){
				AppLog.info("start write data to remote(0)");
				// The identify payload is a single byte, 0x00.
				byte[] data = new byte[1];
				data[0] = (byte) 0x0;
				workflow.gotoWriteOTAIdentfy(data);
			}
		}else if("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_FAIL".equals(action)){
			AppLog.error("DISCOVERED_FAIL get service fail");
			Toast.makeText(context,("Get Service Fail"), Toast.LENGTH_SHORT).show();
		}else if(action.equals("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")){
			
			String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
			byte[] data_byte = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_BYTE");
			String uuid = intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID");


			AppLog.info("EXTRA_DATA : "+data+
					"\nEXTRA_DATA_BYTE : "+data_byte+
					"\nEXTRA_UUID : "+uuid);

			// Matching uses the string form of the UUID constants; data from any other
			// characteristic is only logged.
			if(uuid.equals(KwBluetoothLeService.OTA_NOTIFY_UUID.toString())){
				AppLog.info("come to GETOTANotifyData");
				workflow.GETOTANotifyData(data_byte);
			}else if(uuid.equals(KwBluetoothLeService.VERSION_UUID.toString())){
				AppLog.info("come to GETVersionData");
				workflow.GETVersionData(data_byte);
			}

		}else if(action.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")){
			AppLog.warn("device is disconnect");
			// Both flags are cleared so a reconnect must repeat discovery and lookup before any
			// identify write is sent.
			discoveryStarted = false;
			characteristicFound = false;
			if(workflow.isOTADone())
			{
				AppLog.info("1.isOTADone is true");
			}
		}
		else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
			AppLog.info("****** ACTION_ACL_CONNECTED *****");
		}else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){

			AppLog.warn("****** ACTION_ACL_DISCONNECTED *****");
			if(workflow.isOTADone())
			{
				AppLog.info("2.isOTADone is true");
			}

		}

	}

}
