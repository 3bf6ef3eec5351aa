package com.realsil.sdk.core.bluetooth.scanner;

/**
 * How ScannerPresenter scans. The scan type holds the kind of scan in its high nibble (1: LE
 * scan) and the ScanSettings scan mode in its low nibble (0 low power, 1 balanced, 2 low
 * latency); 17 is a balanced LE scan. A scan stops by itself after scanPeriod ms.
 */
public class ScannerParams {
    public static final int SCAN_KIND_LE = 1;

    private final int scanType;
    /**
     * 30 seconds; no setter here changes it.
     */
    private long scanPeriod = 30000;

    public ScannerParams(int scanType) {
        this.scanType = scanType;
    }

    public int getScanKind() {
        // 17 is 0x11, which is kind 1 and mode 1. The mask keeps the kind within 0 to 15, even for
        // a negative scan type.
        return (scanType >> 4) & 0x0F;
    }

    public int getScanMode() {
        return scanType & 0x0F;
    }

    public long getScanPeriod() {
        return scanPeriod;
    }
}
