/*
 * Tracks the transfer of a sequence of image files: initialize starts each file, addBytesSent
 * advances it, isFileSendOver and sendOver move on to the next, and getProgress turns the counts
 * into a percentage; the whole state parcels as seven ints in a fixed order.
 */
package com.realsil.bee2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Progress of the image files of one upgrade: which file is being sent, its id, version and size,
 * and how many of its bytes the device has taken.
 */
public class DfuProgressInfo implements Parcelable {

    /**
     * Zero-based; toString prints it plus one, so index 0 of 3 files shows as file 1/3.
     */
    private int currentFileIndex;
    private int maxFileCount;
    private int curImageId;
    private int curImageVersion;
    private int imageSizeInBytes;
    private int bytesSent;
    private int activeImageSize;

    public DfuProgressInfo() {
    }

    /**
     * Must read the seven ints in the order writeToParcel writes them.
     */
    protected DfuProgressInfo(Parcel in) {
        currentFileIndex = in.readInt();
        maxFileCount = in.readInt();
        curImageId = in.readInt();
        curImageVersion = in.readInt();
        imageSizeInBytes = in.readInt();
        bytesSent = in.readInt();
        activeImageSize = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(currentFileIndex);
        dest.writeInt(maxFileCount);
        dest.writeInt(curImageId);
        dest.writeInt(curImageVersion);
        dest.writeInt(imageSizeInBytes);
        dest.writeInt(bytesSent);
        dest.writeInt(activeImageSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DfuProgressInfo> CREATOR = new Creator<DfuProgressInfo>() {
        @Override
        public DfuProgressInfo createFromParcel(Parcel in) {
            return new DfuProgressInfo(in);
        }

        @Override
        public DfuProgressInfo[] newArray(int size) {
            return new DfuProgressInfo[size];
        }
    };

    /** Starts a new image file: nothing of it sent yet. */
    public void initialize(int imageId, int imageVersion, int imageSizeInBytes) {
        this.curImageId = imageId;
        this.curImageVersion = imageVersion;
        this.imageSizeInBytes = imageSizeInBytes;
        // Only the per-file counters reset; the file index, the file count and activeImageSize
        // carry over.
        this.bytesSent = 0;
    }

    /** The current file is done: the next file becomes current. */
    public void sendOver() {
        currentFileIndex++;
    }

    /** True once the file just sent was the last one. */
    public boolean isLastImageFile() {
        // With maxFileCount 3, three sendOver calls take the index from 0 to 3, and only then is
        // this true; a count of 0 makes it true from the start.
        return currentFileIndex >= maxFileCount;
    }

    public boolean isFileSendOver() {
        // Also true at once when the size is 0 or less.
        return bytesSent >= imageSizeInBytes;
    }

    /** Percent of the current file sent, 0 to 100. */
    public int getProgress() {
        if (imageSizeInBytes <= 0) {
            return 0;
        }
        // The long product avoids int overflow on large sizes, and min caps the result if more
        // bytes were counted than the size; 512 of 2048 bytes gives 51200 / 2048 = 25.
        return (int) Math.min(100, (long) bytesSent * 100 / imageSizeInBytes);
    }

    public int getRemainSizeInBytes() {
        // Negative once bytesSent passes the size.
        return imageSizeInBytes - bytesSent;
    }

    public void addBytesSent(int bytes) {
        bytesSent += bytes;
    }

    public void addImageSizeInBytes(int bytes) {
        // Grows the current size without touching bytesSent, so the percentage drops.
        imageSizeInBytes += bytes;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
    }

    public int getImageSizeInBytes() {
        return imageSizeInBytes;
    }

    public int getCurImageId() {
        return curImageId;
    }

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    public void setCurrentFileIndex(int currentFileIndex) {
        this.currentFileIndex = currentFileIndex;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public void setActiveImageSize(int activeImageSize) {
        this.activeImageSize = activeImageSize;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "DfuProgressInfo{file %d/%d, imageId=0x%04x, version=0x%08x, sent %d/%d (%d%%), activeImageSize=%d}",
                currentFileIndex + 1, maxFileCount, curImageId, curImageVersion, bytesSent, imageSizeInBytes,
                getProgress(), activeImageSize);
    }
}
