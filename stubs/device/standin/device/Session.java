package standin.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** One logged-in link from the app: reads its frames and answers from the robot's state. */
class Session implements Runnable {
    static final int LOGIN = 0xFE;
    static final int UUID = 0x01, UUID_ACK = 0x02, NOTIFY = 0x60, TRANSMIT = 0x80, EXTCMD = 0x81;
    static final int EXTCMD_MAP_OLD = 0x03000000;
    static final int KEYFRAME = 0x0E, FRAME = 0x0F, TOKEN_SYNC = 0x13, REALVIDEO = 0x15, STOP_REALVIDEO = 0x17;
    static final int START_VOICE = 0x19, STOP_VOICE = 0x1B;
    /** Voice datagrams: channel 0, a 12-byte header, then 30 ms of 8 kHz 16-bit samples. */
    static final int VOICE_HEADER = 13, VOICE_SAMPLES = 240;

    final DeviceServer server;
    private final Socket socket;
    private OutputStream out;
    Robot robot;
    int appVoicePort;
    private volatile boolean videoOn, voiceOn;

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
                send(UUID_ACK, new byte[0]);
                notifyInfo();
                break;
            case TRANSMIT:
                if (Sdj.valid(p, 0, p.length))
                    robotPacket(p);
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
            case EXTCMD:
                if (p.length >= 4 && getInt(p, 0) == EXTCMD_MAP_OLD) {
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

    /** Notification command 1: the device information text. */
    void notifyInfo() throws IOException {
        byte[] text = robot.infoText().getBytes(StandardCharsets.US_ASCII);
        byte[] p = new byte[12 + text.length];
        putInt(p, 0, 1);
        putInt(p, 4, robot.alarmMsgId);
        putInt(p, 8, text.length);
        System.arraycopy(text, 0, p, 12, text.length);
        send(NOTIFY, p);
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
        voiceOn = false;
        DeviceServer.closeQuietly(socket);
        server.removeSession(this);
    }
}
