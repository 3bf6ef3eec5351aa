/*
 * Checks that calcCrc16 covers only the given range: the nine digits at offset 2 must give 0x29B1,
 * whatever the two leading bytes are.
 */
package com.realsil.sdk.core.algorithm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CRC16Test {

    @Test
    public void checkValueOverARange() {
        byte[] data = "xx123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x29B1, CRC16.calcCrc16(data, 2, 9));
    }
}
