/*
 * The simulated earphone: a stand-in for a BLE earphone or remote (a device), for runs and tests
 * under Robolectric; not the project's code. It plays the system's part for the device (the HID
 * connection broadcast, bonding) and answers the GATT clients the app opens to its address
 * (through ShadowEarphoneGatt) with the services and replies of the protocols it is given.
 * Callbacks come on the earphone's own radio thread, in order, as Android's binder thread
 * delivers them.
 */
package earphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * State lives in the static registry, in each earphone's protocols and links, and in the per-link
 * flags. Every reply goes through Link.post, which sleeps latencyMs on the single radio thread and
 * drops the work once the link is closed or the radio is shut down, so calls made after close or
 * removeAll get no callback at all.
 */
public class SimulatedEarphone {
    public static final String HID_CONNECTION_STATE_CHANGED =
            "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** GATT status of a link the remote side dropped. */
    public static final int REMOTE_TERMINATED = 0x13;

    static final List<SimulatedEarphone> EARPHONES = new CopyOnWriteArrayList<>();

    public final String name;
    public final String address;
    public final int chip;
    public final BluetoothDevice device;
    public final List<EarphoneProtocol> protocols = new CopyOnWriteArrayList<>();
    public final List<Link> links = new CopyOnWriteArrayList<>();
    /** False: GATT connections are accepted but never come up. */
    public volatile boolean answersConnect = true;
    /** Time the radio takes for each callback, at least a BLE connection interval. */
    public volatile int latencyMs = 8;

