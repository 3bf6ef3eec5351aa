/*
 * Stand-in for the BinFileReader of Realsil's prebuilt Bee1 DFU library (not available here): reads
 * the header of a Bee1 image (.bin). The image format of this stand-in:
 *   bytes 0-3  length of the image data after the header, little-endian
 *   bytes 4-5  firmware version, little-endian (a patch file's version, as Bee1UpgradeManager reads it)
 *   bytes 6..  the image data
 */
package dfu;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinFileReader {
    static final int HEADER = 6;

    private final InputStream stream;
    private final byte[] header = new byte[HEADER];

    /** Reads the header; IOException when the stream is shorter than one. */
    public BinFileReader(InputStream stream) throws IOException {
        this.stream = stream;
        new DataInputStream(stream).readFully(header);
    }

    public int getFwVersion() {
        return le(header, 4, 2);
    }

    public void close() throws IOException {
        stream.close();
    }

    /** The little-endian value of n bytes from offset. */
    static int le(byte[] b, int offset, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[offset + i] & 0xFF);
        }
        return v;
    }
}
