package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One logged-in link from the app: reads its frames and answers from the robot's state. */
class Session implements Runnable {
    static final int LOGIN = 0xFE;
    static final int UUID = 0x01, APP_CMD = 0x02, NOTIFY = 0x60, TRANSMIT = 0x80, EXTCMD = 0x81;
    static final int EXTCMD_MAP_OLD = 0x03000000;
    static final int NOTIFY_INFO = 1, NOTIFY_SUBDEV = 2, NOTIFY_PUSH = 0xF0;
    static final int KEYFRAME = 0x0E, FRAME = 0x0F, TOKEN_SYNC = 0x13, REALVIDEO = 0x15, STOP_REALVIDEO = 0x17;
    static final int START_VOICE = 0x19, STOP_VOICE = 0x1B;
    static final int UPDATE_ALARMCFG = 0x1E, UPDATE_ALARMCFG_ACK = 0x1F;
    // SD card service: list, file operation, download, upload; results carry a flag and a token
    static final int FTP_LS = 0x29, FTP_LS_ENTRY = 0x2A, FTP_LS_PATH_ERR = 0x2B, FTP_LS_NOPATH = 0x2C, FTP_LS_END = 0x2D;
    static final int FTP_FILEOP = 0x2E, FTP_FILEOP_OK = 0x2F, FTP_FILEOP_ERR = 0x42;
    static final int FTP_DOWNLOAD = 0x30, FTP_DOWNLOAD_RESULT = 0x31, FTP_DOWNLOAD_CANCEL = 0x33;
    static final int FTP_UPLOAD_RESULT = 0x38, FTP_UPLOAD = 0x39, FTP_UPLOAD_DATA = 0x3A, FTP_UPLOAD_END = 0x3B, FTP_UPLOAD_CANCEL = 0x3C;
    static final int FLAG_COMPLETE = 0x01, FLAG_DATA = 0x02, FLAG_READY = 0x03, FLAG_FILEINFO = 0x04;
    static final int ERR_PATH = 0x41, ERR_NOFILE = 0x42, ERR_EXIST = 0x47, ERR_CREATE = 0x48;
    // recordings on the SD card (type 0x50): cmd, fid, position or date, count or end date
    static final int MEDIA = 0x50;
    static final int MDS_OPEN_FILE = 15, MDS_OPEN_ERR = 16, MDS_OPEN_OK = 17, MDS_READ_LST = 18, MDS_READ_LST_DATA = 19;
    static final int MDS_READ_LST_OK = 20, MDS_FILE_CLOSE = 34, MDS_READ_FILE = 35, MDS_READ_FILE_EOF = 37;
    static final int MDS_READ_FILE_STREAM = 39, MDS_READ_FILE_DATE = 41, MDS_READ_FILE_STREAM_DATE = 42;
    // firmware update: start (length, MD5, info text), data, then the result
    static final int UPDATE_START = 0x70, UPDATE_DATA = 0x71, UPDATE_ERR = 0x72, UPDATE_RECEIVED = 0x73, UPDATE_OK = 0x74;
    /** Voice datagrams: channel 0, a 12-byte header, then 30 ms of 8 kHz 16-bit samples. */
    static final int VOICE_HEADER = 13, VOICE_SAMPLES = 240;

    final DeviceServer server;
    private final Socket socket;
    private OutputStream out;
    Robot robot;
    int appVoicePort;
    private volatile boolean videoOn, voiceOn;
    private volatile Thread mediaReader;
    private int uploadToken;
    private File uploadFile;
    private ByteArrayOutputStream upload;
    private int updateLength;
    private byte[] updateMd5;
    private String updateInfo;
    private ByteArrayOutputStream update;

