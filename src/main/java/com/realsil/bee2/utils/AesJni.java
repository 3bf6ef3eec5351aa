package com.realsil.bee2.utils;

import com.realsil.sdk.core.logger.ZLogger;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block encryption of image data (ECB, one 16-byte block at a time, no padding).
 */
public class AesJni {

    private Cipher mCipher;

    /**
     * type 1, 2 or 3 selects AES-128, -192 or -256, keyed with the first 16, 24 or 32 bytes of
     * key. False for another type, a short key or a cipher error.
     */
    public boolean aesInit(int type, byte[] key) {
        // The key needs 8 + 8 × type bytes: 16, 24 or 32 for types 1, 2 or 3. Longer keys are cut
        // to that length.
        if (type < 1 || type > 3 || key == null || key.length < 8 + 8 * type) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8 + 8 * type), "AES"));
            // Set only on success, so a failed init keeps any earlier cipher.
            mCipher = cipher;
            return true;
        } catch (GeneralSecurityException e) {
            ZLogger.e("aesInit: " + e);
            return false;
        }
    }

    /** The 16-byte block data[offset, offset + 16) encrypted; len must be 16. Null before aesInit. */
    public byte[] aesEncrypt(byte[] data, int offset, int len) {
        // ECB keeps no state between calls, so each block encrypts alone. The result is a new
        // 16-byte array, and data is left as it was.
        if (mCipher == null || len != 16) {
            return null;
        }
        try {
            return mCipher.doFinal(data, offset, len);
        } catch (GeneralSecurityException e) {
            ZLogger.e("aesEncrypt: " + e);
            return null;
        }
    }
}
