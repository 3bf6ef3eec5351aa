package bkota.app.core.ota;

import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * The steps of the BK OTA exchange that BluetoothBroadCastReceiver drives from the BLE service's
 * broadcasts.
 */
public interface OtaWorkflow {

	void onWriteCharacteristicStatus(int status);

	/**
	 * The steps follow the broadcasts in order: discover services, list them, find the
	 * characteristics, then write the identify.
	 */
	void gotoDiscoveredService();

	List<BluetoothGattService> gotoGetSupportedGattServices();

	boolean gotoFindCharacteristic(List<BluetoothGattService> gattServices);

	boolean gotoWriteOTAIdentfy(byte[] value);

	void GETOTANotifyData(byte[] value);

	void GETVersionData(byte[] value);

	boolean isOTADone();
}
