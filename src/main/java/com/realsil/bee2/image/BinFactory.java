/*
 * Turns a firmware image path into parser streams for a device update, handling both a pack file
 * that bundles several sub images and a plain single image file. loadImageBinFile returns only the
 * selected streams, while loadImageBinInfo fills a BinInfo with file metadata, every parsed
 * stream, the selected streams and their matching sub file records. Both select sub images by the
 * device's bank state or indicator bits, optionally pass each through checkImageVersion, and fall
 * back to openInputStream when the path is not a pack file. loadImageBinInfo also resets the
 * shared KwConfig.controlCall flag, and the offset overload of openInputStream writes the shared
 * KwConfig.imageStartAddr.
 */
package com.realsil.bee2.image;

import android.text.TextUtils;

import com.realsil.bee2.DfuConstants;
import com.realsil.bee2.DfuException;
import com.realsil.bee2.kehwin.KwConfig;
import com.realsil.bee2.model.BinInfo;
import com.realsil.bee2.model.OtaDeviceInfo;
import com.realsil.bee2.ota.ImageVersionIndicator;
import com.realsil.bee2.ota.ImageVersionInfo;
import com.realsil.bee2.utils.LogUtils;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

public class BinFactory {

    /**
     * Compared case-insensitively against the path's extension, so both "x.bin" and "x.BIN" are
     * accepted.
     */
    public static final String FILE_EXTENSION_BIN = "BIN";

