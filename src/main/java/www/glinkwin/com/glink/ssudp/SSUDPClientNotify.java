package www.glinkwin.com.glink.ssudp;

import www.glinkwin.com.glink.common.JCType;

/**
 * A 0x60 notification frame: the 4-byte stream header, then cmd, msgid and the message length as
 * little-endian ints, then the message. msgOffset indexes the whole frame, which buffer holds.
 */
public class SSUDPClientNotify {
    public static final int HEADER_LENGTH = 16;
    public int cmd;
    public int msgid;
    public int msgOffset;
    public int msgLens;
    public byte[] buffer;

    public void byte2member(byte[] buf, int len) {
        buffer = buf;
        cmd = 0;
        msgid = 0;
        msgOffset = HEADER_LENGTH;
        msgLens = 0;
        // A frame shorter than the header leaves cmd, msgid and msgLens at 0.
        if (len < HEADER_LENGTH)
            return;
        cmd = JCType.byte2int(buf, 4);
        msgid = JCType.byte2int(buf, 8);
        // Clamps the claimed length to the bytes actually received. With len 20 and a claim of 100
        // it gives 4; a negative claim gives 0.
        msgLens = Math.max(0, Math.min(JCType.byte2int(buf, 12), len - HEADER_LENGTH));
    }
}
