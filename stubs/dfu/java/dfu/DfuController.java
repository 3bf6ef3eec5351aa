/*
 * Stand-in for the DfuController of Realsil's prebuilt Bee1 DFU library (not available here). It
 * reads a Bee1 image (BinFileReader's format: header and image) or, for a merge file (MergeFile's
 * format), the section the mode picks (18: 0, 19: 4, else 1), in 20-byte packets on its own
 * thread, and reports to its DfuListener the process states, the percent of the bytes read, then
 * onSuccess, or onError when it cannot read them. The bytes go nowhere: the simulated earphone
 * has no Bee1 DFU service.
 */
package dfu;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

public class DfuController {
    public static final int PROCESS_OPENED = 257;
    public static final int PROCESS_SENDING = 258;
    public static final int PROCESS_SENT = 262;
    public static final int ERROR_READ_FILE = 1;
    static final int PACKET = 20;

    private final DfuListener listener;
    /** The mode last set: 0 stops a transfer; the mode picks a merge file's section. */
    private int state;
    /** Pause between packets in microseconds when configured; -1 none. */
    private int interval = -1;
    private boolean log = true;
    private Thread transfer;

    DfuController(DfuListener listener) {
        this.listener = listener;
    }

    /** Makes a controller and hands it to the listener. */
    public static void initialize(Context context, DfuListener listener) {
        listener.onStatusChanged(true, new DfuController(listener));
    }

    /** Mode 0 stops the running transfer; other modes are refused while one runs. */
    public synchronized boolean setMode(int mode) {
        if (mode != 0 && transfer != null) {
            return false;
        }
        state = mode;
        if (mode == 0) {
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
            if (!report(() -> listener.onProcessStateChanged(PROCESS_OPENED), false)
                    || !report(() -> listener.onProcessStateChanged(PROCESS_SENDING), false)) {
                return;
            }
            byte[] packet = new byte[PACKET];
            long percent = -1;
            for (long sent = 0; sent < total; ) {
                int n = (int) Math.min(PACKET, total - sent);
                in.readFully(packet, 0, n);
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
                if (sent * 100 / total != percent) {
                    final int p = (int) (percent = sent * 100 / total);
                    if (logging) {
                        Log.d("dfu", address + " sent " + sent + "/" + total + " of " + path);
                    }
                    if (!report(() -> listener.onProgressChanged(p), false)) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            Log.e("dfu", "cannot read " + path + ": " + e);
            report(() -> listener.onError(ERROR_READ_FILE), true);
            return;
        }
        final int r = result;
        if (report(() -> listener.onProcessStateChanged(PROCESS_SENT), false)) {
            report(() -> listener.onSuccess(r), true);
        }
    }

    /** Reports unless the transfer was stopped; last ends it. */
    private synchronized boolean report(Runnable event, boolean last) {
        if (transfer != Thread.currentThread()) {
            return false;
        }
        event.run();
        if (last) {
            transfer = null;
        }
        return true;
    }
}
