/*
 * Static helpers that read and write 16-, 32- and 64-bit integers at an offset, lowest byte first,
 * and widen signed values to unsigned. They do no checks beyond the array's own bounds.
 */
package www.glinkwin.com.glink.common;

/**
 * Conversions between numbers and the little-endian bytes of the device protocol and its files.
 */
public class JCType {

    public static int byte2int(byte[] b, int off) {
        // Each byte is masked with 0xff so its sign does not spill into higher bits. The bytes 01
        // 00 00 80 give 0x80000001.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    public static void int2byte(int v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    public static short byte2short(byte[] b, int off) {
        return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
    }

    public static void short2byte(short v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    public static short byte2shortLittle(byte[] b, int off) {
        return byte2short(b, off);
    }

    public static long byte2long(byte[] b, int off) {
        // The low word is made unsigned before the OR; otherwise a negative low int would set all
        // of the upper 32 bits.
        return uint2ulong(byte2int(b, off)) | (long) byte2int(b, off + 4) << 32;
    }

    /**
     * Reads 4 bytes as an unsigned value; FF FF FF FF gives 4294967295.
     */
    public static long byte2uint2long(byte[] b, int off) {
        return uint2ulong(byte2int(b, off));
    }

    public static int ubyteToInt(byte b) {
        return b & 0xff;
    }

    public static long uint2ulong(int v) {
        return v & 0xffffffffL;
    }
}
