/*
 * Lists the phone's bonded Bluetooth devices and opens MainActivity for the one the user taps.
 * onCreate must call initView, setView and addItem in that order: the adapter is created, then
 * attached to the list with this activity as click listener, then filled from findDevices. A tap
 * takes the device at that position from the adapter and passes it to MainActivity as the "device"
 * extra.
 */
package com.obvabex.otademo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvabex.gattsdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class ScanActivity extends Activity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private DeviceAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        initView();
        setView();
        addItem();
    }

    /**
     * Walks the bonded set of the default adapter and skips null entries. It returns null only
     * when the set itself is null, and otherwise a list that may be empty.
     */
    public static ArrayList<BluetoothDevice>findDevices(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices == null) {
            return null;
        }
        Iterator<BluetoothDevice> it = mPairedDevices.iterator();
        ArrayList<BluetoothDevice> mdevices=new ArrayList<BluetoothDevice>();
        while (it.hasNext()) {
            BluetoothDevice mBluetoothDevice;
            mBluetoothDevice = it.next();
                if (mBluetoothDevice != null)
                {
                    LogUtils.v("mBluetoothDevice name is :" +mBluetoothDevice.getName());
                    mdevices.add(mBluetoothDevice);
                }
        }
        return mdevices;
    }



    private void addItem() {
        ArrayList<BluetoothDevice> devices=findDevices();
        // A null result means there is nothing to show, so the list stays empty.
        if (devices == null) {
            return;
        }
        for(BluetoothDevice device:devices){
            LogUtils.v("add Item :"+device.getName());
            // The name and address are copied into the item alongside the device.
            // notifyDataSetChanged after each add refreshes the list once per device.
            DeviceItem item=new DeviceItem(device.getName(), device.getAddress(),device);
            adapter.devices.add(item);
            adapter.notifyDataSetChanged();
        }
    }

    private void setView() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void initView() {
        listView= (ListView) findViewById(R.id.lv_devices);
        adapter=new DeviceAdapter(this);
    }
    //跳转到MainActivity
    private void startMainActivity(BluetoothDevice device){
        Intent intent=new Intent();
        intent.putExtra("device",device);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device= (BluetoothDevice) adapter.getItem(position);
        startMainActivity(device);
    }
}
