/*
 * Static image state shared by the upgrade code: raw bytes, offsets, and the normal or silent mode
 * flag.
 */
package app.upgrade;

/**
 * bin数据
 *
 */
public class BinData {
    public static byte[] binData;    // img 镜像.bin的原始数据
    public static int versionOffset = 0;
    public static int sizeOffset = 0;
    public static boolean normalMode;

    /**
     * 固件信息重置
     */
    public static void reset() {
        versionOffset = 0;
        sizeOffset = 0;
    }

}
