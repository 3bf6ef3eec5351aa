/*
 * Formats each byte as two uppercase hex digits through a lookup table, with an optional separator
 * between bytes; both public methods share one private loop.
 */
package com.realsil.sdk.core.utility;

/**
 * Bytes to hex text.
 */
public class DataConverter {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** "0A1B2C"; null gives null. */
    public static String bytes2Hex(byte[] data) {
        return bytes2Hex(data, "");
    }

    /** "0A 1B 2C"; null gives null. */
    public static String bytes2HexWithSeparate(byte[] data) {
        return bytes2Hex(data, " ");
    }

    private static String bytes2Hex(byte[] data, String separator) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // The high nibble comes first, then the low. The mask after the shift drops the sign
            // bits, so byte 0xAF gives "AF".
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }
}
