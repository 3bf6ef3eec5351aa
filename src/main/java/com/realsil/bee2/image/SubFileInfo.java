package com.realsil.bee2.image;

import java.util.Locale;

/**
 * One image inside a pack file: its bit number, where it starts in the file, its size and
 * version.
 */
public class SubFileInfo {
    public final String filePath;
    public final int bitNumber;
    public final int startAddr;
    public final int size;
    public final int version;

    /**
     * startAddr is the byte offset of this image inside filePath. No field is checked here.
     */
    public SubFileInfo(String filePath, int bitNumber, int startAddr, int size, int version) {
        this.filePath = filePath;
        this.bitNumber = bitNumber;
        this.startAddr = startAddr;
        this.size = size;
        this.version = version;
    }

    /** A new stream on this image, parsed as icType; null when it cannot be opened. */
    public BaseBinInputStream getBinInputStream(int icType) {
        // Goes by filePath and startAddr, not through the pack manager's open stream.
        return BinFactory.openInputStream(filePath, startAddr, icType);
    }

    @Override
    public String toString() {
        // Prints the bit number and address in hex and the size in decimal.
        return String.format(Locale.US, "SubFileInfo{bitNumber=0x%02x, startAddr=0x%08x, size=%d, version=0x%08x}",
                bitNumber, startAddr, size, version);
    }
}
