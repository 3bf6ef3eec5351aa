/*
 * Tests the demo app's link handling with simulated earphones. It covers the status, version and
 * battery labels; standard GATT reads reaching OnDeviceEventListener; device-info requests
 * reaching OnDeviceInfoCallBack; a KwBluetoothDevice copied through a Parcel; pending and silent
 * connections; a device-name filter read from a config file; startup without permissions; and
 * teardown of receivers, links and singletons. Each test starts a Phone, and tearDown closes it
 * unless the test has already torn down and set it to null.
 */
package com.obvabex.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.os.Parcel;

import com.obvabex.gattsdk.gatt.GattManager;
import com.obvabex.gattsdk.gatt.KwBluetoothDevice;
import com.obvabex.gattsdk.gatt.KwBluetoothBroadcastReceiver;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.manager.KwManager;
import com.obvabex.ota.listener.OnDeviceInfoCallBack;
import com.obvabex.otademo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ota.core.OtaController;
import earphone.FrameProtocol;
import earphone.Phone;
import earphone.SimulatedEarphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The earphone's link, its version and battery, and teardown. */
@RunWith(RobolectricTestRunner.class)
public class OtaManagerTest {
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.close();
        }
    }

    /** The battery level and the software and firmware revisions the event listener gets. */
    private List<String> standardReads() {
        // CopyOnWriteArrayList because callbacks add to it while waitFor reads it.
        List<String> events = new CopyOnWriteArrayList<>();
        KwManager.getInstance(phone.app).registerOnDeviceEventListener(new OnDeviceEventListener() {
            public void onDeviceVersion(byte[] version, String name, String address) { }
            public void onBattery(int lv, int chg, String name, String address) { }
            public void onAudioData(byte[] data, String name, String address) { }
            // Only the three reads that come from standard characteristics are recorded.
            public void onBatteryFromUUID(int lv, String name, String address) { events.add("level " + lv); }
            public void onDeviceVersionFromUUID(String v, String name, String address) { events.add("sw " + v); }
            public void onDeviceFirmwareVersionFromUUID(String v, String name, String address) { events.add("fw " + v); }
        });
        return events;
    }

    @Test
    public void connectionShowsStatusVersionAndBatteryAndChoosesTheChip() throws Exception {
        phone = Phone.start();
        SimulatedEarphone earphone = new SimulatedEarphone("R22-IBLV2", "11:22:33:44:55:66", 0x06);
        FrameProtocol frames = earphone.protocol(FrameProtocol.class);
        // The level and charge the earphone reports, which are then checked on the battery label.
        frames.level = 76;
        frames.charge = 3;
        phone.connect(earphone);
        phone.waitFor(() -> !phone.text(R.id.tv_version_info).isEmpty()
                && !phone.text(R.id.tv_battery_info).isEmpty(), 5000);
        // version bytes 0x06 0x11 0x22 .. 0xFF: bytes 0-2, then 12-14, then 9-10
        assertEquals("061122_CCDDEE_99AA", phone.text(R.id.tv_version_info));
        assertEquals("precenage=76,voltage=3", phone.text(R.id.tv_battery_info));
        // An earphone built with 0x06 makes the controller choose upgrade type 3.
        assertEquals(3, OtaController.instance.mUpgradeType);
    }

    @Test
    public void deviceInfoRequestsReachTheCallbackAndStandardReadsTheEventListener() throws Exception {
        phone = Phone.start();
        List<String> events = standardReads();
        SimulatedEarphone earphone = new SimulatedEarphone("RC1035", "11:22:33:44:55:67", 0x10);
        phone.connect(earphone);
        // Waits for all three standard reads and both labels, so every connect-time read is done
        // before the callback is registered.
        phone.waitFor(() -> events.size() == 3 && !phone.text(R.id.tv_battery_info).isEmpty()
                && !phone.text(R.id.tv_version_info).isEmpty(), 5000);
        assertTrue(events.containsAll(List.of("level 80", "sw SW-1.0", "fw FW-2.0")));

        List<String> info = new CopyOnWriteArrayList<>();
        OtaManager manager = OtaManager.getInstance(phone.app);
        manager.registerOnDeviceInfoCallBack(new OnDeviceInfoCallBack() {
            public void onDeviceVersionInfo(byte[] version, BluetoothDevice device) { info.add("version " + version[0]); }
            public void onDeviceBatteryInfo(int percent, int battery, BluetoothDevice device) { info.add("battery " + percent + "," + battery); }
        });
        // Changed after connecting, so a 55 in the callback shows a fresh request.
        earphone.protocol(FrameProtocol.class).level = 55;
        manager.getDeviceVersion();
        manager.getBatteryInfo();
        // 16 is 0x10, the value the earphone was built with.
        phone.waitFor(() -> info.containsAll(List.of("version 16", "battery 55,1")), 5000);
    }

    @Test
    public void anExtraDescriptorAndAnUnreadableBatteryLevelGiveOneRequestAndTheOtherReads() throws Exception {
        phone = Phone.start();
        List<String> events = standardReads();
        SimulatedEarphone earphone = new SimulatedEarphone("RC1035", "11:22:33:44:55:73", 0x06);
        // a user description beside the notify characteristic's CCCD, a battery level that only notifies
        FrameProtocol frames = new FrameProtocol(0x06) {
            @Override
            public List<BluetoothGattService> services() {
                List<BluetoothGattService> services = super.services();
                services.get(0).getCharacteristic(NOTIFY).addDescriptor(new BluetoothGattDescriptor(
                        UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ));
                BluetoothGattService battery = SimulatedEarphone.service("0000180f-0000-1000-8000-00805f9b34fb");
                SimulatedEarphone.characteristic(battery, "00002a19-0000-1000-8000-00805f9b34fb",
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                services.set(1, battery);
                return services;
            }
        };
        // Puts the altered protocol in place of the earphone's default one before connecting.
        earphone.protocols.set(0, frames);
        phone.connect(earphone);
        phone.waitFor(() -> events.containsAll(List.of("sw SW-1.0", "fw FW-2.0"))
                && !phone.text(R.id.tv_version_info).isEmpty(), 8000);
        earphone.settle();
        Thread.sleep(300);
        // The extra descriptor must not cause a second version request.
        assertEquals(1, frames.requests.stream().filter(r -> r[0] == FrameProtocol.TYPE_VERSION).count());
        // The level cannot be read, so only the two revision events arrive.
        assertEquals(2, events.size());
    }

    @Test
    public void aCopyFromAParcelConnectsAndDropsRequestsItCannotSend() throws Exception {
        phone = Phone.start();
        SimulatedEarphone earphone = new SimulatedEarphone("RC1035", "11:22:33:44:55:74", 0x10);
        phone.connect(earphone);
        Parcel parcel = Parcel.obtain();
        // A round trip through a Parcel yields a separate KwBluetoothDevice from the connected
        // one.
        parcel.writeParcelable(OtaController.instance.mKwDevice, 0);
        parcel.setDataPosition(0);
        KwBluetoothDevice copy = parcel.readParcelable(KwBluetoothDevice.class.getClassLoader());
        parcel.recycle();
        // The copy carries over status 5.
        assertEquals(5, copy.getDeviceStatus());
        // The copy cannot send these requests, and the test expects both calls to return without
        // throwing.
        copy.getDeviceVersion();
        copy.getBatteryInfo();
        // Connecting the copy's own device must bring its status back to 5.
        copy.device.connect(phone.app, earphone.device);
        phone.waitFor(() -> copy.getDeviceStatus() == 5, 5000);
        copy.device.closeGatt();
    }

    @Test
    public void aDeviceThatDisconnectsWhileItsGattIsPendingIsClosed() throws Exception {
        phone = Phone.start();
        SimulatedEarphone pending = new SimulatedEarphone("KMSWand", "11:22:33:44:55:75", 0x02);
        // The earphone never answers, so its GATT is still pending when the HID disconnect
        // arrives.
        pending.answersConnect = false;
        pending.connectHid(phone.app);
        phone.waitFor(() -> !pending.links.isEmpty(), 5000);
        pending.disconnectHid(phone.app);
        phone.idle();
        pending.settle();
        // The pending link must be closed and none left behind.
        assertTrue(pending.links.isEmpty());
    }

    @Test
    public void disconnectAndTimeoutShowOnTheStatusLabel() throws Exception {
        phone = Phone.start();
        SimulatedEarphone earphone = new SimulatedEarphone("RC1035", "11:22:33:44:55:68", 0x02);
        phone.connect(earphone);
        earphone.disconnectHid(phone.app);
        // After the disconnect, the status label shows the device name, a comma and the disconnect
        // text.
        phone.waitFor(() -> phone.text(R.id.tv_device_status).equals("RC1035,断开"), 5000);

        SimulatedEarphone silent = new SimulatedEarphone("KMSWand", "11:22:33:44:55:69", 0x02);
        // With no answer, the label switches to the name and the error text within eight seconds.
        silent.answersConnect = false;
        silent.connectHid(phone.app);
        phone.waitFor(() -> phone.text(R.id.tv_device_status).equals("KMSWand,异常"), 8000);
    }

    @Test
    public void limitNameInTheConfigIgnoresUnlistedDevices() throws Exception {
        phone = Phone.start();
        File conf = File.createTempFile("ObvabexBLE", ".conf");
        try (FileWriter w = new FileWriter(conf)) {
            w.write("{\"limit name\": true, \"deviceName\": [\"Listed Remote\"]}");
        }
        // Points the filter's first config path at the temp file and reloads it; the JSON turns on
        // name limiting with one allowed name.
        com.obvabex.gattsdk.gatt.config.FunctionConfig filter = GattManager.instance.connector.deviceFilter;
        filter.CONFIG_PATH[0] = conf.getPath();
        filter.loadConfig();

        SimulatedEarphone other = new SimulatedEarphone("Other Remote", "11:22:33:44:55:70", 0x02);
        other.connectHid(phone.app);
        phone.idle();
        other.settle();
        // The unlisted device gets no link, and the status label stays empty.
        assertTrue(other.links.isEmpty());
        assertEquals("", phone.text(R.id.tv_device_status));
        // The listed device still connects after the filter is loaded.
        phone.connect(new SimulatedEarphone("Listed Remote", "11:22:33:44:55:71", 0x02));
        conf.delete();
    }

    @Test
    public void startsWithoutTheLocationPermission() throws Exception {
        phone = Phone.startWithoutPermissions();
        assertEquals("2021_0201_1100", phone.text(R.id.tv_apkVersion));
        // Without permissions the app never creates KwManager.
        assertNull(KwManager.instance);
    }

    @Test
    public void destroyUnregistersReceiversClosesGattAndClearsSingletons() throws Exception {
        phone = Phone.start();
        SimulatedEarphone earphone = new SimulatedEarphone("R22-IBLV2", "11:22:33:44:55:72", 0x21);
        phone.connect(earphone);
        // Drives the activity through pause, stop and destroy.
        phone.controller.pause().stop().destroy();
        phone.idle();
        // No KwBluetoothBroadcastReceiver may remain registered after destroy.
        for (ShadowApplication.Wrapper w : shadowOf(phone.app).getRegisteredReceivers()) {
            BroadcastReceiver r = w.getBroadcastReceiver();
            assertFalse(r instanceof KwBluetoothBroadcastReceiver);
        }
        assertTrue(earphone.links.isEmpty());
        assertNull(OtaManager.instance);
        assertNull(OtaController.instance);
        assertNull(KwManager.instance);
        assertNull(GattManager.instance);
        // Set to null so that tearDown does not close the phone a second time.
        phone = null;
        SimulatedEarphone.removeAll();
    }
}
