package com.realsil.bee2.image;

/**
 * A file indicator holds one bit per sub-file bit number; -1 enables all.
 */
public class SubFileIndicator {

    public static boolean isIndicatorEnabled(int fileIndicator, int bitNumber) {
        // The unsigned shift keeps bit 31 usable. Bit numbers outside 0..31 are never enabled, so
        // -1 enables exactly 0..31.
        return bitNumber >= 0 && bitNumber < 32 && ((fileIndicator >>> bitNumber) & 0x01) != 0;
    }
}
