package com.realsil.bee2.ota;

import java.util.Locale;

/**
 * The version of one image on the device, keyed by the bit number of the file that updates it.
 */
public class ImageVersionInfo {
    private final int bitNumber;
    private final int indicator;
    private final int version;

    /**
     * bitNumber is i + 0x10 for an image in bank 0 and i otherwise (see
     * OtaDeviceInfo.setImageVersionValues). indicator is the raw 2-bit value.
     */
    public ImageVersionInfo(int bitNumber, int indicator, int version) {
        this.bitNumber = bitNumber;
        this.indicator = indicator;
        this.version = version;
    }

    public int getBitNumber() {
        return bitNumber;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "bitNumber=0x%02x, indicator=%d, version=0x%08x", bitNumber, indicator, version);
    }
}
