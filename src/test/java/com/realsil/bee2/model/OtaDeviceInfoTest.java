/*
 * Checks how OtaDeviceInfo.parse reads each field of a device-info packet, and how the image
 * versions set afterwards are looked up by bit number in BinFactory.checkImageVersion. Each input
 * is built byte by byte, so every expected value can be traced to its position in the array.
 */
package com.realsil.bee2.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.realsil.bee2.DfuException;
import com.realsil.bee2.image.BinFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device info the upgrade decides on, and the image versions it checks files against. */
@RunWith(RobolectricTestRunner.class)
public class OtaDeviceInfoTest {

    @Test
    public void parseReadsEveryFieldLittleEndian() {
        OtaDeviceInfo info = new OtaDeviceInfo(2);
        // Byte 0 is icType and byte 1 is otaVersion. Flag byte 0x07 turns on buffer check and AES
        // with mode 1. Bytes 4-5 (0x00 0x02), read low byte first, give 512, and the last four
        // bytes give the indicator 0x81.
        info.parse(new byte[]{5, 1, 0x07, 1, 0x00, 0x02, 3, 2, 100, (byte) 0x81, 0x00, 0x00, 0x00});
        assertEquals(5, info.icType);
        assertEquals(1, info.otaVersion);
        assertTrue(info.isBufferCheckEnabled());
        assertTrue(info.isAesEncryptEnabled());
        assertEquals(1, info.getAesEncryptMode());
        assertEquals(1, info.appFreeBank);
        assertEquals(512, info.maxBufferchecksize);
        assertEquals(3, info.getUpdateMechanism());
        assertEquals(2, info.updateIndicator);
        assertEquals(100, info.otaTempBufferSize);
        assertEquals(0x81, info.imageVersionIndicator);

        OtaDeviceInfo plain = new OtaDeviceInfo(2);
        // A three-byte packet is still accepted, and a zero flag byte leaves both features off.
        plain.parse(new byte[]{5, 0, 0});
        assertFalse(plain.isBufferCheckEnabled());
        assertFalse(plain.isAesEncryptEnabled());
    }

    @Test
    public void imageVersionsAreKeyedByTheBitNumberThatUpdatesThem() throws Exception {
        OtaDeviceInfo info = new OtaDeviceInfo(2);
        // image 0 in bank 0 (updated by bit 0x10), image 3 standalone (bit 3)
        info.parse(new byte[]{5, 1, 0, 0, 0, 1, 0, 0, 0, (byte) 0xC1, 0, 0, 0});
        // Two four-byte little-endian values, 0x10 and 0x30, one for each image the indicator 0xC1
        // lists, in that order.
        info.setImageVersionValues(new byte[]{0x10, 0, 0, 0, 0x30, 0, 0, 0});
        assertEquals(2, info.getImageVersionInfos().size());
        assertEquals(0x10, info.getImageVersionInfos().get(0).getBitNumber());
        assertEquals(3, info.getImageVersionInfos().get(1).getBitNumber());

        assertTrue(BinFactory.checkImageVersion(0x10, 0x10, info));
        // No image is keyed by bit 0, so there is nothing to compare and the check passes.
        assertTrue(BinFactory.checkImageVersion(0, 0x01, info));
        try {
            // 0x2F is below the 0x30 stored for bit 3, so this call must throw. fail() raises an
            // AssertionError, which the catch below does not take, and the cast makes any
            // exception other than DfuException fail the test.
            BinFactory.checkImageVersion(3, 0x2F, info);
            fail("lower version passed");
        } catch (Exception e) {
            assertEquals(278, ((DfuException) e).getErrorNumber());
        }
    }
}
