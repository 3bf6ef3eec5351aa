package com.realsil.sdk.core.algorithm;

/**
 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR
 * ("123456789" gives 0x29B1).
 */
public class CRC16 {

    public static int calcCrc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        // offset + length must stay within data, or the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Bits shifted above 16 never reach the lower ones; the final mask drops them.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
