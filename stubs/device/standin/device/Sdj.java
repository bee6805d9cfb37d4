package standin.device;

/** The robot's 0xAA packets: AA, length (total - 3), command, data, checksum of bytes 2..n-2. */
final class Sdj {
    private Sdj() {
    }

    /** Fills in the header and checksum of a packet whose command and data are in place. */
    static byte[] packet(byte[] p) {
        p[0] = (byte) 0xAA;
        p[1] = (byte) (p.length - 3);
        int sum = 0;
        for (int i = 2; i < p.length - 1; i++)
            sum += p[i] & 0xff;
        p[p.length - 1] = (byte) sum;
        return p;
    }

    /** True when p[off..off+len) is a well-formed packet with a correct checksum. */
    static boolean valid(byte[] p, int off, int len) {
        if (len < 4 || (p[off] & 0xff) != 0xAA || p[off + 1] + 3 != len)
            return false;
        int sum = 0;
        for (int i = off + 2; i < off + len - 1; i++)
            sum += p[i] & 0xff;
        return (byte) sum == p[off + len - 1];
    }
}
