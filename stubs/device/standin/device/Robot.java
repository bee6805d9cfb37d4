package standin.device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One simulated robot vacuum with a camera: its identity, password and the state that its status
 * reports are computed from.
 */
public class Robot {
    public final String cid;
    public volatile String name;
    public volatile String password;
    /** Firmware version reported in the device info notification ("app ver"). */
    public volatile int appVersion = 42;
    public volatile int alarmMsgId;

    /** Types of the frames received from the app, oldest first. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());

    int power = 1;
    int volume = 5;
    int direction;
    int cleanMode;
    int startStop;
    int weekMask;
    final int[] hour = new int[7];
    final int[] minute = new int[7];
    int errorCode;
    /** Battery charge in percent. */
    int battery = 100;

    /** The network it joins, set through its hotspot's config service. */
    public volatile String wifiSsid = "";
    volatile String wifiPassword = "";
    final byte[] wifiBssid = new byte[6];
    int timeZoneMillis;

    public Robot(String cid, String name, String password) {
        this.cid = cid;
        this.name = name;
        this.password = password;
    }

    /** The battery field of the status: 0 full, 1 mid, 2 low, 3 empty. */
    synchronized int batteryLevel() {
        return battery > 75 ? 0 : battery > 40 ? 1 : battery > 10 ? 2 : 3;
    }

    public synchronized void setBattery(int percent) {
        battery = Math.max(0, Math.min(100, percent));
    }

    /** The status packet (SDJ command 0x06) built from the current state. */
    synchronized byte[] statusPacket() {
        byte[] p = new byte[31];
        int i = 3;
        p[i++] = (byte) power;
        p[i++] = (byte) volume;
        p[i++] = (byte) direction;
        p[i++] = (byte) cleanMode;
        i += 2; // uv, sos
        i++;    // music on/off
        p[i++] = (byte) startStop;
        i += 2; // position push, music play/pause
        p[i++] = (byte) weekMask;
        for (int d = 0; d < 7; d++) {
            p[i++] = (byte) hour[d];
            p[i++] = (byte) minute[d];
        }
        p[i++] = (byte) errorCode;
        p[i] = (byte) batteryLevel();
        p[2] = 0x06;
        return Sdj.packet(p);
    }

    /** The 387-byte network config that the hotspot's config service reads out. */
    synchronized byte[] apConfig() {
        byte[] c = new byte[387];
        putShort(c, 0, 0x0101);
        putShort(c, 2, c.length);
        putShort(c, 4, 1);
        byte[] ssid = wifiSsid.getBytes(StandardCharsets.UTF_8);
        byte[] wpwd = wifiPassword.getBytes(StandardCharsets.UTF_8);
        byte[] nm = name.getBytes(StandardCharsets.UTF_8);
        byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
        c[6] = (byte) ssid.length;
        c[7] = (byte) wpwd.length;
        System.arraycopy(ssid, 0, c, 8, Math.min(64, ssid.length));
        System.arraycopy(wpwd, 0, c, 72, Math.min(64, wpwd.length));
        c[136] = 1; // DHCP
        c[153] = (byte) Math.min(32, nm.length);
        System.arraycopy(nm, 0, c, 154, Math.min(32, nm.length));
        System.arraycopy(cid.getBytes(StandardCharsets.US_ASCII), 0, c, 186, 16);
        c[202] = (byte) Math.min(32, pwd.length);
        System.arraycopy(pwd, 0, c, 203, Math.min(32, pwd.length));
        System.arraycopy("GMT".getBytes(StandardCharsets.US_ASCII), 0, c, 241, 3);
        Session.putInt(c, 257, timeZoneMillis);
        System.arraycopy(wifiBssid, 0, c, 261, 6);
        putShort(c, 385, crc16(c, 385));
        return c;
    }

    /** Takes a written network config; false when its checksum is wrong. */
    synchronized boolean applyApConfig(byte[] d, int off) {
        if ((short) crc16(Arrays.copyOfRange(d, off, off + 385), 385) != (short) ((d[off + 385] & 0xff) | d[off + 386] << 8))
            return false;
        wifiSsid = new String(d, off + 8, Math.min(64, d[off + 6] & 0xff), StandardCharsets.UTF_8);
        wifiPassword = new String(d, off + 72, Math.min(64, d[off + 7] & 0xff), StandardCharsets.UTF_8);
        password = new String(d, off + 203, Math.min(32, d[off + 202] & 0xff), StandardCharsets.UTF_8);
        timeZoneMillis = (d[off + 257] & 0xff) | (d[off + 258] & 0xff) << 8 | (d[off + 259] & 0xff) << 16 | d[off + 260] << 24;
        System.arraycopy(d, off + 261, wifiBssid, 0, 6);
        return true;
    }

    /** CRC-16/MODBUS of the config, as the device's firmware checks it. */
    static int crc16(byte[] d, int len) {
        int crc = 0xffff;
        for (int i = 0; i < len; i++) {
            crc ^= d[i] & 0xff;
            for (int b = 0; b < 8; b++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
        }
        return crc;
    }

    static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    /** The device information text of notification command 1. */
    synchronized String infoText() {
        return "name:[SDJ]5611\napp ver:" + appVersion + "\nhard ver:2\ncpu:jzt10\nos:linux-3.10.14\n"
                + "os release ver:3.8.0\nlens:FOV120\n";
    }
}
