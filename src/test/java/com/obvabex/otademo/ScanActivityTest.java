/*
 * Checks the device scan screen with Bluetooth enabled on Robolectric's shadow adapter and two
 * simulated bonded earphones. The test reads the name and address rows the list adapter builds,
 * taps the remote's row, and checks that the started intent targets MainActivity with the tapped
 * device as its "device" extra.
 */
package com.obvabex.otademo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import earphone.SimulatedEarphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The scan screen. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    @After
    public void tearDown() {
        // Clears every simulated earphone, so the bonds made here do not leak into later tests.
        SimulatedEarphone.removeAll();
    }

    @Test
    public void listsBondedDevicesAndATapOpensTheMainScreenWithTheDevice() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bonded before the activity is built, so the list sees both devices when it is set up.
        SimulatedEarphone remote = new SimulatedEarphone("RC1035", "11:22:33:44:55:80", 0x02).bond();
        new SimulatedEarphone("KMSWand", "11:22:33:44:55:81", 0x10).bond();
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_devices);
        // Both bonded devices appear, whatever their third constructor value.
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's order is not fixed here, so the row holding the remote is located by
        // comparing devices.
        int row = list.getAdapter().getItem(0).equals(remote.device) ? 0 : 1;
        TextView name = list.getAdapter().getView(row, null, list).findViewById(R.id.tv_name);
        TextView address = list.getAdapter().getView(row, null, list).findViewById(R.id.tv_address);
        assertEquals("RC1035", name.getText().toString());
        assertEquals("11:22:33:44:55:80", address.getText().toString());

        // Position and id are both the row index; a null view is enough to fire the click
        // listener.
        list.performItemClick(null, row, row);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(remote.device, started.getParcelableExtra("device", BluetoothDevice.class));
    }
}
