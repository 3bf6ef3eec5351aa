package com.realsil.bee2.utils;

/**
 * Levels of the upgrade settings a user can pick.
 */
public class DfuUtils {

    /** Buffer check lengths in bytes, by level. */
    private static final int[] BUFFER_CHECK_LENGTHS = {256, 512, 1024, 2048};
    /** Control speeds in KB/s by level; level 0 sends without speed control. */
    private static final int[] CONTROL_SPEEDS = {0, 10, 20, 40};

    /** An unknown level gives the first length. */
    public static int getBufferCheckLength(int level) {
        // Negative or too-large levels fall back to level 0, so an unknown level checks in
        // 256-byte buffers.
        return level >= 0 && level < BUFFER_CHECK_LENGTHS.length ? BUFFER_CHECK_LENGTHS[level] : BUFFER_CHECK_LENGTHS[0];
    }

    /** An unknown level gives 0 (no speed control). */
    public static int getControlSpeed(int level) {
        return level >= 0 && level < CONTROL_SPEEDS.length ? CONTROL_SPEEDS[level] : 0;
    }

    /**
     * The data packet size for the MTU the device reports: the ATT payload (MTU - 3) in whole
     * 16-byte AES blocks, at least 16. MTU 23 gives 16, MTU 247 gives 240.
     */
    public static int adjustBufferCheckMtuSize(int mtuSize) {
        // Integer division rounds down to whole blocks: MTU 100 gives 97 / 16 * 16 = 96. Below MTU
        // 19 the quotient is 0 and the floor of 16 applies.
        return Math.max(16, (mtuSize - 3) / 16 * 16);
    }
}
