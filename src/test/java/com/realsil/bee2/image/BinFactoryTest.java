/*
 * Tests the Bee2 image loader directly on files built in a temporary folder: header parsing for
 * the Bee2, Bbpro and Bee1 layouts, an MP header that overrides the inner header, pack files whose
 * sub-images are filtered by indicator bits, the device's free bank and a version check, and the
 * DfuException codes for bad input. Helpers build headers and deterministic payloads, concatenate
 * parts into files, read a stream to its end in 20-byte chunks, and turn a thrown DfuException
 * into its error number.
 */
package com.realsil.bee2.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.realsil.bee2.DfuException;
import com.realsil.bee2.model.BinInfo;
import com.realsil.bee2.model.OtaDeviceInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/** The image rules the Bee2 upgrade rests on: header layouts, which images a file yields, error codes. */
@RunWith(RobolectricTestRunner.class)
public class BinFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] payload(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes follow i*7+seed truncated to a byte, so images built with different seeds or
            // ids differ.
            data[i] = (byte) (i * 7 + seed);
        }
        return data;
    }

    /** Bee2/Bbpro layout: icType, otaFlag, id, version, crc16, 4-byte size. */
    private static ByteBuffer header(int icType, int id, int version, int size) {
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) icType).put((byte) 0).putShort((short) id).putShort((short) version)
                .putShort((short) 0x1234).putInt(size);
        return b;
    }

    /** Bee1 layout: flashAddr, id, version, crc16, 2-byte size in 4-byte units, otaFlag, reserved. */
    private static byte[] bee1Image(int id, int version, int units) {
        // Size is 12 header bytes plus units*4 payload; 8 units gives a 32-byte payload.
        ByteBuffer b = ByteBuffer.allocate(12 + units * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0x0800).putShort((short) id).putShort((short) version).putShort((short) 0)
                .putShort((short) units).put((byte) 1).put((byte) 0).put(payload(units * 4, id));
        return b.array();
    }

    private File write(String name, byte[]... parts) throws IOException {
        File f = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (byte[] p : parts) {
                out.write(p);
            }
        }
        return f;
    }

    private static byte[] readAll(BaseBinInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[20];
        int n;
        // Stops at the first read that returns zero or less; the 20-byte buffer forces several
        // reads per image.
        while ((n = in.read(buf, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static OtaDeviceInfo device(int icType, int appFreeBank) {
        OtaDeviceInfo info = new OtaDeviceInfo(2);
        info.icType = icType;
        info.appFreeBank = appFreeBank;
        return info;
    }

    /**
     * Anything other than a DfuException fails the assertion; a run that throws nothing reaches
     * fail, so the final return never executes.
     */
    private static int errorOf(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof DfuException);
            return ((DfuException) e).getErrorNumber();
        }
        fail("no DfuException");
        return 0;
    }

    @Test
    public void singleBee2ImageIsParsedAndReadUpToItsSize() throws Exception {
        byte[] data = payload(1000, 3);
        // The header declares 1000 bytes, but 50 extra bytes follow the data in the file.
        File f = write("app.bin", header(5, 0x2793, 0x0102, data.length).array(), data, new byte[50]);

        BinInfo info = BinFactory.loadImageBinInfo(f.getPath(), device(5, 0), 0);

        assertEquals(1, info.supportBinInputStreams.size());
        BaseBinInputStream in = info.supportBinInputStreams.get(0);
        assertTrue(in instanceof BinInputStreamBee2);
        assertEquals(5, info.icType);
        assertEquals(0x0102, info.version);
        assertEquals(0x2793, in.getImageId());
        assertEquals(0x1234, in.crc16);
        assertEquals(1000, in.getImageSize());
        // The header buffer is the 12 raw header bytes.
        assertArrayEquals(Arrays.copyOf(header(5, 0x2793, 0x0102, 1000).array(), 12), in.getHeaderBuf());
        // the 50 bytes after the image are not part of it
        assertArrayEquals(data, readAll(in));
        // The stream stops at the declared size, leaving 0 remaining with the trailing 50 bytes
        // unread.
        assertEquals(0, in.remainSizeInBytes());
        in.close();
    }

    @Test
    public void badPathsAndChipConflictGiveTheirErrors() throws Exception {
        File image = write("a.bin", header(5, 1, 1, 4).array(), new byte[4]);
        String missing = new File(folder.getRoot(), "none.bin").getPath();

        // An empty path gives 4098 without the device info being consulted.
        assertEquals(4098, errorOf(() -> BinFactory.loadImageBinInfo("", null, 0)));
        // A name not ending in .bin gives 4099; the extensionless folder path "a" does too,
        // through loadImageBinFile.
        assertEquals(4099, errorOf(() -> BinFactory.loadImageBinInfo(image.getPath() + ".txt", null, 0)));
        assertEquals(4099, errorOf(() -> BinFactory.loadImageBinFile(folder.getRoot() + "/a", -1, null, 0)));
        // A .bin path that does not exist gives 4100.
        assertEquals(4100, errorOf(() -> BinFactory.loadImageBinInfo(missing, null, 0)));
        // a Bbpro device (4) offered a Bee2 image (5)
        assertEquals(4102, errorOf(() -> BinFactory.loadImageBinInfo(image.getPath(), device(4, 0), 0)));
    }

    @Test
    public void otherChipLayoutsAndMpHeaderSizeTheImage() throws Exception {
        // Bee1 and Bbpro count the size in 4-byte units
        File bee1 = write("bee1.bin", bee1Image(0x10, 3, 8));
        BaseBinInputStream b1 = BinFactory.openInputStream(3, bee1.getPath());
        assertEquals(0x10, b1.getImageId());
        // 8 units of 4 bytes give 32 remaining bytes.
        assertEquals(32, b1.remainSizeInBytes());
        File bbpro = write("bbpro.bin", header(4, 0x20, 4, 8).array(), payload(32, 1));
        assertEquals(32, BinFactory.openInputStream(4, bbpro.getPath()).remainSizeInBytes());

        // an MP header with a non-zero OTA version supplies id, version and length
        ByteBuffer mp = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // Entries are a 2-byte key, a 1-byte length and the value; the rest of the 512-byte block
        // stays zero.
        mp.putShort((short) 1).put((byte) 2).putShort((short) 0x4444)
                .putShort((short) 2).put((byte) 4).putInt(0x01020304)
                .putShort((short) 3).put((byte) 4).putInt(12 + 64)
                .putShort((short) 4).put((byte) 1).put((byte) 1);
        // The inner header claims id 0x1111, version 9 and 999 bytes, but the MP values win:
        // reading yields only the 64 payload bytes covered by the 12 + 64 length.
        File secure = write("mp.bin", mp.array(), header(5, 0x1111, 9, 999).array(), payload(64, 2));
        BaseBinInputStream b2 = BinFactory.openInputStream(5, secure.getPath());
        assertTrue(b2.hasMpHeaders());
        assertEquals(0x4444, b2.getImageId());
        assertEquals(0x01020304, b2.getImageVersion());
        assertEquals(5, b2.getIcType());
        assertArrayEquals(payload(64, 2), readAll(b2));
    }

    @Test
    public void packFileYieldsTheImagesTheDeviceTakes() throws Exception {
        byte[] bank0 = bee1Image(0x31, 5, 4);
        byte[] bank1 = bee1Image(0x32, 5, 4);
        byte[] patch = bee1Image(0x30, 2, 4);
        ByteBuffer head = ByteBuffer.allocate(8 + 3 * 12).order(ByteOrder.LITTLE_ENDIAN);
        int offset = head.capacity();
        // The head holds the signature, 3 sub-files, a zero byte and the indicator 0b111, with one
        // bit per sub-image.
        head.putShort((short) MergeFileManager.PACK_SIGNATURE).put((byte) 3).put((byte) 0).putInt(0b111);
        for (byte[] image : new byte[][]{patch, bank0, bank1}) {
            // Each entry is the offset, length and 5; offsets start at the end of the 44-byte head
            // and advance by each image's length.
            head.putInt(offset).putInt(image.length).putInt(5);
            offset += image.length;
        }
        String path = write("pack.bin", head.array(), patch, bank0, bank1).getPath();

        // appFreeBank 1: the bank-1 build (bit 2) is kept, bank 0 (bit 1) dropped
        List<BaseBinInputStream> streams = BinFactory.loadImageBinFile(path, -1, device(3, 1), 0);
        assertEquals(2, streams.size());
        assertEquals(0x30, streams.get(0).getImageId());
        assertEquals(0x32, streams.get(1).getImageId());
        // The stream yields bank1 without its own 12-byte header.
        assertArrayEquals(Arrays.copyOfRange(bank1, 12, bank1.length), readAll(streams.get(1)));

        // the file indicator masks bit 0 out
        assertEquals(1, BinFactory.loadImageBinFile(path, ~1, device(3, 1), 0).size());

        // version check 2: an app image older than the device's stops the load
        OtaDeviceInfo newer = device(3, 1);
        newer.setAppVersion(6);
        assertEquals(278, errorOf(() -> BinFactory.loadImageBinFile(path, -1, newer, 2)));

        // With appFreeBank 0 all three streams are listed, and the supported sub-files are bits 0
        // and 1: the patch and bank 0.
        BinInfo info = BinFactory.loadImageBinInfo(path, device(3, 0), 0);
        assertTrue(info.isPackFile);
        assertEquals(3, info.mBinInputStreams.size());
        assertEquals(Arrays.asList(0, 1), Arrays.asList(info.supportSubFileInfos.get(0).bitNumber,
                info.supportSubFileInfos.get(1).bitNumber));
    }
}
