/*
 * Parses a bee2 bin header in one of two little-endian twelve-byte layouts and works out how many
 * payload bytes remain. When otaVersion is non-zero and MP headers exist, the layout holds a
 * secure version, control flags and a payload length; these are only logged, and otaFlag, imageId,
 * imageVersion and imageSize are left untouched. Otherwise it uses the same otaFlag, id, version,
 * crc and 4-byte size layout as the unified parser. super.parseBinFileHeader runs first so that
 * headBuf is filled.
 */
package com.realsil.bee2.image;

import com.realsil.bee2.utils.LogUtils;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class BinInputStreamBee2 extends BaseBinInputStream {

    public static final String TAG = "BinInputStreamBee2";

    public BinInputStreamBee2(InputStream inputStream) {
        super(inputStream);
        LogUtils.i("new " + TAG);
    }

    @Override
    public void parseBinFileHeader() {
        super.parseBinFileHeader();
        ByteBuffer byteBuffer = ByteBuffer.wrap(headBuf, 0, BIN_HEADER_LENGTH);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        if (otaVersion != 0 && hasMpHeaders()) {
            // only icType and crc16 are taken over from the bin header here
            icType = byteBuffer.get();// 1byte
            byte secure_version = byteBuffer.get();// 1byte
            int ctrl_flag = byteBuffer.getShort();// 2byte
            // This goes into a local so that the inherited imageId is not overwritten in the MP
            // layout, and the read still moves the position on to crc16.
            int headerImageId = byteBuffer.getShort();// 2byte
            crc16 = byteBuffer.getShort();// 2byte
            int payload_len = byteBuffer.getInt();// 4byte
            ZLogger.v(String.format(Locale.US, "icType=0x%02x, secure_version=0x%02x, ctrl_flag=0x%04x, imageId=0x%04x, " +
                            "crc16=0x%04x, payload_len=0x%08x(%d)", icType, secure_version, ctrl_flag, headerImageId,
                    crc16, payload_len, payload_len));

        } else {
            icType = byteBuffer.get();// 1byte
            otaFlag = byteBuffer.get();// 1byte
            imageId = byteBuffer.getShort();// 2byte
            imageVersion = byteBuffer.getShort();// 2byte
            crc16 = byteBuffer.getShort();// 2byte
            imageSize = byteBuffer.getInt();// 4byte
            ZLogger.d(String.format(Locale.US, "icType=0x%02x, otaFlag=0x%02x, imageId=0x%04x, imageVersion=0x%04x, " +
                            "crc16=0x%04x, imageSize=0x%08x(%d)", icType, otaFlag, imageId, imageVersion,
                    crc16, imageSize, imageSize));
        }
    }

    @Override
    public int remainSizeInBytes() {
        // With the MP data length, the header length is taken off dataLength. Otherwise imageSize
        // is already in bytes, with no x4 scaling: 2048 with 512 bytes read leaves 1536.
        if (mpDataLengthEnabled) {
            return dataLength - BIN_HEADER_LENGTH - bytesRead;
        }

        return imageSize - bytesRead;
    }
}
