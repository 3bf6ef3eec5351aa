package com.realsil.bee2.image;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A pack file holding several images. Its header, little-endian: 2-byte signature 0x474D ("MG"),
 * icType (1 byte), a reserved byte, a 4-byte indicator with bit n set for each image of bit
 * number n; then, per set bit in rising order, 12 bytes: start offset in the file, size and
 * version (4 bytes each).
 */
public class MergeFileManager {
    public static final int PACK_SIGNATURE = 0x474D;

    private final FileInputStream mInputStream;
    private final int icType;
    private final List<SubFileInfo> subFiles = new ArrayList<>();

    /**
     * Reads the 8-byte header, then one 12-byte entry per set indicator bit. It throws IOException
     * on a wrong signature or a short file, since readFully throws EOFException. On success the
     * stream stays open and belongs to this manager until close().
     */
    private MergeFileManager(String path, FileInputStream inputStream) throws IOException {
        mInputStream = inputStream;
        DataInputStream in = new DataInputStream(inputStream);
        byte[] header = new byte[8];
        in.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // Masked to read the signature unsigned. Bytes 0x4D 0x47 at offsets 0 and 1 read
        // little-endian as 0x474D.
        if ((buffer.getShort(0) & 0xFFFF) != PACK_SIGNATURE) {
            throw new IOException("not a pack file");
        }
        // header[3] is the reserved byte and is skipped; the indicator starts at offset 4.
        icType = header[2] & 0xFF;
        int indicator = buffer.getInt(4);
        byte[] entry = new byte[12];
        // Entries follow in rising bit order, so the k-th entry belongs to the k-th set bit. An
        // indicator of 0x00000005 means two entries: bit 0, then bit 2.
        for (int bit = 0; bit < 32; bit++) {
            if (SubFileIndicator.isIndicatorEnabled(indicator, bit)) {
                in.readFully(entry);
                ByteBuffer e = ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN);
                // Offset, size and version are read as signed ints, so values above 0x7FFFFFFF
                // come out negative.
                subFiles.add(new SubFileInfo(path, bit, e.getInt(0), e.getInt(4), e.getInt(8)));
            }
        }
    }

    /** The pack file at path, or null when it is no pack file or cannot be read. */
    public static MergeFileManager getMergeFileManager(String path) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            return new MergeFileManager(path, inputStream);
        } catch (IOException e) {
            ZLogger.v("no pack file: " + e.getMessage());
            // On failure no manager owns the stream, so it is closed here. A close error is
            // dropped, and the caller only sees null.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }

    public int getIcType() {
        return icType;
    }

    public List<SubFileInfo> getSubFileArrayList() {
        // This is the manager's own list, not a copy.
        return subFiles;
    }

    /**
     * Returns null when the indicator has no such bit. Each bit is read at most once, so a match
     * is unique.
     */
    public SubFileInfo getSubFileByType(int bitNumber) {
        for (SubFileInfo subFile : subFiles) {
            if (subFile.bitNumber == bitNumber) {
                return subFile;
            }
        }
        return null;
    }

    public BaseBinInputStream getBinInputStreamByType(int bitNumber) {
        SubFileInfo subFile = getSubFileByType(bitNumber);
        // Each call returns a new stream, or null when the bit is absent.
        return subFile != null ? subFile.getBinInputStream(icType) : null;
    }

    /**
     * Closes only the stream that read the header; streams from getBinInputStreamByType go by path
     * and are not closed here.
     */
    public void close() throws IOException {
        mInputStream.close();
    }
}