    /**
     * Returns the streams to flash for this device, possibly empty. A pack file is filtered sub
     * image by sub image, and any other file becomes a single stream. With versionCheckMechanism
     * 2, a too-old image throws from checkImageVersion and aborts the whole load instead of only
     * dropping that image.
     */
    @SneakyThrows
    public static List<BaseBinInputStream> loadImageBinFile(String filePath, int fileIndicator,
                                                            OtaDeviceInfo deviceInfo, int versionCheckMechanism) {
        if (TextUtils.isEmpty(filePath)) {
            throw new DfuException("laod image file error", 4098);
        }
        String fileExtension = FileUtils.getFileExtensionFromUrl(filePath);
        if (!FILE_EXTENSION_BIN.equalsIgnoreCase(fileExtension)) {
            throw new DfuException("the file extension is not right", 4099);
        }

        ZLogger.v(String.format(Locale.US, "fileIndicator=0x%08x, filePath=%s, versionCheckMechanism=0x%02x",
                fileIndicator, filePath, versionCheckMechanism));

        // Without deviceInfo the defaults apply: otaVersion 0 takes the sub file list branch, and
        // a single image is parsed as the IC_BEE family.
        int otaVersion = 0;
        int icType = DfuConstants.IC_BEE;

        if (deviceInfo != null) {
            otaVersion = deviceInfo.otaVersion;
            icType = deviceInfo.icType;
        }

        ZLogger.v(String.format(Locale.US, "device >> otaVersion=%d, icType=0x%02x",
                otaVersion, icType));

        List<BaseBinInputStream> supportBinStream = new ArrayList<>();

        // A non-null manager means the path parsed as a pack file. Otherwise the path is treated
        // as one single image.
        MergeFileManager mergeFileManager = MergeFileManager.getMergeFileManager(filePath);
        if (mergeFileManager != null) {

            // otaVersion is non-zero only when deviceInfo is non-null, so the else branch below
            // can dereference deviceInfo without a check.
            if (otaVersion == 0) {
                List<SubFileInfo> subfiles = mergeFileManager.getSubFileArrayList();
                if (subfiles != null && subfiles.size() > 0) {
                    for (int i = 0; i < subfiles.size(); i++) {
                        SubFileInfo subFileInfo = subfiles.get(i);
                        int bitNumber = subFileInfo.bitNumber;
                        // fileIndicator is a bit mask over sub file bit numbers, so the caller can
                        // switch off individual images before any stream is used.
                        if (!SubFileIndicator.isIndicatorEnabled(fileIndicator, bitNumber)) {
                            ZLogger.w("image file disable: bitNumber=" + bitNumber);
                            continue;
                        }

                        BaseBinInputStream binInputStream = subFileInfo.getBinInputStream(mergeFileManager.getIcType());
                        if (binInputStream != null) {
                            boolean isSupport = true;
                            // For the legacy IC family, bit numbers 1 and 2 are the two app bank
                            // images. Bit 1 is kept only when appFreeBank is 0 and bit 2 only when
                            // it is 1. With no deviceInfo, both are kept.
                            if (mergeFileManager.getIcType() <= DfuConstants.IC_BEE) {
                                if (bitNumber == 1) {
                                    if (deviceInfo != null && deviceInfo.appFreeBank != 0) {
                                        isSupport = false;
                                        ZLogger.d("ignore subfile, appFreeBank=" + deviceInfo.appFreeBank);
                                    }
                                } else if (bitNumber == 2) {
                                    if (deviceInfo != null && deviceInfo.appFreeBank != 1) {
                                        isSupport = false;
                                        ZLogger.d("ignore subfile, appFreeBank=" + deviceInfo.appFreeBank);
                                    }
                                }
                            }

                            if (isSupport) {
                                // checkImageVersion returns true or throws, so with mechanism 2 an
                                // accepted image is added and a rejected one ends the whole call
                                // with a DfuException.
                                if (versionCheckMechanism == 2) {
                                    if (checkImageVersion(bitNumber, subFileInfo.version,
                                            deviceInfo)) {
                                        supportBinStream.add(binInputStream);
                                    }
                                } else {
                                    supportBinStream.add(binInputStream);
                                }
                            }
                        }
                    }
                }
            } else {
                // Walks 16 image slots. Slot i owns bits 2i and 2i+1 of imageVersionIndicator. For
                // example, with an indicator of 0x0C, slot 1 reads (0x0C >> 2) & 3 = 3.
                for (int i = 0; i < 16; i++) {
                    int indicator = (deviceInfo.imageVersionIndicator >> (i * 2)) & 0x03;
                    int checkIndex;
                    // the two indicator bits choose between bit number i and i + 0x10
                    if (indicator == ImageVersionIndicator.IMAGE_INDICATOR_NOT_EXIST ? deviceInfo.updateIndicator == 2
                            : indicator == ImageVersionIndicator.IMAGE_INDICATOR_EXIST_BANK_0) {
                        checkIndex = i + 0x10;
                    } else {
                        checkIndex = i;
                    }

                    if (!SubFileIndicator.isIndicatorEnabled(fileIndicator, checkIndex)) {
                        ZLogger.w("image file disable: bitNumber=" + checkIndex);
                        continue;
                    }

                    // Slots whose chosen bit number has no sub file in the pack yield null and are
                    // skipped silently.
                    BaseBinInputStream binInputStream = mergeFileManager.getBinInputStreamByType(checkIndex);
                    if (binInputStream != null) {
                        if (versionCheckMechanism == 2) {
                            if (checkImageVersion(checkIndex, binInputStream.imageVersion,
                                    deviceInfo)) {
                                supportBinStream.add(binInputStream);
                            }
                        } else {
                            supportBinStream.add(binInputStream);
                        }
                    }
                }
            }

            // Close failures are only logged, so the streams already gathered are still returned.
            try {
                mergeFileManager.close();
            } catch (IOException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        } else {
            try {
                // A missing or unreadable file raises an IOException, including
                // FileNotFoundException, which is printed and swallowed, leaving the returned list
                // empty. Any other exception is rethrown.
                BaseBinInputStream stream = openInputStream(icType, filePath);
                if (stream != null) {
                    supportBinStream.add(stream);
                }
            } catch (Exception e) {
                // openInputStream throws I/O errors without declaring them
                if (!(e instanceof IOException)) {
                    throw e;
                }
                e.printStackTrace();
            }
        }

        return supportBinStream;
    }

    /**
     * Like loadImageBinFile, but also checks that the file exists and records every parsed stream,
     * not only the selected ones. It keeps supportSubFileInfos in the same order as
     * supportBinInputStreams and, when deviceInfo is given, rejects a file whose IC type differs
     * from the device's.
     */
    @SneakyThrows
    public static BinInfo loadImageBinInfo(String path, OtaDeviceInfo deviceInfo,
                                           int versionCheckMechanism) {

        // This shared flag is reset on every call, before any validation can throw.
        KwConfig.controlCall = false;

        LogUtils.e("step4:loadImageBinInfo(,,) " + path + " , controlCall : " + KwConfig.controlCall);

        if (TextUtils.isEmpty(path)) {
            throw new DfuException("invalid path", 4098);
        }

        String fileExtension = FileUtils.getFileExtensionFromUrl(path);
        if (!FILE_EXTENSION_BIN.equalsIgnoreCase(fileExtension)) {
            throw new DfuException("invalid extension", 4099);
        }
        File imageFile = new File(path);
        if (!imageFile.exists()) {
            throw new DfuException("image file not exist", 4100);
        }
        ZLogger.v(String.format(Locale.US, "filePath=%s, versionCheckMechanism=0x%02x",
                path, versionCheckMechanism));

        int otaVersion = 0;
        int icType = DfuConstants.IC_BEE;
        if (deviceInfo != null) {
            otaVersion = deviceInfo.otaVersion;
            icType = deviceInfo.icType;
        }

        ZLogger.v(String.format(Locale.US, "device >> otaVersion=%d, icType=0x%02x",
                otaVersion, icType));

        // Path, name and size come from the File object regardless of whether the content later
        // parses.
        BinInfo binInfo = new BinInfo();
        binInfo.path = imageFile.getPath();
        binInfo.fileName = imageFile.getName();
        binInfo.fileSize = imageFile.length();
        // newSubFileInfos grows in step with supportBinInputStreams, so index n in one matches
        // index n in the other. binInputStreams also holds images rejected by the bank or version
        // filters.
        List<SubFileInfo> newSubFileInfos = new ArrayList<>();
        List<BaseBinInputStream> binInputStreams = new ArrayList<>();
        List<BaseBinInputStream> supportBinInputStreams = new ArrayList<>();
        MergeFileManager mergeFileManager = MergeFileManager.getMergeFileManager(path);
        if (mergeFileManager != null) {
            binInfo.isPackFile = true;
            // The pack's own IC type is narrowed to a byte here and is what the conflict check at
            // the end compares with the device.
            binInfo.icType = (byte) mergeFileManager.getIcType();
            binInfo.subFileInfos = mergeFileManager.getSubFileArrayList();
            if (otaVersion == 0) {
                List<SubFileInfo> subFileInfos = mergeFileManager.getSubFileArrayList();
                if (subFileInfos != null && subFileInfos.size() > 0) {
                    for (int i = 0; i < subFileInfos.size(); i++) {
                        SubFileInfo subFileInfo = subFileInfos.get(i);
                        // The stream is created before filtering because binInputStreams must
                        // record every parsable sub image, even those dropped afterwards.
                        BaseBinInputStream binInputStream = subFileInfo.getBinInputStream(binInfo.icType);
                        int bitNumber = subFileInfo.bitNumber;
                        if (binInputStream != null) {
                            binInputStreams.add(binInputStream);
                            boolean isSupport = true;
                            if (binInfo.icType <= DfuConstants.IC_BEE) {
                                if (bitNumber == 1) {
                                    if (deviceInfo != null && deviceInfo.appFreeBank != 0) {
                                        isSupport = false;
                                        ZLogger.d("ignore subfile, appFreeBank=" + deviceInfo.appFreeBank);
                                    }
                                } else if (bitNumber == 2) {
                                    if (deviceInfo != null && deviceInfo.appFreeBank != 1) {
                                        isSupport = false;
                                        ZLogger.d("ignore subfile, appFreeBank=" + deviceInfo.appFreeBank);
                                    }
                                }
                            }

                            if (isSupport) {
                                if (versionCheckMechanism == 2) {
                                    if (checkImageVersion(bitNumber, subFileInfo.version, deviceInfo)) {
                                        supportBinInputStreams.add(binInputStream);
                                        newSubFileInfos.add(subFileInfo);
                                    }
                                } else {
                                    supportBinInputStreams.add(binInputStream);
                                    newSubFileInfos.add(subFileInfo);
                                }
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < 16; i++) {
                    int indicator = (deviceInfo.imageVersionIndicator >> (i * 2)) & 0x03;
                    int checkIndex;
                    // the two indicator bits choose between bit number i and i + 0x10
                    if (indicator == ImageVersionIndicator.IMAGE_INDICATOR_NOT_EXIST ? deviceInfo.updateIndicator == 2
                            : indicator == ImageVersionIndicator.IMAGE_INDICATOR_EXIST_BANK_0) {
                        checkIndex = i + 0x10;
                    } else {
                        checkIndex = i;
                    }
                    // The sub file record is fetched first, not the stream directly, so that the
                    // same record can be stored in newSubFileInfos.
                    SubFileInfo subFileInfo = mergeFileManager.getSubFileByType(checkIndex);
                    BaseBinInputStream binInputStream = null;
                    if (subFileInfo != null) {
                        binInputStream = subFileInfo.getBinInputStream(binInfo.icType);
                    }
                    if (binInputStream != null) {
                        binInputStreams.add(binInputStream);
                        // Version gating mirrors loadImageBinFile: a version below the device's
                        // throws instead of skipping.
                        if (versionCheckMechanism == 2) {
                            if (checkImageVersion(checkIndex, binInputStream.imageVersion, deviceInfo)) {
                                supportBinInputStreams.add(binInputStream);
                                newSubFileInfos.add(subFileInfo);
                            }
                        } else {
                            supportBinInputStreams.add(binInputStream);
                            newSubFileInfos.add(subFileInfo);
                        }
                    }
                }
            }

            // As in loadImageBinFile, a failed close is logged and does not abort the result.
            try {
                mergeFileManager.close();
            } catch (IOException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        } else {
            // single image file

            binInfo.icType = (byte) icType;
            try {
                // Parsed with the device's IC type, or IC_BEE without a device. The stream's own
                // IC type and version then overwrite binInfo, so the conflict check compares the
                // device type with what the file reports.
                BaseBinInputStream stream = openInputStream(binInfo.icType, path);
                if (stream != null) {
                    binInputStreams.add(stream);
                    supportBinInputStreams.add(stream);


                    binInfo.icType = stream.getIcType();
                    binInfo.version = stream.getImageVersion();
                }
            } catch (Exception e) {
                // openInputStream throws I/O errors without declaring them
                if (!(e instanceof IOException)) {
                    throw e;
                }
                e.printStackTrace();
                // Unlike loadImageBinFile, an I/O failure here is fatal and is converted into a
                // DfuException with code 4097.
                throw new DfuException(e.getMessage(), 4097);
            }
        }

        binInfo.mBinInputStreams = binInputStreams;
        binInfo.supportSubFileInfos = newSubFileInfos;
        binInfo.supportBinInputStreams = supportBinInputStreams;

        // Skipped without deviceInfo. For example, a pack whose header reports a different IC
        // family from the connected device throws with code 4102 after all lists have been filled.
        if (deviceInfo != null && icType != binInfo.icType) {
            throw new DfuException("ic conflict", 4102);
        }
        return binInfo;
    }

    /**
     * Picks a parser by ic type: up to 3, then 4, then 5. Any other type closes the file and
     * returns null. A missing file surfaces as an undeclared FileNotFoundException.
     */
    @SneakyThrows
    public static BaseBinInputStream openInputStream(int icType,
                                                     String filePath) {
        ZLogger.v(String.format(Locale.US, "filePath=%s, icType=%d",
                filePath, icType));

        // The stream is opened before choosing a parser and handed to it, so the returned parser
        // owns it and the caller must close the parser.
        FileInputStream inputStream = new FileInputStream(filePath);
        if (icType <= DfuConstants.IC_BEE) {
            return new BinInputStreamBee1(inputStream);
        } else if (icType == DfuConstants.IC_BBPRO) {
            return new BinInputStreamBbpro(inputStream);
        } else if (icType == DfuConstants.IC_BEE2) {
            LogUtils.i("Bee2 --->(0)");
            return new BinInputStreamBee2(inputStream);
        }
        inputStream.close();
        return null;
    }

    /**
     * Opens the file, skips startAddress bytes and parses from there, for an image embedded at an
     * offset. I/O errors are printed and give null, as does an unsupported IC type.
     */
    public static BaseBinInputStream openInputStream(String filePath,
                                                     int startAddress, int icType) {
        ZLogger.v(String.format(Locale.US, "filePath=%s, startAddr=%d, icType=%d",
                filePath, startAddress, icType));

        LogUtils.i("openInputStream :" + filePath + ", startAddr :" + startAddress);

        BaseBinInputStream binInputStream = null;
        try {
            InputStream inputStream = new FileInputStream(filePath);
            // The skipped bytes never reach the parser, so its header reading starts at the
            // offset.
            inputStream.skip(startAddress);
            // After these two lines imageStartAddr equals startAddress. For example, an offset of
            // 0x400 skips 1024 bytes and stores 1024. It is written before the parser is built,
            // even if parsing later fails.
            KwConfig.imageStartAddr = 0;
            KwConfig.imageStartAddr = startAddress + KwConfig.imageStartAddr;
            if (icType <= DfuConstants.IC_BEE) {
                binInputStream = new BinInputStreamBee1(inputStream);
            } else if (icType == DfuConstants.IC_BBPRO) {
                binInputStream = new BinInputStreamBbpro(inputStream);
            } else if (icType == DfuConstants.IC_BEE2) {
                LogUtils.i("Bee2 --->(1)");
                binInputStream = new BinInputStreamBee2(inputStream);
            } else {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return binInputStream;
    }

    /**
     * Returns true whenever the image may be flashed and throws DfuException 278 when its version
     * is lower than the device's. It never returns false. Equal versions pass, so re-flashing the
     * same version is allowed.
     */
    @SneakyThrows
    public static boolean checkImageVersion(int imageType, int imageVersion,
                                            OtaDeviceInfo targetDeviceInfo) {
        // With no device information there is nothing to compare against, so every image passes.
        if (targetDeviceInfo == null) {
            return true;
        }

        if (targetDeviceInfo.otaVersion == 0) {
            // Legacy protocol: only the legacy IC family is checked. Bit numbers 1 and 2 compare
            // against the app version, 0 against the patch version and 4 against the patch
            // extension version, and every other bit number passes.
            if (targetDeviceInfo.icType <= DfuConstants.IC_BEE) {
                switch (imageType) {
                    case 1:
                    case 2:
                        if (imageVersion < targetDeviceInfo.getAppVersion()) {
                            ZLogger.w("app version low: originalVersion: " + imageVersion
                                    + " mOriginalAppVersion: " + targetDeviceInfo.getAppVersion());
                            throw new DfuException("app image version low",
                                    278);
                        }
                        break;
                    case 0:
                        if (imageVersion < targetDeviceInfo.getPatchVersion()) {
                            ZLogger.w("imagePatchVersion: " + imageVersion
                                    + " mOriginalPatchVersion: " + targetDeviceInfo.getPatchVersion());
                            throw new DfuException("patch image version low",
                                    278);
                        }
                        break;
                    case 4:
                        if (imageVersion < targetDeviceInfo.getPatchExtensionVersion()) {
                            ZLogger.w("imagePatchVersion: " + imageVersion
                                    + " mOriginalPatchExtensionVersion: "
                                    + targetDeviceInfo.getPatchExtensionVersion());
                            throw new DfuException("patch extension image version low",
                                    278);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Newer protocol: the first entry with the same bit number decides. If no entry
            // matches, or the list is null or empty, the image passes. For example, an image
            // version of 5 against a recorded 6 throws, while 6 passes.
            List<ImageVersionInfo> imageVersionInfos = targetDeviceInfo.getImageVersionInfos();
            if (imageVersionInfos != null && imageVersionInfos.size() > 0) {
                for (ImageVersionInfo imageVersionInfo : imageVersionInfos) {
                    if (imageVersionInfo.getBitNumber() == imageType) {
                        if (imageVersion < imageVersionInfo.getVersion()) {
                            ZLogger.w("app version low: originalVersion: " + imageVersion
                                    + " bitNumber: " + imageVersionInfo.getBitNumber() +
                                    " mOriginalAppVersion: " + imageVersionInfo.getVersion());
                            throw new DfuException("image version low",
                                    278);
                        } else {
                            ZLogger.d("version validate ok: " + imageVersion);
                            return true;
                        }
                    }
                }
            }
        }

        return true;
    }
}
