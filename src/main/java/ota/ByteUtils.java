/*
 * Byte-array helpers for the upgrade code: hex text and joining two arrays into a new one.
 */
package ota;

/**
 * 字节数组工具。
 */
public class ByteUtils {

    /** 两位大写十六进制，无分隔符，如 {0x0A, 0xFF} 得 "0AFF" */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02X prints a byte as unsigned, so -1 gives "FF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** a 后接 b */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
