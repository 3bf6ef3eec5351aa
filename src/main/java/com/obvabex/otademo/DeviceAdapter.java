/*
 * Backs a list view with the DeviceItem entries in the public devices list. Rows are inflated once
 * and recycled, and each row's position doubles as its item id.
 */
package com.obvabex.otademo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of ScanActivity's list: each shows a device's name and address; getItem gives the
 * BluetoothDevice itself.
 */
public class DeviceAdapter extends BaseAdapter {
    public ArrayList<DeviceItem> devices = new ArrayList<>();
    public Context context;

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the BluetoothDevice, not the DeviceItem, so a click handler must cast getItem's
        // result to BluetoothDevice.
        return devices.get(position).device;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only its two text fields are overwritten for the new
        // position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        DeviceItem item = devices.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.tv_address)).setText(item.address);
        return convertView;
    }
}
