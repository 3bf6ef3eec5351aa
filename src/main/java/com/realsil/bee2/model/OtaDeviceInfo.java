/*
 * Holds what a target device reports before an upgrade, filled in pieces: parse decodes the info
 * characteristic, the setters take MAC, versions and PnP ID read separately, and
 * setImageVersionValues turns the joined version bytes into ImageVersionInfo entries using
 * imageVersionIndicator, so it must follow parse. The flag getters derive settings from flags, and
 * the whole object parcels with the version list rebuilt from its raw bytes.
 */
package com.realsil.bee2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.realsil.bee2.DfuConstants;
import com.realsil.bee2.ota.ImageVersionIndicator;
import com.realsil.bee2.ota.ImageVersionInfo;
import com.realsil.sdk.core.utility.DataConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the device tells about itself before an upgrade. parse() takes the device info
 * characteristic, little-endian:
 * [0] icType, [1] otaVersion, [2] flags (bit0 buffer check, bit1 AES, bit2 AES mode: 0 first
 * block of a packet, 1 every whole block), [3] appFreeBank, [4..5] maxBufferchecksize,
 * [6] updateMechanism (1 sequential, 3 concurrent), [7] updateIndicator, [8] otaTempBufferSize
 * (4 KiB units), [9..12] imageVersionIndicator (2 bits per image, see ImageVersionIndicator).
 * Fields beyond a shorter value keep their defaults.
 */
public class OtaDeviceInfo implements Parcelable {

    /** The link the info was read over (2: GATT). */
    public int protocolType;
    /** Until the device tells, the Bee type that BinFactory also assumes. */
    public int icType = DfuConstants.IC_BEE;
    public int otaVersion;
    public int flags;
    public int appFreeBank;
    public int maxBufferchecksize;
    public int updateMechanism;
    public int updateIndicator;
    /**
     * A stored 2 stands for 8 KiB, since the units are 4 KiB; no conversion happens here.
     */
    public int otaTempBufferSize;
    public int imageVersionIndicator;
    private byte[] deviceMac;
    private int patchVersion;
    private int appVersion;
    private int patchExtensionVersion;
    private byte[] pnpId;
    private byte[] imageVersionValues;
    /**
     * Replaced with a new list on each setImageVersionValues call.
     */
    private List<ImageVersionInfo> imageVersionInfos = new ArrayList<>();

    public OtaDeviceInfo(int protocolType) {
        this.protocolType = protocolType;
    }

    public void parse(byte[] value) {
        // A null value changes nothing, so every field keeps its earlier value.
        if (value == null) {
            return;
        }
        // Each field is read only when the value is long enough to hold it; a 6-byte value sets
        // icType through maxBufferchecksize and leaves the rest untouched.
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        int length = value.length;
        if (length >= 1) icType = value[0] & 0xFF;
        if (length >= 2) otaVersion = value[1] & 0xFF;
        if (length >= 3) flags = value[2] & 0xFF;
        if (length >= 4) appFreeBank = value[3] & 0xFF;
        // Masked to read unsigned: bytes 0x00 0x01 at [4..5] give 0x0100 = 256.
        if (length >= 6) maxBufferchecksize = buffer.getShort(4) & 0xFFFF;
        if (length >= 7) updateMechanism = value[6] & 0xFF;
        if (length >= 8) updateIndicator = value[7] & 0xFF;
        if (length >= 9) otaTempBufferSize = value[8] & 0xFF;
        // The four bytes land as one int whose bit pairs setImageVersionValues reads, lowest pair
        // first for image 0.
        if (length >= 13) imageVersionIndicator = buffer.getInt(9);
    }

    public boolean isBufferCheckEnabled() {
        return (flags & 0x01) != 0;
    }

    public boolean isAesEncryptEnabled() {
        return (flags & 0x02) != 0;
    }

    public int getAesEncryptMode() {
        // flags 0x05 gives buffer check on, AES off and mode 1.
        return (flags >> 2) & 0x01;
    }

    public int getUpdateMechanism() {
        return updateMechanism;
    }