    final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "earphone-radio");
        t.setDaemon(true);
        return t;
    });

    /** An earphone of the given chip type (first version byte) that speaks the version and battery frames. */
    public SimulatedEarphone(String name, String address, int chip) {
        this.name = name;
        this.address = address;
        this.chip = chip;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        protocols.add(new FrameProtocol(chip));
        EARPHONES.add(this);
    }

    public SimulatedEarphone with(EarphoneProtocol protocol) {
        protocols.add(protocol);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends EarphoneProtocol> T protocol(Class<T> type) {
        for (EarphoneProtocol p : protocols) {
            if (type.isInstance(p)) {
                return (T) p;
            }
        }
        return null;
    }

    public static SimulatedEarphone find(String address) {
        for (SimulatedEarphone e : EARPHONES) {
            if (e.address.equalsIgnoreCase(address)) {
                return e;
            }
        }
        return null;
    }

    /** Forgets every earphone; their links stop answering. */
    public static void removeAll() {
        for (SimulatedEarphone e : EARPHONES) {
            e.radio.shutdownNow();
        }
        EARPHONES.clear();
    }

    /** Pairs the earphone with the phone, as the system's settings would. */
    public SimulatedEarphone bond() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return this;
    }

    /** The system's broadcast that the HID link to this device came up. */
    public void connectHid(Context context) {
        shadowOf(device).setConnected(true);
        context.sendBroadcast(hidIntent(BluetoothProfile.STATE_CONNECTED));
    }

    /** The system's broadcast that the HID link went down; every GATT link drops with it. */
    public void disconnectHid(Context context) {
        shadowOf(device).setConnected(false);
        dropLinks();
        context.sendBroadcast(hidIntent(BluetoothProfile.STATE_DISCONNECTED));
    }

    private Intent hidIntent(int state) {
        Intent intent = new Intent(HID_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        return intent;
    }

    /** The earphone goes out of range: each open GATT link reports a remote disconnect. */
    public void dropLinks() {
        for (Link link : links) {
            link.post(() -> {
                link.connected = false;
                link.callback.onConnectionStateChange(link.gatt, REMOTE_TERMINATED, BluetoothProfile.STATE_DISCONNECTED);
            });
        }
    }

    /** Waits until every callback already posted on the radio thread has run. */
    public void settle() {
        try {
            radio.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Link attach(BluetoothGatt gatt, ShadowEarphoneGatt shadow, BluetoothGattCallback callback) {
        Link link = new Link(gatt, shadow, callback);
        for (EarphoneProtocol p : protocols) {
            for (BluetoothGattService s : p.services()) {
                shadow.addDiscoverableService(s);
                link.services.add(s);
                link.owners.put(s.getUuid(), p);
            }
        }
        links.add(link);
        link.connect();
        return link;
    }

    /** One GATT client's connection to the earphone. */
    public class Link {
        public final BluetoothGatt gatt;
        final ShadowEarphoneGatt shadow;
        final BluetoothGattCallback callback;
        final List<BluetoothGattService> services = new ArrayList<>();
        final Map<UUID, EarphoneProtocol> owners = new HashMap<>();
        final Set<UUID> notifying = new HashSet<>();
        volatile boolean connected;
        volatile boolean closed;

        Link(BluetoothGatt gatt, ShadowEarphoneGatt shadow, BluetoothGattCallback callback) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.callback = callback;
        }

        public SimulatedEarphone earphone() {
            return SimulatedEarphone.this;
        }

        void post(Runnable r) {
            if (radio.isShutdown()) {
                return;
            }
            radio.execute(() -> {
                try {
                    Thread.sleep(latencyMs);
                } catch (InterruptedException e) {
                    return;
                }
                if (!closed) {
                    r.run();
                }
            });
        }

        /**
         * Returns true even when answersConnect is false, and then no callback ever comes, unlike
         * Android, which reports a failed state change when a direct connect times out.
         */
        boolean connect() {
            if (answersConnect) {
                post(() -> {
                    connected = true;
                    callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                });
            }
            return true;
        }

        void disconnect() {
            post(() -> {
                connected = false;
                callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            });
        }

        void close() {
            closed = true;
            connected = false;
            links.remove(this);
        }

        boolean discoverServices() {
            if (!connected) {
                return false;
            }
            post(shadow::discoverOnRadio);
            return true;
        }

        boolean requestMtu(int mtu) {
            if (!connected) {
                return false;
            }
            // Grants at most 247, whatever the request; on Android the result also depends on what
            // the remote device accepts.
            post(() -> callback.onMtuChanged(gatt, Math.min(mtu, 247), BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        boolean canNotify(BluetoothGattCharacteristic c) {
            return (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
        }

        boolean writeDescriptor(BluetoothGattDescriptor d, byte[] value) {
            if (!connected || value == null) {
                return false;
            }
            final byte[] v = value.clone();
            final BluetoothGattCharacteristic c = d.getCharacteristic();
            post(() -> {
                boolean on = false;
                if (CCCD.equals(d.getUuid())) {
                    on = !Arrays.equals(v, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    if (on) {
                        notifying.add(c.getUuid());
                    } else {
                        notifying.remove(c.getUuid());
                    }
                }
                callback.onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS);
                EarphoneProtocol owner = owner(c);
                if (on && owner != null) {
                    owner.onNotifyEnabled(this, c.getUuid());
                }
            });
            return true;
        }

        /**
         * Never refuses a request while an earlier one is still pending, unlike Android's
         * BluetoothGatt, which returns false while busy, so the app can have many writes in flight
         * here.
         */
        boolean write(BluetoothGattCharacteristic c, byte[] value) {
            int writable = BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            if (!connected || value == null || (c.getProperties() & writable) == 0) {
                return false;
            }
            final byte[] v = value.clone();
            post(() -> {
                callback.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
                EarphoneProtocol owner = owner(c);
                if (owner != null) {
                    owner.onWrite(this, c.getUuid(), v);
                }
            });
            return true;
        }

        boolean read(BluetoothGattCharacteristic c) {
            if (!connected || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                return false;
            }
            post(() -> {
                EarphoneProtocol owner = owner(c);
                byte[] value = owner == null ? null : owner.onRead(this, c.getUuid());
                if (value == null) {
                    callback.onCharacteristicRead(gatt, c, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED);
                } else {
                    c.setValue(value);
                    callback.onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return true;
        }

        /** Sends a notification, if the app switched them on for that characteristic. */
        public void notify(UUID characteristic, byte[] value) {
            final byte[] v = value.clone();
            post(() -> {
                BluetoothGattCharacteristic c = find(characteristic);
                if (c != null && notifying.contains(characteristic)) {
                    c.setValue(v);
                    callback.onCharacteristicChanged(gatt, c, v);
                }
            });
        }

        /** The link drops from the earphone's side. */
        public void drop() {
            post(() -> {
                connected = false;
                callback.onConnectionStateChange(gatt, REMOTE_TERMINATED, BluetoothProfile.STATE_DISCONNECTED);
            });
        }

        EarphoneProtocol owner(BluetoothGattCharacteristic c) {
            return c.getService() == null ? null : owners.get(c.getService().getUuid());
        }

        BluetoothGattCharacteristic find(UUID characteristic) {
            for (BluetoothGattService s : services) {
                BluetoothGattCharacteristic c = s.getCharacteristic(characteristic);
                if (c != null) {
                    return c;
                }
            }
            return null;
        }
    }

    /** A characteristic with a CCCD when it notifies or indicates. */
    public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    public static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }
}
