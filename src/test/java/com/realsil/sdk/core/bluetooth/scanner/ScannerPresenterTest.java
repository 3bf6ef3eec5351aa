/*
 * Checks that ScannerPresenter passes LE scan results to its ScannerCallback as
 * ExtendedBluetoothDevice objects while a scan runs, and drops them after scanDevice(false). The
 * test takes the ScanCallback the presenter registered on the shadow scanner and calls it directly
 * in place of the system.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The scan that finds a device in OTA mode by the manufacturer data of its advertisement. */
@RunWith(RobolectricTestRunner.class)
public class ScannerPresenterTest {

    @Test
    public void advertisementsReachTheCallbackUntilTheScanStops() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        List<ExtendedBluetoothDevice> found = new ArrayList<>();
        ScannerPresenter presenter = new ScannerPresenter(RuntimeEnvironment.getApplication(), new ScannerParams(17),
                new ScannerCallback() {
                    @Override
                    public void onNewDevice(ExtendedBluetoothDevice device) {
                        found.add(device);
                    }
                });
        assertTrue(presenter.init());
        assertTrue(presenter.scanDevice(true));
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();

        byte[] mac = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        // Three advertising structures, each a length byte and a type byte: flags (0x01), the
        // complete local name "OTA" (0x09), and manufacturer data (0xFF) whose bytes 0x5D 0x00 are
        // company id 93, low byte first, followed by the six mac bytes.
        byte[] record = {2, 0x01, 0x06, 4, 0x09, 'O', 'T', 'A', 9, (byte) 0xFF, 0x5D, 0x00,
                0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        // The device address is mac in reverse byte order.
        BluetoothDevice device = adapter.getRemoteDevice("66:55:44:33:22:11");
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(record), -40, 0));

        assertEquals(1, found.size());
        assertEquals("OTA", found.get(0).getName());
        assertEquals(device, found.get(0).getDevice());
        SpecScanRecord parsed = SpecScanRecord.parseFromBytes(found.get(0).getScanRecord());
        // The raw record kept on the found device parses again, and the data under id 93 is what
        // follows the company id.
        assertArrayEquals(mac, parsed.getManufacturerSpecificData(93));

        presenter.scanDevice(false);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        // This result goes straight to the old callback object, so the unchanged count shows that
        // the presenter itself ignores results after the stop.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(record), -40, 0));
        assertEquals(1, found.size());
    }
}