    public byte[] getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(byte[] deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public int getPatchExtensionVersion() {
        return patchExtensionVersion;
    }

    public void setPatchExtensionVersion(int patchExtensionVersion) {
        this.patchExtensionVersion = patchExtensionVersion;
    }

    public void setPnpId(byte[] pnpId) {
        this.pnpId = pnpId;
    }

    /**
     * The joined values of the image version characteristics: a 4-byte little-endian version for
     * each image the indicator marks present, in image order. An image in bank 0 is updated by
     * the file of bit number i + 0x10, any other by bit number i; its version is keyed by that.
     */
    public void setImageVersionValues(byte[] values) {
        imageVersionValues = values;
        // A new list on each call drops entries from any earlier call; a null value leaves it
        // empty.
        imageVersionInfos = new ArrayList<>();
        if (values == null) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(values).order(ByteOrder.LITTLE_ENDIAN);
        // Stops after 16 images, the most that 32 indicator bits describe at two bits each, or
        // when fewer than 4 bytes remain, so a short value yields fewer entries.
        for (int i = 0; i < 16 && buffer.remaining() >= 4; i++) {
            int indicator = (imageVersionIndicator >> (i * 2)) & 0x03;
            if (indicator == ImageVersionIndicator.IMAGE_INDICATOR_NOT_EXIST) {
                // Absent images take no bytes: the next present image reads the next 4.
                continue;
            }
            // Image 2 in bank 0 becomes bit number 0x12; in any other bank it stays 2.
            int bitNumber = indicator == ImageVersionIndicator.IMAGE_INDICATOR_EXIST_BANK_0 ? i + 0x10 : i;
            imageVersionInfos.add(new ImageVersionInfo(bitNumber, indicator, buffer.getInt()));
        }
    }

    public List<ImageVersionInfo> getImageVersionInfos() {
        return imageVersionInfos;
    }

    /**
     * Reads in writeToParcel's order; imageVersionIndicator comes before the raw version bytes, so
     * setImageVersionValues rebuilds the list from the parcelled indicator.
     */
    protected OtaDeviceInfo(Parcel in) {
        protocolType = in.readInt();
        icType = in.readInt();
        otaVersion = in.readInt();
        flags = in.readInt();
        appFreeBank = in.readInt();
        maxBufferchecksize = in.readInt();
        updateMechanism = in.readInt();
        updateIndicator = in.readInt();
        otaTempBufferSize = in.readInt();
        imageVersionIndicator = in.readInt();
        deviceMac = in.createByteArray();
        patchVersion = in.readInt();
        appVersion = in.readInt();
        patchExtensionVersion = in.readInt();
        pnpId = in.createByteArray();
        setImageVersionValues(in.createByteArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(protocolType);
        dest.writeInt(icType);
        dest.writeInt(otaVersion);
        // The flags parameter hides the field, so the field needs this.
        dest.writeInt(this.flags);
        dest.writeInt(appFreeBank);
        dest.writeInt(maxBufferchecksize);
        dest.writeInt(updateMechanism);
        dest.writeInt(updateIndicator);
        dest.writeInt(otaTempBufferSize);
        dest.writeInt(imageVersionIndicator);
        dest.writeByteArray(deviceMac);
        dest.writeInt(patchVersion);
        dest.writeInt(appVersion);
        dest.writeInt(patchExtensionVersion);
        dest.writeByteArray(pnpId);
        // Only the raw bytes are written; the receiving side derives the ImageVersionInfo list
        // again.
        dest.writeByteArray(imageVersionValues);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OtaDeviceInfo> CREATOR = new Creator<OtaDeviceInfo>() {
        @Override
        public OtaDeviceInfo createFromParcel(Parcel in) {
            return new OtaDeviceInfo(in);
        }

        @Override
        public OtaDeviceInfo[] newArray(int size) {
            return new OtaDeviceInfo[size];
        }
    };

    @Override
    public String toString() {
        // icType is printed by name through DfuConstants.parseIcType, and MAC and PnP ID as hex.
        return String.format(Locale.US, "OtaDeviceInfo{protocolType=%d, %s, otaVersion=%d, bufferCheck=%b, aes=%b(mode %d), "
                        + "appFreeBank=%d, maxBufferCheckSize=%d, updateMechanism=%d, updateIndicator=%d, otaTempBufferSize=%d, "
                        + "imageVersionIndicator=0x%08x, mac=%s, patch=0x%x, app=0x%x, patchExtension=0x%x, pnpId=%s, images=%s}",
                protocolType, DfuConstants.parseIcType(icType), otaVersion, isBufferCheckEnabled(), isAesEncryptEnabled(),
                getAesEncryptMode(), appFreeBank, maxBufferchecksize, updateMechanism, updateIndicator, otaTempBufferSize,
                imageVersionIndicator, DataConverter.bytes2Hex(deviceMac), patchVersion, appVersion, patchExtensionVersion,
                DataConverter.bytes2Hex(pnpId), imageVersionInfos);
    }
}
