/*
 * Checks that AesJni encrypts exactly one 16-byte block taken from inside a larger packet, using a
 * key and plaintext whose ciphertext is known.
 */
package com.realsil.bee2.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AES of image blocks, checked against FIPS-197's AES-256 example (appendix C.3). */
@RunWith(RobolectricTestRunner.class)
public class AesJniTest {

    /**
     * Turns each pair of hex digits into one byte; an odd last digit is dropped.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void encryptsOneBlockAtAnOffsetWithTheKnownVector() {
        AesJni aes = new AesJni();
        assertFalse(aes.aesInit(3, new byte[16]));
        assertTrue(aes.aesInit(3, hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f")));
        byte[] packet = hex("AAAA" + "00112233445566778899aabbccddeeff" + "BB");
        // Offset 2 skips the AAAA prefix and length 16 stops before the trailing BB, so only the
        // plaintext block is encrypted.
        assertArrayEquals(hex("8ea2b7ca516745bfeafc49904b496089"), aes.aesEncrypt(packet, 2, 16));
    }
}
