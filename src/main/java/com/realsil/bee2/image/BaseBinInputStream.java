package com.realsil.bee2.image;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

/**
 * An image in a .bin stream: the 12-byte bin header, which each chip's subclass parses from
 * headBuf, then the image data, read only up to remainSizeInBytes().
 * <p>
 * A stream may start with a 512-byte MP header ahead of the bin header: items of a 2-byte type,
 * a 1-byte length and the value (little-endian), up to a type 0 or the block's end; type 1
 * image id (2 bytes), 2 image version (4), 3 data length, bin header included (4), 4 OTA
 * version (1). It is recognised by a first item of type 1 and length 2.
 */
public abstract class BaseBinInputStream extends InputStream {

    public static final int BIN_HEADER_LENGTH = 12;
    public static final int MP_HEADER_LENGTH = 512;

    public InputStream mInputStream;
    /**
     * With an MP header this first receives the MP header's opening bytes, then is filled again
     * with the bin header.
     */
    public byte[] headBuf = new byte[BIN_HEADER_LENGTH];

    public byte icType;
    public byte otaFlag;
    public int flashAddr;
    public int imageId;
    public int imageVersion;
    public int crc16;
    public int imageSize;

    /** From the MP header; 0 without one. */
    public int otaVersion;
    public boolean mpDataLengthEnabled;
    public int dataLength;
    private boolean mpHeaders;

    /** Image data bytes read so far, the bin header not counted. */
    public int bytesRead;

    public BaseBinInputStream(InputStream inputStream) {
        mInputStream = inputStream;
        // Runs in the constructor, before a subclass's own field initialisers; afterwards the
        // stream stands at the image data.
        parseBinFileHeader();
    }

    /**
     * Reads the MP header, if any, and the bin header into headBuf. A stream shorter than that
     * throws its EOFException undeclared.
     */
    @SneakyThrows
    public void parseBinFileHeader() {
        readFully(headBuf, 0, BIN_HEADER_LENGTH);
        // Bytes 01 00 02 are an item of type 1 with length 2, the MP header's opening item; a bin
        // header starting so would be taken for one.
        if ((headBuf[0] & 0xFF) == 1 && headBuf[1] == 0 && headBuf[2] == 2) {
            byte[] mpHeader = new byte[MP_HEADER_LENGTH];
            // The 12 bytes already read start the MP header, so only the other 500 are read.
            System.arraycopy(headBuf, 0, mpHeader, 0, BIN_HEADER_LENGTH);
            readFully(mpHeader, BIN_HEADER_LENGTH, MP_HEADER_LENGTH - BIN_HEADER_LENGTH);
            parseMpHeader(mpHeader);
            // The bin header follows the 512-byte block.
            readFully(headBuf, 0, BIN_HEADER_LENGTH);
        }
    }

    private void parseMpHeader(byte[] mpHeader) {
        mpHeaders = true;
        ByteBuffer buffer = ByteBuffer.wrap(mpHeader).order(ByteOrder.LITTLE_ENDIAN);
        // Fewer than 3 bytes cannot hold a type and length.
        while (buffer.remaining() >= 3) {
            int type = buffer.getShort() & 0xFFFF;
            int length = buffer.get() & 0xFF;
            // A length past the block's end stops parsing; items read so far are kept.
            if (type == 0 || length > buffer.remaining()) {
                break;
            }
            int start = buffer.position();
            switch (type) {
                case 1:
                    imageId = buffer.getShort() & 0xFFFF;
                    break;
                case 2:
                    imageVersion = buffer.getInt();
                    break;
                case 3:
                    dataLength = buffer.getInt();
                    mpDataLengthEnabled = true;
                    // The data length includes the bin header: 4108 gives imageSize 4096.
                    imageSize = dataLength - BIN_HEADER_LENGTH;
                    break;
                case 4:
                    otaVersion = buffer.get() & 0xFF;
                    break;
                default:
                    break;
            }
            // Moves on by the stated length, so unknown types and longer items are passed over.
            buffer.position(start + length);
        }
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        int total = 0;
        // Loops because read may return fewer bytes than asked.
        while (total < len) {
            int n = mInputStream.read(b, off + total, len - total);
            if (n < 0) {
                throw new EOFException("bin file shorter than its header");
            }
            total += n;
        }
    }

    public boolean hasMpHeaders() {
        return mpHeaders;
    }

    /** Image data bytes not yet read. */
    public abstract int remainSizeInBytes();

    /** The 12-byte bin header as it stands in the file. */
    public byte[] getHeaderBuf() {
        return headBuf;
    }

    /** The bin is identified by its image id. */
    public int getBinId() {
        return imageId;
    }

    public int getImageId() {
        return imageId;
    }

    public int getImageVersion() {
        return imageVersion;
    }

    public byte getIcType() {
        return icType;
    }

    /** Image data size in bytes, the bin header not counted. */
    public int getImageSize() {
        // Read plus unread stays the same while reading.
        return bytesRead + remainSizeInBytes();
    }

    @Override
    public int read() throws IOException {
        // Stops at the image end even if the stream holds more bytes.
        if (remainSizeInBytes() <= 0) {
            return -1;
        }
        int b = mInputStream.read();
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    /** Fills b[off, off + len) as far as the image goes; -1 when no image data is left. */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // Capped at the image bytes left; with none left the result is -1.
        int wanted = Math.min(len, remainSizeInBytes());
        int total = 0;
        while (total < wanted) {
            int n = mInputStream.read(b, off + total, wanted - total);
            if (n < 0) {
                // A stream ending early returns what was read so far.
                break;
            }
            total += n;
        }
        bytesRead += total;
        // -1 only when nothing was read, as InputStream requires.
        return total > 0 ? total : -1;
    }

    public int read(byte[] b, int len) throws IOException {
        return read(b, 0, len);
    }

    /** One full packet of b.length bytes, or what is left of the image. */
    public int readPacket(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public long skip(long n) throws IOException {
        // Never skips past the image end; a negative remainder skips nothing.
        long skipped = mInputStream.skip(Math.min(n, Math.max(0, remainSizeInBytes())));
        bytesRead += (int) skipped;
        return skipped;
    }

    @Override
    public void close() throws IOException {
        mInputStream.close();
    }
}
