/*
 * Parses the bee header, where each field sits at a fixed offset and icType is set to the IC_BEE
 * constant instead of being read, then reports the payload left from a size given in 4-byte units.
 */
package com.realsil.bee2.image;

import com.realsil.bee2.DfuConstants;
import com.realsil.bee2.utils.LogUtils;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class BinInputStreamBee1 extends BaseBinInputStream {

    public static final String TAG = "BinInputStreamBee1";

    public BinInputStreamBee1(InputStream inputStream) {
        super(inputStream);
        LogUtils.i("new " + TAG);
    }

    @Override
    public void parseBinFileHeader() {
        super.parseBinFileHeader();
        ByteBuffer byteBuffer = ByteBuffer.wrap(headBuf, 0, BIN_HEADER_LENGTH);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        icType = DfuConstants.IC_BEE;// 0x03
        flashAddr = byteBuffer.getShort();// 2byte
        imageId = byteBuffer.getShort();// 2byte
        imageVersion = byteBuffer.getShort();// 2byte
        crc16 = byteBuffer.getShort();// 2byte
        imageSize = byteBuffer.getShort();// 2byte
        // Bytes 10 and 11 are taken directly from headBuf, since the five getShort calls have only
        // consumed bytes 0 to 9. Byte 11 is reserved and is not stored.
        otaFlag = headBuf[10];//1byte
        byte reservedByte = headBuf[11];//1byte

        ZLogger.v(String.format(Locale.US, "flashAddr=0x%04x, imageId=0x%04x, imageVersion=0x%04x, crc16=0x%04x" +
                        ", imageSize=0x%04x(%d), otaFlag=0x%02x",
                flashAddr, imageId, imageVersion, crc16, imageSize, imageSize, otaFlag));
    }

    @Override
    public int remainSizeInBytes() {
        // There is no MP data-length branch here, so an imageSize of 100 means 400 bytes, and with
        // 150 bytes read, 250 remain.
        return (imageSize * 4) - bytesRead;
    }
}
