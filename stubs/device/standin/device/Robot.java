package standin.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
    /** The camera lens's field of view in degrees; 180 and more is a panoramic camera. */
    public volatile int lensAngle = 120;

    /** Types of the frames received from the app, oldest first. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());

    int power = 1;
    int volume = 5;
    public int direction;
    int cleanMode;
    int startStop;
    public int weekMask;
    public final int[] hour = new int[7];
    public final int[] minute = new int[7];
    int errorCode;
    /** Battery charge in percent. */
    int battery = 100;

    /** The network it joins, set through its hotspot's config service. */
    public volatile String wifiSsid = "";
    public volatile String wifiPassword = "";
    final byte[] wifiBssid = new byte[6];
    int timeZoneMillis;

    /** A door drive with a 433 MHz receiver for remotes, on door cameras. */
    public volatile boolean hasTx433;
    /** The remotes it knows: id and name. */
    public final List<Object[]> remotes = Collections.synchronizedList(new ArrayList<Object[]>());
    public byte acPower = 0x11, doorBattery = 0x11, doorOp = 0x66, doorPos = 0;
    private int doorMoving;

    /** Notification command 2: "tx433tx8", the count, then id, name length and name (76 bytes each). */
    synchronized byte[] remoteList() {
        byte[] b = new byte[12 + 76 * remotes.size()];
        System.arraycopy("tx433tx8".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 8);
        Session.putInt(b, 8, remotes.size());
        for (int i = 0; i < remotes.size(); i++) {
            byte[] name = ((String) remotes.get(i)[1]).getBytes(StandardCharsets.UTF_8);
            Session.putInt(b, 12 + 76 * i, (Integer) remotes.get(i)[0]);
            Session.putInt(b, 16 + 76 * i, Math.min(68, name.length));
            System.arraycopy(name, 0, b, 20 + 76 * i, Math.min(68, name.length));
        }
        return b;
    }

    /** 433 MHz commands (extension frame 'C' 08 A5): 0x30 press a remote's button, 0x31 add, 0x32 delete. */
    synchronized void remoteCommand(byte[] p) {
        int code = p.length >= 8 ? Session.getInt(p, 4) : 0;
        switch (p[0]) {
            case 0x30: // id's low 16 bits, then the button in the low nibble and id bits 20-23 in the high one
                int id = (p[4] & 0xff) | (p[5] & 0xff) << 8 | (p[6] & 0xf0) << 16;
                for (Object[] r : remotes) {
                    if (((Integer) r[0] & 0xf0ffff) == id)
                        doorButton(p[6] & 0x0f);
                }
                break;
            case 0x31:
                remotes.add(new Object[] {code, new String(p, 8, p.length - 8, StandardCharsets.UTF_8)});
                break;
            case 0x32:
                for (Object[] r : remotes.toArray(new Object[0][])) {
                    if ((Integer) r[0] == code)
                        remotes.remove(r);
                }
                break;
            default:
                break;
        }
    }

    /** A door button: 4 up, 1 down, 2 stop, 8 lock; the door takes three steps to open or close. */
    public synchronized void doorButton(int button) {
        switch (button) {
            case 4: doorOp = 0x22; doorMoving = 3; break;
            case 1: doorOp = 0x35; doorMoving = 3; break;
            case 2: if (doorMoving > 0) doorPos = 1; doorOp = 0x66; doorMoving = 0; break;
            case 8: doorOp = 0x4B; doorMoving = 0; break;
            default: break;
        }
    }

    /** The door status answer: AA 00 seq cmd, mains, battery, operation, position, check byte. */
    synchronized byte[] doorStatus(byte seq, byte cmd) {
        byte[] b = {(byte) 0xAA, 0, seq, cmd, acPower, doorBattery, doorOp, doorPos, 0};
        for (int i = 1; i < 8; i++)
            b[8] ^= b[i];
        return b;
    }

    /** Answers a text request such as "<Read-Info> system". */
    synchronized String textAnswer(String request) {
        if (request.startsWith("<Read-Info> system"))
            return "<Info> system\nname:" + name + "\ncid:" + cid + "\napp ver:" + appVersion + "\nbattery:" + battery + "%\n";
        return "<Error> unknown request\n";
    }

    /** Its SD card. */
    Store store;
    /** How many times the app told it to reload its alarm configuration. */
    public volatile int alarmConfigLoads;

    /** A recording on its SD card: the camera from start (seconds since 1970) for some frames. */
    public static final class Recording {
        public final int fid, start, frames;

        Recording(int fid, int start, int frames) {
            this.fid = fid;
            this.start = start;
            this.frames = frames;
        }
    }

    public final List<Recording> recordings = Collections.synchronizedList(new ArrayList<Recording>());
    static final int ALARM_SECONDS = 4;
    static final int MSG_RECORD = 368;

    /**
     * Records an alarm as its firmware does: a clip of the camera, a snapshot in usr/camphoto and a
     * record in rtmsg/rtmsg.lst (file date, date, type, text, picture and clip names); the message
     * id goes up.
     */
    public synchronized Recording recordAlarm(String text) throws IOException {
        int now = (int) (System.currentTimeMillis() / 1000);
        if (!recordings.isEmpty())
            now = Math.max(now, recordings.get(recordings.size() - 1).start + 1); // one clip a second at most
        Recording r = new Recording(recordings.size() + 1, now, ALARM_SECONDS * Camera.FPS);
        recordings.add(r);
        String picture = "alarm" + r.fid + ".jpg";
        try (InputStream in = Robot.class.getResourceAsStream("clip.jpg")) {
            Files.copy(in, new File(store.dir, "usr/camphoto/" + picture).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        byte[] m = new byte[MSG_RECORD];
        Session.putInt(m, 0, r.start);
        Session.putInt(m, 4, now);
        Session.putInt(m, 8, 1);
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, m, 12, Math.min(255, t.length));
        System.arraycopy(picture.getBytes(StandardCharsets.US_ASCII), 0, m, 268, picture.length());
        byte[] clip = ("alarm" + r.fid + ".avi").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(clip, 0, m, 292, clip.length);
        try (FileOutputStream out = new FileOutputStream(new File(store.dir, "rtmsg/rtmsg.lst"), true)) {
            out.write(m);
        }
        alarmMsgId++;
        return r;
    }

    /** The recording with this id, or the one that a file date opens when fid is 0. */
    synchronized Recording recording(int fid, int fileDate) {
        for (Recording r : recordings) {
            if (fid != 0 ? r.fid == fid : r.start == fileDate)
                return r;
        }
        return null;
    }

    /** Voice: the token the app last synced and how many bytes of the app's sound came in. */
    public volatile int voiceToken;
    public volatile int voiceBytesIn;

    /** The phone's time that the app last set: hour, minute, second, weekday (Monday 0). */
    public volatile int[] clock;

    // The floor: a room of ROOM_W x ROOM_H cells with the dock at (0, 0). Heading 0 up, 1 right,
    // 2 down, 3 left.
    static final int ROOM_W = 14, ROOM_H = 8;
    public static final int IDLE = 0, CLEANING = 1, DOCKING = 2, CHARGING = 3;
    private static final int[][] STEP = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    private static final int PATH = 3, WALL = 2, MAX_CELLS_PER_PACKET = 15;
    public int x, y;
    public int phase = IDLE;
    private int sweep = 1;
    /** This run's map cells: index, x, y, value, heading. */
    private final List<int[]> run = new ArrayList<int[]>();
    private List<int[]> previousRun = new ArrayList<int[]>();
    private int sent;

    public Robot(String cid, String name, String password) {
        this.cid = cid;
        this.name = name;
        this.password = password;
    }

    /** Acts on a control packet (command 0x02) from the app. */
    public synchronized void control(byte[] p) {
        switch (p[3]) {
            case 0x22: // start cleaning in a mode; mode 3 goes to the dock
                if (p[4] == 3)
                    goDock();
                else
                    startCleaning(p[4]);
                break;
            case 0x26:
                stop();
                break;
            case 0x21: // drive: 0 forward, 1 turn left, 2 turn right
                drive(p[4]);
                break;
            case 0x29:
                power = p[4];
                break;
            case 0x30: // schedule: day mask, then hour and minute for each day
                weekMask = p[4] & 0x7f;
                for (int d = 0; d < 7; d++) {
                    hour[d] = p[5 + 2 * d];
                    minute[d] = p[6 + 2 * d];
                }
                break;
            case 0x31:
                clock = new int[] {p[4], p[5], p[6], p[7]};
                break;
            default:
                break;
        }
    }

    public synchronized void startCleaning(int mode) {
        if (phase != CLEANING && phase != DOCKING) {
            run.clear();
            sent = 0;
            addCell(PATH);
        }
        phase = CLEANING;
        cleanMode = mode;
        startStop = 1;
    }

    synchronized void goDock() {
        phase = DOCKING;
        cleanMode = 3;
        startStop = 1;
        if (run.isEmpty())
            addCell(PATH);
    }

    public synchronized void stop() {
        if (phase == CLEANING || phase == DOCKING)
            finishRun();
        phase = IDLE;
        startStop = 0;
    }

    synchronized void drive(int how) {
        if (how == 0) {
            x = Math.max(0, Math.min(ROOM_W - 1, x + STEP[direction][0]));
            y = Math.max(0, Math.min(ROOM_H - 1, y + STEP[direction][1]));
        } else {
            direction = (direction + (how == 1 ? 3 : 1)) % 4;
        }
        if (phase == CLEANING || phase == DOCKING)
            addCell(PATH);
    }

    /** One step of time: cleaning sweeps the room row by row, docking heads home, the dock charges. */
    public synchronized void tick() {
        switch (phase) {
            case CLEANING:
                battery = Math.max(0, battery - 1);
                if (battery <= 10)
                    goDock();
                else
                    sweepStep();
                break;
            case DOCKING:
                if (x != 0 || y != 0) {
                    direction = x > 0 ? 3 : 2;
                    x -= Integer.signum(x);
                    if (x == 0)
                        y -= Integer.signum(y);
                    addCell(PATH);
                } else {
                    finishRun();
                    phase = CHARGING;
                    startStop = 0;
                }
                break;
            case CHARGING:
                battery = Math.min(100, battery + 2);
                break;
            default:
                break;
        }
        if (doorMoving > 0 && --doorMoving == 0) {
            doorPos = (byte) (doorOp == 0x22 ? 0x64 : 0);
            doorOp = 0x66;
        }
    }

    private void sweepStep() {
        int nx = x + sweep;
        if (nx >= 0 && nx < ROOM_W) {
            x = nx;
            direction = sweep > 0 ? 1 : 3;
            addCell(PATH);
            return;
        }
        run.add(new int[] {run.size(), nx, y, WALL, direction});
        if (y + 1 < ROOM_H) {
            y++;
            direction = 0;
            sweep = -sweep;
            addCell(PATH);
        } else {
            goDock();
        }
    }

    private void addCell(int value) {
        run.add(new int[] {run.size(), x, y, value, direction});
    }

    private void finishRun() {
        previousRun = new ArrayList<int[]>(run);
    }

    /** Map packets (SDJ command 0x03) of this run's cells not sent yet. */
    synchronized List<byte[]> newMapPackets() {
        List<byte[]> packets = mapPackets(run, sent);
        sent = run.size();
        return packets;
    }

    /** Map packets of the last finished run; one empty packet when there is none. */
    public synchronized List<byte[]> previousMapPackets() {
        List<byte[]> packets = mapPackets(previousRun, 0);
        if (packets.isEmpty())
            packets.add(mapPacket(previousRun, 0, 0));
        return packets;
    }

    private static List<byte[]> mapPackets(List<int[]> cells, int from) {
        List<byte[]> packets = new ArrayList<byte[]>();
        for (int i = from; i < cells.size(); i += MAX_CELLS_PER_PACKET)
            packets.add(mapPacket(cells, i, Math.min(cells.size(), i + MAX_CELLS_PER_PACKET)));
        return packets;
    }

    /** AA len 03 type bigvalue(2) count(2), then index x y (LE shorts) value heading per cell. */
    private static byte[] mapPacket(List<int[]> cells, int from, int to) {
        byte[] p = new byte[9 + 8 * (to - from)];
        p[2] = 0x03;
        putShort(p, 6, to - from);
        int i = 8;
        for (int[] c : cells.subList(from, to)) {
            putShort(p, i, c[0]);
            putShort(p, i + 2, c[1]);
            putShort(p, i + 4, c[2]);
            p[i + 6] = (byte) c[3];
            p[i + 7] = (byte) c[4];
            i += 8;
        }
        return Sdj.packet(p);
    }

    /** The battery field of the status: 0 full, 1 mid, 2 low, 3 empty. */
    synchronized int batteryLevel() {
        return battery > 75 ? 0 : battery > 40 ? 1 : battery > 10 ? 2 : 3;
    }

    private int toldStatus = -1;

    /** True when the battery band or the phase is not the one of the last call. */
    synchronized boolean statusChanged() {
        int now = batteryLevel() << 8 | phase;
        boolean changed = now != toldStatus;
        toldStatus = now;
        return changed;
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

    /** The folder that stands for its SD card (/mnt/sdmmc). */
    public File storeDir() {
        return store.dir;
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
                + "os release ver:3.8.0\nlens:" + String.format("FOV%03d", lensAngle) + "\n";
    }
}
