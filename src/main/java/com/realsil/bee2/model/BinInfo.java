/*
 * A plain holder whose public fields are filled and read elsewhere with no checks; its only logic
 * is toString, which counts the two stream lists.
 */
package com.realsil.bee2.model;

import com.realsil.bee2.image.BaseBinInputStream;
import com.realsil.bee2.image.SubFileInfo;

import java.util.List;
import java.util.Locale;

/**
 * What BinFactory found in a .bin file: every readable image and those that pass the filters.
 */
public class BinInfo {
    public String path;
    public String fileName;
    public long fileSize;
    public boolean isPackFile;
    /**
     * Kept as a byte, so toString's %02x prints it as two hex digits, while widening it to an int
     * elsewhere reads it as negative above 0x7F.
     */
    public byte icType;
    public int version;
    public List<SubFileInfo> subFileInfos;
    public List<SubFileInfo> supportSubFileInfos;
    public List<BaseBinInputStream> mBinInputStreams;
    public List<BaseBinInputStream> supportBinInputStreams;

    @Override
    public String toString() {
        // A null stream list counts as zero images, so a partly filled info still prints.
        return String.format(Locale.US, "BinInfo{%s, size=%d, pack=%b, icType=0x%02x, version=0x%08x, images=%d, supported=%d}",
                path, fileSize, isPackFile, icType, version,
                mBinInputStreams == null ? 0 : mBinInputStreams.size(),
                supportBinInputStreams == null ? 0 : supportBinInputStreams.size());
    }
}
