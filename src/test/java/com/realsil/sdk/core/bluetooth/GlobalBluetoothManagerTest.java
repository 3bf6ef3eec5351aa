/*
 * Drives GlobalBluetoothManager against Robolectric's shadow adapter and devices. The test plays
 * the system's part by sending the broadcasts Android would send and then running the main looper
 * so they are delivered. Calls that block, such as enableBT, run on a worker thread while the test
 * answers them, and discovery timeouts are checked by moving the main looper's clock forward. Each
 * test takes the manager through the static initial/getInstance pair, and tearDown closes it.
 */
package com.realsil.sdk.core.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** GlobalBluetoothManager on Robolectric's Bluetooth; the test plays the system's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class GlobalBluetoothManagerTest {
    /**
     * Address of the main test device; the airOrder arrays below hold the same six bytes, last
     * byte first.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private Application app;
    private BluetoothAdapter adapter;
    private GlobalBluetoothManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalBluetoothManager.initial(app);
        manager = GlobalBluetoothManager.getInstance();
        // With the handler on the main looper, delayed work such as the discovery timeout runs
        // only when a test idles that looper.
        manager.setupHandler(new Handler(Looper.getMainLooper()));
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    }

    @After
    public void tearDown() {
        manager.close();
        // Leaves no closed manager in the static field for the next test.
        GlobalBluetoothManager.instance = null;
    }

    /** Runs call on a worker; once it waits, sends the adapter state Android would send. */
    private boolean callAndAnswer(Callable<Boolean> call, int state) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(call);
        Thread worker = new Thread(task);
        worker.start();
        long end = System.currentTimeMillis() + 2000;
        // A worker in TIMED_WAITING is taken to be blocked waiting for the state change; after 2
        // seconds the broadcast is sent anyway.
        while (worker.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // The receiver runs only when the main looper is idled, so the worker sees the new state
        // only after this; get then waits at most 2 seconds for the result.
        shadowOf(Looper.getMainLooper()).idle();
        return task.get(2, TimeUnit.SECONDS);
    }

    @Test
    public void enableAndDisableSwitchTheAdapter() throws Exception {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertTrue(callAndAnswer(manager::enableBT, BluetoothAdapter.STATE_ON));
        // The adapter itself reports on, so enableBT switched it and did not only wait for the
        // broadcast.
        assertTrue(adapter.isEnabled());
        assertTrue(callAndAnswer(manager::disableBT, BluetoothAdapter.STATE_OFF));
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
    }

    @Test
    public void discoveryRunsUntilItsTimeout() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertFalse(manager.startDiscovery(10));
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        assertTrue(manager.startDiscovery(10));
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice(ADDRESS);
        for (int i = 0; i < 2; i++) {
            // The same device is reported twice, and only one entry is kept.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, manager.foundDevices.size());

        // a new scan drops the first one's timeout
        assertTrue(manager.startDiscovery(10));
        // Worked timing with a 10-second timeout: the first scan, started at 0 s, would end at 10
        // s; this one starts at 6 s. At 12 s discovery is still on, so the old timeout was
        // dropped, and at 16 s the new one has ended it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(adapter.isDiscovering());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(adapter.isDiscovering());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:AA:BB:CD")));
        shadowOf(Looper.getMainLooper()).idle();
        // A device reported after the scan has ended is not added, and the first scan's device is
        // no longer in the list.
        assertTrue(manager.foundDevices.isEmpty());
    }

    @Test
    public void createBondBondsNewDevicesOnly() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // With createdBond set, the shadow's createBond succeeds for this device.
        shadowOf(device).setCreatedBond(true);
        byte[] airOrder = {(byte) 0xCC, (byte) 0xBB, (byte) 0xAA, 0x22, 0x11, 0x00};
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // With the adapter off, no bond is attempted and the state stays none.
        assertFalse(manager.createBond(airOrder));
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        assertTrue(manager.createBond(airOrder));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());

        // a bonded device gets no new bond attempt (which would fail here: createdBond false)
        BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:AA:BB:CD");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(manager.createBond(bonded.getAddress()));
    }

    @Test
    public void broadcastsReachTheCallbacks() {
        List<String> events = new ArrayList<>();
        manager.addManagerCallback(new BluetoothManagerCallback() {
            public void onBluetoothStateChaned(BluetoothDevice device, int state) {
                events.add("adapter " + state);
            }

            public void onBondStateChanged(BluetoothDevice device, int bondState) {
                events.add(device.getAddress() + " bond " + bondState);
            }

            public void onA2dpStateChanged(BluetoothDevice device, int state) {
                events.add(device.getAddress() + " a2dp " + state);
            }

            public void onHfpConnectionStateChanged(BluetoothDevice device, int state) {
                events.add(device.getAddress() + " hfp " + state);
            }

            public void onHfpAudioStateChanged(BluetoothDevice device, int state) {
                events.add(device.getAddress() + " hfp audio " + state);
            }
        });
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // 11 and 13 are Android's BOND_BONDING and STATE_TURNING_OFF. Comparing the whole list
        // also shows that no A2DP or HFP callback fired and that events arrive in send order.
        assertEquals(List.of(ADDRESS + " bond 11", "adapter 13"), events);
    }

    @Test
    public void unBondGivesUpOnABondThatDoesNotClear() throws Exception {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice stuck = adapter.getRemoteDevice(ADDRESS); // no created bond: removeBond fails
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:AA:BB:CD");
        shadowOf(stuck).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(other).setCreatedBond(true);
        // Both devices are listed as bonded, so unBondAllDevices has to deal with both; airOrder
        // below names the stuck one.
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(stuck, other)));
        byte[] airOrder = {(byte) 0xCC, (byte) 0xBB, (byte) 0xAA, 0x22, 0x11, 0x00};
        for (Callable<Boolean> call : List.<Callable<Boolean>>of(manager::unBondAllDevices, () -> manager.unBondDevice(airOrder))) {
            FutureTask<Boolean> task = new FutureTask<>(call);
            Thread worker = new Thread(task);
            // Daemon worker, so a call that never returns cannot keep the JVM alive after get
            // times out.
            worker.setDaemon(true);
            worker.start();
            // Each call must report false within 10 seconds, because the stuck device's bond never
            // clears.
            assertFalse(task.get(10, TimeUnit.SECONDS));
        }
        // The device whose removal works ends unbonded even though the call as a whole reported
        // false.
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
    }

    @Test
    public void resetWithoutAnAdapterReturnsFalse() {
        // The flag is static, so the finally block restores it for the tests that follow. The
        // manager here is built with its constructor, not through initial.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            GlobalBluetoothManager none = new GlobalBluetoothManager(app);
            none.setupHandler(new Handler(Looper.getMainLooper()));
            assertFalse(none.reset());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }
}
