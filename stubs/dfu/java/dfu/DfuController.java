/*
 * Stand-in for the DfuController of Realsil's prebuilt Bee1 DFU library (not available here). On
 * its own thread it reads a Bee1 image (BinFileReader's format: header and image) or, for a merge
 * file (MergeFile's format), the section the mode picks (18: 0, 19: 4, else 1), opens its own GATT
 * connection to the device and writes those bytes to the DFU characteristic (DFU_DATA of
 * DFU_SERVICE) in 20-byte packets, each after the previous write's callback. It reports to its
 * DfuListener the process states, the percent of the bytes the device acknowledged, then
 * onSuccess after the last one; or onError: ERROR_READ_FILE when it cannot read them,
 * ERROR_CONNECTION when the link does not come up or lacks the DFU service, ERROR_TRANSFER when the
 * link drops or a write fails before the end.
 */
package dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public class DfuController {
    public static final int PROCESS_OPENED = 257;
    public static final int PROCESS_SENDING = 258;
    public static final int PROCESS_SENT = 262;
    public static final int ERROR_READ_FILE = 1;
    public static final int ERROR_CONNECTION = 2;
    public static final int ERROR_TRANSFER = 3;
    static final UUID DFU_SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    static final UUID DFU_DATA = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    static final int PACKET = 20;
    /** How long the device may take for each step of the link. */
    static final long TIMEOUT_MS = 3000;
    /** Events of the link, from the GATT callback to the transfer. */
    private static final int CONNECTED = 1, DISCOVERED = 2, WRITTEN = 3, FAILED = 4;

    private final Context context;
    private final DfuListener listener;
    /** The mode last set: 0 stops a transfer; the mode picks a merge file's section. */
    private int state;
    /** Pause between packets in microseconds when configured; -1 none. */
    private int interval = -1;
    private boolean log = true;
    private Thread transfer;

    DfuController(Context context, DfuListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Makes a controller and hands it to the listener. */
    public static void initialize(Context context, DfuListener listener) {
        listener.onStatusChanged(true, new DfuController(context.getApplicationContext(), listener));
    }

    /** Mode 0 stops the running transfer; other modes are refused while one runs. */
    public synchronized boolean setMode(int mode) {
        if (mode != 0 && transfer != null) {
            return false;
        }
        state = mode;
        if (mode == 0 && transfer != null) {
            transfer.interrupt();
            transfer = null;
        }
        return true;
    }

    public synchronized int getState() {
        return state;
    }

    /** With on, the transfer waits connectionInterval microseconds after each packet (-1: not at all). */
    public synchronized void configure(boolean on, int connectionInterval) {
        interval = on ? connectionInterval : -1;
    }

    /** Switches the progress log. */
    public synchronized void enable(boolean on) {
        log = on;
    }

    /** Starts sending the file to the device; false while a transfer runs, without a path or for a bad address. */
    public synchronized boolean startDfu(String address, String path) {
        if (transfer != null || path == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        transfer = new Thread(() -> send(address, path), "dfu");
        transfer.start();
        return true;
    }

    private void send(String address, String path) {
        int result = 0;
        byte[] data;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            MergeFile merge = null;
            try {
                merge = new MergeFile(path);
            } catch (IOException notMerge) {
                // a plain image
            }
            long total;
            if (merge != null) {
                int mode = getState();
                result = mode == 18 ? 0 : mode == 19 ? 4 : 1;
                if (result >= merge.sections.length) {
                    throw new IOException("no section " + result);
                }
                in.readFully(new byte[merge.getSection(result).offset]);
                total = merge.getSection(result).size & 0xFFFFFFFFL;
            } else {
                in.mark(BinFileReader.HEADER);
                byte[] header = new byte[BinFileReader.HEADER];
                in.readFully(header);
                in.reset();
                total = BinFileReader.HEADER + (BinFileReader.le(header, 0, 4) & 0xFFFFFFFFL);
            }
            data = new byte[(int) total];
            in.readFully(data);
        } catch (IOException e) {
            Log.e("dfu", "cannot read " + path + ": " + e);
            report(() -> listener.onError(ERROR_READ_FILE), true);
            return;
        }
        if (!report(() -> listener.onProcessStateChanged(PROCESS_OPENED), false)) {
            return;
        }
        BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothGatt gatt = adapter == null ? null
                : adapter.getRemoteDevice(address).connectGatt(context, false, new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        boolean up = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
                        events.add(up ? CONNECTED : FAILED);
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        events.add(status == BluetoothGatt.GATT_SUCCESS ? DISCOVERED : FAILED);
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                        events.add(status == BluetoothGatt.GATT_SUCCESS ? WRITTEN : FAILED);
                    }
                });
        int error;
        try {
            error = transfer(gatt, events, address, path, data);
        } catch (InterruptedException stopped) {
            return;
        } finally {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }
        if (error != 0) {
            Log.e("dfu", address + " transfer of " + path + " failed: " + error);
            report(() -> listener.onError(error), true);
            return;
        }
        final int r = result;
        if (report(() -> listener.onProcessStateChanged(PROCESS_SENT), false)) {
            report(() -> listener.onSuccess(r), true);
        }
    }

    /**
     * Writes the data to the device's DFU characteristic, a packet after each acknowledged one;
     * 0 when all were acknowledged, else the error. InterruptedException when the transfer was stopped.
     */
    private int transfer(BluetoothGatt gatt, BlockingQueue<Integer> events, String address, String path, byte[] data)
            throws InterruptedException {
        if (gatt == null || next(events) != CONNECTED || !gatt.discoverServices() || next(events) != DISCOVERED) {
            return ERROR_CONNECTION;
        }
        BluetoothGattService service = gatt.getService(DFU_SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(DFU_DATA);
        if (characteristic == null) {
            return ERROR_CONNECTION;
        }
        if (!report(() -> listener.onProcessStateChanged(PROCESS_SENDING), false)) {
            throw new InterruptedException();
        }
        long percent = -1;
        for (int sent = 0; sent < data.length; ) {
            int n = Math.min(PACKET, data.length - sent);
            if (stopped()) {
                throw new InterruptedException();
            }
            if (gatt.writeCharacteristic(characteristic, Arrays.copyOfRange(data, sent, sent + n),
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothGatt.GATT_SUCCESS
                    || next(events) != WRITTEN) {
                return ERROR_TRANSFER;
            }
            sent += n;
            int pause;
            boolean logging;
            synchronized (this) {
                pause = interval;
                logging = log;
            }
            if (pause > 0) {
                LockSupport.parkNanos(pause * 1000L);
            }
            if (sent * 100L / data.length != percent) {
                final int p = (int) (percent = sent * 100L / data.length);
                if (logging) {
                    Log.d("dfu", address + " sent " + sent + "/" + data.length + " of " + path);
                }
                if (!report(() -> listener.onProgressChanged(p), false)) {
                    throw new InterruptedException();
                }
            }
        }
        return 0;
    }

    /** The next event of the link; FAILED when none comes in time. */
    private static int next(BlockingQueue<Integer> events) throws InterruptedException {
        Integer event = events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return event == null ? FAILED : event;
    }

    private synchronized boolean stopped() {
        return transfer != Thread.currentThread();
    }

    /** Reports unless the transfer was stopped; last ends it. */
    private synchronized boolean report(Runnable event, boolean last) {
        if (stopped()) {
            return false;
        }
        event.run();
        if (last) {
            transfer = null;
        }
        return true;
    }
}
