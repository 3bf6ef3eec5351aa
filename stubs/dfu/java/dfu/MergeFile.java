/*
 * Stand-in for the MergeFile of Realsil's prebuilt Bee1 DFU library (not available here): a file
 * holding several Bee1 images (sections). The merge-file format of this stand-in:
 *   bytes 0-3  "MERG"
 *   byte 4     number of sections n
 *   then n sizes, 4 bytes each, little-endian
 *   then the n sections' bytes, one after another (each a Bee1 image, see BinFileReader)
 */
package dfu;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MergeFile {
    static final String MAGIC = "MERG";

    public static class Section {
        /** Where the section starts in the file. */
        public final int offset;
        public final int size;

        Section(int offset, int size) {
            this.offset = offset;
            this.size = size;
        }
    }

    final Section[] sections;

    /** Reads the section table; IOException when the file is not a merge file or is cut short. */
    public MergeFile(String path) throws IOException {
        long length = new File(path).length();
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] head = new byte[5];
            in.readFully(head);
            if (!MAGIC.equals(new String(head, 0, 4, "US-ASCII"))) {
                throw new IOException("not a merge file: " + path);
            }
            sections = new Section[head[4] & 0xFF];
            byte[] sizes = new byte[4 * sections.length];
            in.readFully(sizes);
            long offset = head.length + sizes.length;
            for (int i = 0; i < sections.length; i++) {
                int size = BinFileReader.le(sizes, 4 * i, 4);
                sections[i] = new Section((int) offset, size);
                offset += size & 0xFFFFFFFFL;
            }
            if (offset > length) {
                throw new IOException("merge file cut short: " + path);
            }
        }
    }

    public Section getSection(int index) {
        return sections[index];
    }
}
