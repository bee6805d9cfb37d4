package www.glinkwin.com.glink.SYWBle;

/**
 * Checksums of the device protocols.
 */
public class Utils {

    /** CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF). */
    public static short crc16(byte[] data, int offset, int length) {
        int crc = 0xffff;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xff;
            for (int b = 0; b < 8; b++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
        }
        // The 16 bits come back as a short; mask with 0xffff for the unsigned value. offset+length
        // must lie within data.
        return (short) crc;
    }
}