    Session(DeviceServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            if (!login(in))
                return;
            byte[] header = new byte[4];
            while (true) {
                in.readFully(header);
                int len = (header[1] & 0xff) | (header[2] & 0xff) << 8 | (header[3] & 0xff) << 16;
                byte[] payload = new byte[len];
                in.readFully(payload);
                frame(header[0] & 0xff, payload);
            }
        } catch (IOException e) {
            // link closed
        } finally {
            close();
        }
    }

    private boolean login(DataInputStream in) throws IOException {
        byte[] header = new byte[4];
        in.readFully(header);
        int len = (header[1] & 0xff) | (header[2] & 0xff) << 8 | (header[3] & 0xff) << 16;
        byte[] p = new byte[len];
        in.readFully(p);
        if ((header[0] & 0xff) != LOGIN)
            return false;
        int z1 = indexOf(p, 0), z2 = indexOf(p, z1 + 1);
        if (z1 < 0 || z2 < 0 || z2 + 2 >= len)
            return false;
        String cid = new String(p, 0, z1, StandardCharsets.UTF_8);
        String pwd = new String(p, z1 + 1, z2 - z1 - 1, StandardCharsets.UTF_8);
        appVoicePort = (p[z2 + 1] & 0xff) | (p[z2 + 2] & 0xff) << 8;
        Robot r = server.robot(cid);
        int status = r == null ? 2 : r.password.equals(pwd) ? 0 : 1;
        int voice = server.voice.getLocalPort();
        send(LOGIN, new byte[] {(byte) status, (byte) voice, (byte) (voice >> 8)});
        robot = status == 0 ? r : null;
        return robot != null;
    }

    private static int indexOf(byte[] p, int from) {
        for (int i = from; i < p.length; i++)
            if (p[i] == 0)
                return i;
        return -1;
    }

    /** Acts on one frame from the app. */
    void frame(int type, byte[] p) throws IOException {
        robot.received.add(type);
        switch (type) {
            case UUID:
                send(APP_CMD, new byte[0]);
                notifyInfo();
                break;
            case TRANSMIT:
                if (Sdj.valid(p, 0, p.length))
                    robotPacket(p);
                else if (p.length == 5 && (p[0] & 0xff) == 0xAA && p[1] == 0)
                    send(TRANSMIT, robot.doorStatus(p[2], p[3])); // a door command: AA 00 seq cmd check
                else if (p.length > 0 && p[0] == '<')
                    send(TRANSMIT, robot.textAnswer(new String(p, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                break;
            case REALVIDEO:
                startVideo();
                break;
            case STOP_REALVIDEO:
                videoOn = false;
                break;
            case START_VOICE:
                startVoice();
                break;
            case STOP_VOICE:
                voiceOn = false;
                break;
            case TOKEN_SYNC:
                if (p.length >= 8)
                    robot.voiceToken = getInt(p, 4);
                break;
            case FTP_LS:
                list(cString(p, 0));
                break;
            case FTP_FILEOP:
                fileOperation(cString(p, 0));
                break;
            case FTP_DOWNLOAD:
                download(getInt(p, 1), cString(p, 5));
                break;
            case FTP_UPLOAD:
                uploadStart(p[0] != 0, getInt(p, 1), cString(p, 5));
                break;
            case FTP_UPLOAD_DATA:
                if (upload != null && getInt(p, 1) == uploadToken)
                    upload.write(p, 5, p.length - 5);
                break;
            case FTP_UPLOAD_END:
                uploadEnd(getInt(p, 1));
                break;
            case FTP_UPLOAD_CANCEL:
                upload = null;
                break;
            case UPDATE_ALARMCFG:
                robot.alarmConfigLoads++;
                send(UPDATE_ALARMCFG_ACK, new byte[0]);
                break;
            case MEDIA:
                if (p.length >= 16)
                    media(getInt(p, 0), getInt(p, 4), getInt(p, 8), getInt(p, 12));
                break;
            case UPDATE_START:
                if (p.length >= 20) {
                    updateLength = getInt(p, 0);
                    updateMd5 = Arrays.copyOfRange(p, 4, 20);
                    updateInfo = cString(p, 20);
                    update = new ByteArrayOutputStream();
                }
                break;
            case UPDATE_DATA:
                if (update != null) {
                    update.write(p, 0, p.length);
                    if (update.size() >= updateLength)
                        updateEnd();
                }
                break;
            case EXTCMD:
                if (p.length >= 7 && p[1] == 'C' && p[2] == 0x08 && (p[3] & 0xff) == 0xA5) {
                    robot.remoteCommand(p);
                } else if (p.length >= 4 && getInt(p, 0) == EXTCMD_MAP_OLD) {
                    for (byte[] map : robot.previousMapPackets()) {
                        byte[] reply = new byte[4 + map.length];
                        putInt(reply, 0, EXTCMD_MAP_OLD);
                        System.arraycopy(map, 0, reply, 4, map.length);
                        send(EXTCMD, reply);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void robotPacket(byte[] p) throws IOException {
        if (p[2] == 0x06)
            send(TRANSMIT, robot.statusPacket());
        else if (p[2] == 0x02 && p.length >= 6)
            robot.control(p);
    }

    /** Notification command 1, the device information text, and command 2, its remotes, if it has any. */
    void notifyInfo() throws IOException {
        notify(NOTIFY_INFO, robot.infoText().getBytes(StandardCharsets.US_ASCII));
        if (robot.hasTx433)
            notify(NOTIFY_SUBDEV, robot.remoteList());
    }

    /** A notification: command, the latest message id, the body's length, the body. */
    void notify(int cmd, byte[] body) throws IOException {
        byte[] p = new byte[12 + body.length];
        putInt(p, 0, cmd);
        putInt(p, 4, robot.alarmMsgId);
        putInt(p, 8, body.length);
        System.arraycopy(body, 0, p, 12, body.length);
        send(NOTIFY, p);
    }

    /** A NUL-terminated (or unterminated) text at off. */
    static String cString(byte[] p, int off) {
        int end = off;
        while (end < p.length && p[end] != 0)
            end++;
        return new String(p, off, end - off, StandardCharsets.UTF_8);
    }

    private void result(int type, int flag, int token, byte[] data) throws IOException {
        byte[] r = new byte[5 + data.length];
        r[0] = (byte) flag;
        putInt(r, 1, token);
        System.arraycopy(data, 0, r, 5, data.length);
        send(type, r);
    }

    /** One entry per file, "..", folders and files, then the end of the list. */
    private void list(String path) throws IOException {
        File dir = robot.store.file(path);
        if (dir == null) {
            send(FTP_LS_PATH_ERR, new byte[0]);
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            send(FTP_LS_NOPATH, new byte[0]);
            return;
        }
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
        listEntry(0, true, dir.lastModified(), 0, "..");
        for (int i = 0; i < files.length; i++)
            listEntry(i + 1, files[i].isDirectory(), files[i].lastModified(), files[i].isDirectory() ? 0 : files[i].length(), files[i].getName());
        send(FTP_LS_END, new byte[0]);
    }

    private void listEntry(int fid, boolean dir, long modified, long size, String name) throws IOException {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] e = new byte[20 + n.length + 1];
        putInt(e, 0, fid);
        putInt(e, 4, dir ? 1 : 0);
        putInt(e, 8, (int) (modified / 1000));
        putInt(e, 12, (int) size);
        putInt(e, 16, (int) (size >>> 32));
        System.arraycopy(n, 0, e, 20, n.length);
        send(FTP_LS_ENTRY, e);
    }

    /** "rm <path>" deletes a file. */
    private void fileOperation(String command) throws IOException {
        File f = command.startsWith("rm ") ? robot.store.file(command.substring(3)) : null;
        send(f != null && f.isFile() && f.delete() ? FTP_FILEOP_OK : FTP_FILEOP_ERR, new byte[0]);
    }

    /** The file's size, its data in pieces of at most 1024 bytes, then the end. */
    private void download(int token, String path) throws IOException {
        File f = robot.store.file(path);
        if (f == null || !f.isFile()) {
            result(FTP_DOWNLOAD_RESULT, f == null ? ERR_PATH : ERR_NOFILE, token, new byte[0]);
            return;
        }
        byte[] size = new byte[8];
        putInt(size, 0, (int) f.length());
        putInt(size, 4, (int) (f.length() >>> 32));
        result(FTP_DOWNLOAD_RESULT, FLAG_FILEINFO, token, size);
        byte[] data = Files.readAllBytes(f.toPath());
        for (int off = 0; off < data.length; off += 1024)
            result(FTP_DOWNLOAD_RESULT, FLAG_DATA, token, Arrays.copyOfRange(data, off, Math.min(data.length, off + 1024)));
        result(FTP_DOWNLOAD_RESULT, FLAG_COMPLETE, token, new byte[0]);
    }

    private void uploadStart(boolean overwrite, int token, String path) throws IOException {
        File f = robot.store.file(path);
        int flag = f == null || !f.getParentFile().isDirectory() ? ERR_CREATE : f.exists() && !overwrite ? ERR_EXIST : FLAG_READY;
        if (flag == FLAG_READY) {
            uploadToken = token;
            uploadFile = f;
            upload = new ByteArrayOutputStream();
        }
        result(FTP_UPLOAD_RESULT, flag, token, new byte[0]);
    }

    private void uploadEnd(int token) throws IOException {
        if (upload == null || token != uploadToken)
            return;
        try (FileOutputStream out = new FileOutputStream(uploadFile)) {
            upload.writeTo(out);
        }
        upload = null;
        result(FTP_UPLOAD_RESULT, FLAG_COMPLETE, token, new byte[0]);
    }

    private void mediaMsg(int cmd, int fid, int a, int b, byte[] data) throws IOException {
        byte[] m = new byte[16 + data.length];
        putInt(m, 0, cmd);
        putInt(m, 4, fid);
        putInt(m, 8, a);
        putInt(m, 12, b);
        System.arraycopy(data, 0, m, 16, data.length);
        send(MEDIA, m);
    }

    /** Opens, lists and reads the robot's recordings; frames go out as AVI chunks at 25 a second. */
    private void media(int cmd, int fid, int a, int b) throws IOException {
        Robot.Recording r;
        switch (cmd) {
            case MDS_OPEN_FILE: // by id, or with id 0 by file date
                r = robot.recording(fid, a);
                if (r == null) {
                    mediaMsg(MDS_OPEN_ERR, fid, 0, 0, new byte[0]);
                } else {
                    byte[] header = new byte[512];
                    System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
                    System.arraycopy("AVI ".getBytes(StandardCharsets.US_ASCII), 0, header, 8, 4);
                    mediaMsg(MDS_OPEN_OK, r.fid, r.start, r.frames, header);
                }
                break;
            case MDS_READ_LST:
                for (Robot.Recording each : robot.recordings.toArray(new Robot.Recording[0]))
                    mediaMsg(MDS_READ_LST_DATA, each.fid, each.start, each.start + each.frames / Camera.FPS, new byte[0]);
                mediaMsg(MDS_READ_LST_OK, 0, 0, 0, new byte[0]);
                break;
            case MDS_READ_FILE_DATE: // from the key frame at or before a date
                r = robot.recording(fid, 0);
                if (r != null) {
                    int pos = Math.max(0, Math.min(r.frames - 1, (a - r.start) * Camera.FPS));
                    pos -= pos % Camera.FPS;
                    mediaMsg(MDS_READ_FILE_STREAM_DATE, fid, r.start + pos / Camera.FPS, 0, new byte[0]);
                    readFrames(r, pos, b);
                }
                break;
            case MDS_READ_FILE:
                r = robot.recording(fid, 0);
                if (r != null)
                    readFrames(r, a, b);
                break;
            case MDS_FILE_CLOSE:
                mediaReader = null;
                break;
            default:
                break;
        }
    }

    /** Sends up to count frames from pos: position, then (total << 16) | index, then the chunk. */
    private void readFrames(final Robot.Recording r, final int pos, int count) {
        final int n = Math.min(count, r.frames - pos);
        Thread reader = new Thread(() -> {
            try {
                if (n <= 0) {
                    mediaMsg(MDS_READ_FILE_EOF, r.fid, pos, 0, new byte[0]);
                    return;
                }
                List<byte[]> frames = Camera.frames();
                for (int k = 0; k < n && mediaReader == Thread.currentThread(); k++) {
                    // Every recording replays the same looped camera frames, indexed by position
                    // modulo their count, instead of the footage stored for that recording as on
                    // the actual device.
                    byte[] au = frames.get((pos + k) % frames.size());
                    byte[] chunk = new byte[8 + au.length];
                    System.arraycopy((Camera.isKeyFrame(au) ? "00db" : "00dc").getBytes(StandardCharsets.US_ASCII), 0, chunk, 0, 4);
                    putInt(chunk, 4, au.length);
                    System.arraycopy(au, 0, chunk, 8, au.length);
                    mediaMsg(MDS_READ_FILE_STREAM, r.fid, pos + k, n << 16 | k, chunk);
                    Thread.sleep(1000 / Camera.FPS);
                }
            } catch (IOException | InterruptedException e) {
                // link closed
            }
        }, "device-media");
        reader.setDaemon(true);
        mediaReader = reader;
        reader.start();
    }

    /** Checks the firmware against the length and MD5 it was told; a good one is installed. */
    private void updateEnd() throws IOException {
        byte[] image = update.toByteArray();
        update = null;
        byte[] md5;
        try {
            md5 = MessageDigest.getInstance("MD5").digest(image);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        if (image.length != updateLength || !Arrays.equals(md5, updateMd5)) {
            send(UPDATE_ERR, new byte[0]);
            return;
        }
        send(UPDATE_RECEIVED, new byte[0]);
        Matcher m = Pattern.compile("app ver:(\\d+)").matcher(updateInfo);
        if (m.find())
            robot.appVersion = Integer.parseInt(m.group(1));
        send(UPDATE_OK, new byte[0]);
    }

    /** Streams the camera until the app stops the live video or the link ends. */
    private void startVideo() {
        if (videoOn)
            return;
        videoOn = true;
        DeviceServer.thread("device-video", () -> {
            try {
                List<byte[]> frames = Camera.frames();
                for (int i = 0; videoOn; i = (i + 1) % frames.size()) {
                    byte[] au = frames.get(i);
                    send(Camera.isKeyFrame(au) ? KEYFRAME : FRAME, au);
                    Thread.sleep(1000 / Camera.FPS);
                }
            } catch (IOException | InterruptedException e) {
                videoOn = false;
            }
        });
    }

    /** Sends what the robot's microphone hears, a 440 Hz tone, until the app stops listening. */
    private void startVoice() {
        if (voiceOn)
            return;
        voiceOn = true;
        DeviceServer.thread("device-voice-out", () -> {
            byte[] d = new byte[VOICE_HEADER + 2 * VOICE_SAMPLES];
            long sample = 0;
            try {
                while (voiceOn && !socket.isClosed()) {
                    for (int i = 0; i < VOICE_SAMPLES; i++, sample++) {
                        // The audio here is a generated 440 Hz sine at amplitude 8000, computed
                        // from a running sample count, rather than sound captured by a real
                        // microphone as on the actual device.
                        int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
                        d[VOICE_HEADER + 2 * i] = (byte) v;
                        d[VOICE_HEADER + 2 * i + 1] = (byte) (v >> 8);
                    }
                    server.voice.send(new DatagramPacket(d, d.length, socket.getInetAddress(), appVoicePort));
                    Thread.sleep(1000 * VOICE_SAMPLES / 8000);
                }
            } catch (IOException | InterruptedException e) {
                voiceOn = false;
            }
        });
    }

    /** Takes in what the app's microphone sends. */
    void voiceFromApp(DatagramPacket p) {
        if (robot != null && p.getPort() == appVoicePort && p.getLength() > VOICE_HEADER)
            robot.voiceBytesIn += p.getLength() - VOICE_HEADER;
    }

    static int getInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    synchronized void send(int type, byte[] payload) throws IOException {
        byte[] f = new byte[4 + payload.length];
        f[0] = (byte) type;
        f[1] = (byte) payload.length;
        f[2] = (byte) (payload.length >> 8);
        f[3] = (byte) (payload.length >> 16);
        System.arraycopy(payload, 0, f, 4, payload.length);
        out.write(f);
        out.flush();
    }

    void close() {
        videoOn = false;
        mediaReader = null;
        voiceOn = false;
        DeviceServer.closeQuietly(socket);
        server.removeSession(this);
    }
}
