/*
 * Bundles the settings of one upgrade as a Parcelable so they can be handed between components:
 * plain getters and setters hold the values, and writeToParcel and the Parcel constructor turn
 * them into a stream and back in one fixed field order.
 */
package com.realsil.bee2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.realsil.bee2.core.DfuProfile;

import java.util.Locale;

/**
 * What one upgrade runs with. The defaults are the DfuProfile UUIDs, 20-byte packets, a 256-byte
 * buffer check, every file bit enabled (-1) and normal work mode (0).
 */
public class DfuConfig implements Parcelable {

    private String address;
    private String filePath;
    private int otaWorkMode = 0;
    /**
     * -1 has all 32 bits set, so SubFileIndicator.isIndicatorEnabled is true for every bit number
     * 0 to 31; a value of 0b101 would enable only bit numbers 0 and 2.
     */
    private int fileIndicator = -1;
    private int versionCheckMechanism = 0;
    private int batteryCheckMechanism = 0;
    private int maxPacketSize = 20;
    private int maxBufferCheckSize = 256;
    private boolean speedControlEnabled = false;
    private int controlSpeed = 0;
    private boolean automaticActiveEnabled = false;
    /**
     * Starts null, and a null key stays null through a parcel, since createByteArray reads back
     * what writeByteArray(null) wrote as null.
     */
    private byte[] secretKey;
    /**
     * The UUIDs are kept as strings so they go through a parcel with writeString.
     */
    private String serviceUuid = DfuProfile.DFU_SERVICE_UUID.toString();
    private String dataUuid = DfuProfile.DFU_DATA_UUID.toString();
    private String controlPointUuid = DfuProfile.DFU_CONTROL_POINT_UUID.toString();

    public DfuConfig() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or reordering a field on
     * one side alone shifts every later value.
     */
    protected DfuConfig(Parcel in) {
        address = in.readString();
        filePath = in.readString();
        otaWorkMode = in.readInt();
        fileIndicator = in.readInt();
        versionCheckMechanism = in.readInt();
        batteryCheckMechanism = in.readInt();
        maxPacketSize = in.readInt();
        maxBufferCheckSize = in.readInt();
        // Booleans travel as one byte, written as 1 or 0 and read back as true for any nonzero
        // byte.
        speedControlEnabled = in.readByte() != 0;
        controlSpeed = in.readInt();
        automaticActiveEnabled = in.readByte() != 0;
        secretKey = in.createByteArray();
        serviceUuid = in.readString();
        dataUuid = in.readString();
        controlPointUuid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(filePath);
        dest.writeInt(otaWorkMode);
        dest.writeInt(fileIndicator);
        dest.writeInt(versionCheckMechanism);
        dest.writeInt(batteryCheckMechanism);
        dest.writeInt(maxPacketSize);
        dest.writeInt(maxBufferCheckSize);
        dest.writeByte((byte) (speedControlEnabled ? 1 : 0));
        dest.writeInt(controlSpeed);
        dest.writeByte((byte) (automaticActiveEnabled ? 1 : 0));
        dest.writeByteArray(secretKey);
        dest.writeString(serviceUuid);
        dest.writeString(dataUuid);
        dest.writeString(controlPointUuid);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild a DfuConfig, or an array of them, from a parcel.
     */
    public static final Creator<DfuConfig> CREATOR = new Creator<DfuConfig>() {
        @Override
        public DfuConfig createFromParcel(Parcel in) {
            return new DfuConfig(in);
        }

        @Override
        public DfuConfig[] newArray(int size) {
            return new DfuConfig[size];
        }
    };

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getOtaWorkMode() {
        return otaWorkMode;
    }

    public void setOtaWorkMode(int otaWorkMode) {
        this.otaWorkMode = otaWorkMode;
    }

    /**
     * fileIndicator, maxPacketSize, secretKey and the three UUIDs have getters but no setters in
     * this class, so outside a parcel they keep their defaults.
     */
    public int getFileIndicator() {
        return fileIndicator;
    }

    public int getVersionCheckMechanism() {
        return versionCheckMechanism;
    }

    public void setVersionCheckMechanism(int versionCheckMechanism) {
        this.versionCheckMechanism = versionCheckMechanism;
    }

    public void setBatteryCheckMechanism(int batteryCheckMechanism) {
        this.batteryCheckMechanism = batteryCheckMechanism;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public int getMaxBufferCheckSize() {
        return maxBufferCheckSize;
    }

    public void setMaxBufferCheckSize(int maxBufferCheckSize) {
        this.maxBufferCheckSize = maxBufferCheckSize;
    }

    public boolean isSpeedControlEnabled() {
        return speedControlEnabled;
    }

    public void setSpeedControlEnabled(boolean speedControlEnabled) {
        this.speedControlEnabled = speedControlEnabled;
    }

    public int getControlSpeed() {
        return controlSpeed;
    }

    public void setControlSpeed(int controlSpeed) {
        this.controlSpeed = controlSpeed;
    }

    public boolean isAutomaticActiveEnabled() {
        return automaticActiveEnabled;
    }

    public void setAutomaticActiveEnabled(boolean automaticActiveEnabled) {
        this.automaticActiveEnabled = automaticActiveEnabled;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getDataUuid() {
        return dataUuid;
    }

    public String getControlPointUuid() {
        return controlPointUuid;
    }

    @Override
    public String toString() {
        // The secret key is not printed; otaWorkMode shows as two hex digits and fileIndicator as
        // eight, so the default -1 prints as ffffffff.
        return String.format(Locale.US, "DfuConfig{address=%s, filePath=%s, otaWorkMode=0x%02x, fileIndicator=0x%08x, "
                        + "versionCheck=%d, batteryCheck=%d, maxPacketSize=%d, maxBufferCheckSize=%d, speedControl=%b(%d), "
                        + "automaticActive=%b, service=%s, data=%s, controlPoint=%s}",
                address, filePath, otaWorkMode, fileIndicator, versionCheckMechanism, batteryCheckMechanism,
                maxPacketSize, maxBufferCheckSize, speedControlEnabled, controlSpeed, automaticActiveEnabled,
                serviceUuid, dataUuid, controlPointUuid);
    }
}
