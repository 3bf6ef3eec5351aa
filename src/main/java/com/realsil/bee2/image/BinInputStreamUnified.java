/*
 * Reads one fixed twelve-byte little-endian header layout into the inherited image fields after
 * the base class has filled headBuf. There is no MP branch.
 */
package com.realsil.bee2.image;

import com.realsil.bee2.utils.LogUtils;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Unified OTA BIN file parser
 */
public class BinInputStreamUnified extends BaseBinInputStream {

    public static final String TAG = "BinInputStreamOthers";

    public BinInputStreamUnified(InputStream inputStream) {
        super(inputStream);
        LogUtils.i("new BinInputStreamUnified");
    }

    @Override
    public void parseBinFileHeader() {
        super.parseBinFileHeader();
        ByteBuffer byteBuffer = ByteBuffer.wrap(headBuf, 0, BIN_HEADER_LENGTH);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The order of reads defines the offsets: icType 0, otaFlag 1, imageId 2, version 4, crc16
        // 6, size 8.
        icType = byteBuffer.get();// 1byte
        otaFlag = byteBuffer.get();// 1byte
        imageId = byteBuffer.getShort();// 2byte
        imageVersion = byteBuffer.getShort();// 2byte
        crc16 = byteBuffer.getShort();// 2byte
        imageSize = byteBuffer.getInt();// 4byte
        ZLogger.v(String.format(Locale.US, "icType=0x%02x, otaFlag=0x%02x, imageId=0x%04x, version=0x%04x, crc16=0x%04x, imageLength=0x%08x(%d)",
                icType, otaFlag, imageId, imageVersion, crc16, imageSize, imageSize));
    }

    @Override
    public int remainSizeInBytes() {
        // imageSize is a plain byte count with no unit scaling or header subtraction, so 4096 with
        // 1000 bytes read leaves 3096.
        return imageSize - bytesRead;
    }
}
