/*
 * Parses a bbpro image's bin header from the header buffer that the base class fills, then reports
 * how many payload bytes are left to read. parseBinFileHeader has to call super first so that
 * headBuf holds the header before it is wrapped, and every multi-byte field is read little-endian.
 * When otaVersion is non-zero and MP headers are present, the image id, version and size in the
 * header are only logged, so the inherited fields keep the values they had before this call.
 */
package com.realsil.bee2.image;

import com.realsil.bee2.utils.LogUtils;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class BinInputStreamBbpro extends BaseBinInputStream {

    public static final String TAG = "BinInputStreamBbpro";

    public BinInputStreamBbpro(InputStream inputStream) {
        super(inputStream);
        LogUtils.i("new " + TAG);
    }

    @Override
    public void parseBinFileHeader() {
        super.parseBinFileHeader();
        ByteBuffer byteBuffer = ByteBuffer.wrap(headBuf, 0, BIN_HEADER_LENGTH);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        if (otaVersion != 0 && hasMpHeaders()) {
            // only icType, otaFlag and crc16 are taken over from the bin header here
            icType = byteBuffer.get();
            otaFlag = byteBuffer.get();
            // These values go into locals, but they still have to be read so that the buffer
            // position moves on; without these reads, crc16 would be taken from the wrong offset.
            int headerImageId = byteBuffer.getShort();
            int headerImageVersion = byteBuffer.getShort();
            crc16 = byteBuffer.getShort();
            int headerImageSize = byteBuffer.getInt();
            ZLogger.d(String.format(Locale.US, "binHeader: icType=0x%02x, otaFlag=0x%02x, imageId=0x%04x, imageVersion=0x%04x, " +
                            "crc16=0x%04x, imageSize=0x%08x(%d)", icType, otaFlag, headerImageId, headerImageVersion,
                    crc16, headerImageSize, headerImageSize));

        } else {
            icType = byteBuffer.get();// 1byte
            otaFlag = byteBuffer.get();// 1byte
            imageId = byteBuffer.getShort();// 2byte
            imageVersion = byteBuffer.getShort();// 2byte
            crc16 = byteBuffer.getShort();// 2byte
            imageSize = byteBuffer.getInt();// 4byte
            ZLogger.d(String.format(Locale.US, "binHeader: icType=0x%02x, otaFlag=0x%02x, imageId=0x%04x, imageVersion=0x%04x, " +
                            "crc16=0x%04x, imageSize=0x%08x(%d)", icType, otaFlag, imageId, imageVersion,
                    crc16, imageSize, imageSize));
        }
    }

    @Override
    public int remainSizeInBytes() {
        // With the MP data length in use, the total size comes from dataLength minus the header.
        // Otherwise imageSize counts 4-byte units: an imageSize of 256 with 24 bytes read leaves
        // 1024 - 24 = 1000.
        if (mpDataLengthEnabled) {
            return dataLength - BIN_HEADER_LENGTH - bytesRead;
        }

        // bbpro image size, 1 unit = 4 bytes
        return (imageSize * 4) - bytesRead;
    }
}
