/*
 * Walks an advertisement's AD structures once. Each structure is a length byte that counts the
 * type byte plus the data. It keeps the last local name and one data array per company id, which
 * getManufacturerSpecificData looks up and toString prints in hex.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.le.ScanRecord;
import android.util.SparseArray;

import com.realsil.sdk.core.utility.DataConverter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Advertising data split into its AD structures (length, type, data): the local name and the
 * manufacturer specific data by company id (type 0xFF, company id little-endian first).
 */
public class SpecScanRecord {
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final String deviceName;

    private SpecScanRecord(SparseArray<byte[]> manufacturerSpecificData, String deviceName) {
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.deviceName = deviceName;
    }

    /** Null for null data or a structure running past the end. */
    public static SpecScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        String name = null;
        int pos = 0;
        while (pos < scanRecord.length) {
            // A zero length marks the padding after the significant part, so parsing stops there
            // and keeps what it has found.
            int length = scanRecord[pos++] & 0xFF;
            if (length == 0) {
                break;
            }
            // A structure that runs past the end rejects the whole record rather than keeping what
            // was already parsed.
            if (pos + length > scanRecord.length) {
                return null;
            }
            int type = scanRecord[pos] & 0xFF;
            int dataStart = pos + 1;
            int dataLength = length - 1;
            // Manufacturer data shorter than the two id bytes is skipped, and a later structure
            // with the same id replaces the earlier one.
            if (type == ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA && dataLength >= 2) {
                // The id is little-endian: structure 03 FF 34 12 gives id 0x1234, and its data
                // (the bytes after the id) is empty.
                int companyId = (scanRecord[dataStart] & 0xFF) | ((scanRecord[dataStart + 1] & 0xFF) << 8);
                manufacturerData.put(companyId, Arrays.copyOfRange(scanRecord, dataStart + 2, dataStart + dataLength));
            } else if (type == ScanRecord.DATA_TYPE_LOCAL_NAME_SHORT || type == ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE) {
                // Short and complete names are both taken; whichever comes last wins.
                name = new String(scanRecord, dataStart, dataLength, StandardCharsets.UTF_8);
            }
            pos += length;
        }
        return new SpecScanRecord(manufacturerData, name);
    }

    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData.get(manufacturerId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SpecScanRecord{name=").append(deviceName);
        for (int i = 0; i < manufacturerSpecificData.size(); i++) {
            sb.append(", 0x").append(String.format("%04X", manufacturerSpecificData.keyAt(i))).append('=')
                    .append(DataConverter.bytes2Hex(manufacturerSpecificData.valueAt(i)));
        }
        return sb.append('}').toString();
    }
}
