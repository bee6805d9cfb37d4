package standin.device;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device stand-in: simulated robot-vacuum cameras on loopback, in place of real devices and the
 * maker's P2P service. The native stand-in (stubs/ssudp) logs in here over TCP (link port, 18000
 * by default) and the app's frames then pass unchanged; LAN discovery is answered on UDP 8000,
 * voice datagrams come and go on a UDP port told at login, and the network config service of a
 * robot's own hotspot answers on UDP 8008.
 *
 * Run alone: java standin.device.DeviceServer [port] [cid:name:password ...]
 */
public class DeviceServer {
    public static final int LINK_PORT = 18000;
    public static final int DISCOVERY_PORT = 8000;
    /** The config service of a device's own hotspot, used to put it on Wi-Fi. */
    public static final int AP_CONFIG_PORT = 8008;

    private final Map<String, Robot> robots = new LinkedHashMap<String, Robot>();
    private final List<Session> sessions = new ArrayList<Session>();
    private ServerSocket server;
    private DatagramSocket discovery;
    private DatagramSocket apConfig;
    /** The robot whose hotspot the phone is on: the first one added unless set. */
    public volatile Robot apRobot;
    DatagramSocket voice;
    private volatile boolean running;
    /** How often the robots move, drain or charge. */
    public volatile long tickMillis = 300;

    /** The robots' SD cards: one folder each below this one. */
    private final File cards;

    public DeviceServer() throws IOException {
        cards = Files.createTempDirectory("device-cards").toFile();
    }

    public synchronized Robot addRobot(String cid, String name, String password) throws IOException {
        Robot r = new Robot(cid, name, password);
        r.store = new Store(new File(cards, cid));
        robots.put(cid, r);
        if (apRobot == null)
            apRobot = r;
        return r;
    }

    public synchronized Robot robot(String cid) {
        return robots.get(cid);
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized DeviceServer start(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(lo, port));
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(lo, DISCOVERY_PORT));
        voice = new DatagramSocket(new InetSocketAddress(lo, 0));
        apConfig = new DatagramSocket(null);
        apConfig.setReuseAddress(true);
        apConfig.bind(new InetSocketAddress(lo, AP_CONFIG_PORT));
        running = true;
        thread("device-accept", this::acceptLoop);
        thread("device-discovery", this::discoveryLoop);
        thread("device-voice", this::voiceLoop);
        thread("device-apconfig", this::apConfigLoop);
        thread("device-robots", this::robotLoop);
        return this;
    }

    /** Stops answering, as a device that is switched off: every link and socket closes. */
    public void stop() {
        running = false;
        closeQuietly(server);
        discovery.close();
        voice.close();
        apConfig.close();
        for (Session s : sessions())
            s.close();
    }

    synchronized List<Session> sessions() {
        return new ArrayList<Session>(sessions);
    }

    synchronized void removeSession(Session s) {
        sessions.remove(s);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Session session = new Session(this, s);
                synchronized (this) {
                    sessions.add(session);
                }
                thread("device-session", session);
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    private void discoveryLoop() {
        byte[] buf = new byte[256];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                if (!new String(buf, 0, p.getLength(), "US-ASCII").equals("SSUDP-DISCOVER"))
                    continue;
                List<Robot> all;
                synchronized (this) {
                    all = new ArrayList<Robot>(robots.values());
                }
                for (Robot r : all) {
                    byte[] cid = r.cid.getBytes("US-ASCII");
                    discovery.send(new DatagramPacket(cid, cid.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    private void voiceLoop() {
        byte[] buf = new byte[4096];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                voice.receive(p);
                for (Session s : sessions())
                    s.voiceFromApp(p);
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    /** The robot raises an alarm, and tells the app that a new message is waiting. */
    public void raiseAlarm(Robot r, String text) throws IOException {
        r.recordAlarm(text);
        for (Session s : sessions()) {
            if (s.robot == r)
                s.notifyInfo();
        }
    }

    /** Someone presses the device's call button: a push notification goes to the app. */
    public void push(Robot r) throws IOException {
        for (Session s : sessions()) {
            if (s.robot == r)
                s.notify(Session.NOTIFY_PUSH, new byte[0]);
        }
    }

    /**
     * Moves the robots and sends each new stretch of a cleaning map to the robot's links; a
     * change of battery band or phase is told with a type 2 frame, after which the app reads the
     * status.
     */
    private void robotLoop() {
        while (running) {
            try {
                Thread.sleep(tickMillis);
            } catch (InterruptedException e) {
                return;
            }
            List<Robot> all;
            synchronized (this) {
                all = new ArrayList<Robot>(robots.values());
            }
            for (Robot r : all) {
                r.tick();
                List<byte[]> maps = r.newMapPackets();
                boolean changed = r.statusChanged();
                for (Session s : sessions()) {
                    if (s.robot != r)
                        continue;
                    try {
                        for (byte[] map : maps)
                            s.send(Session.TRANSMIT, map);
                        if (changed)
                            s.send(Session.APP_CMD, new byte[0]);
                    } catch (IOException e) {
                        s.close();
                    }
                }
            }
        }
    }

    /** Read (id 0x0102) and write (id 0x0101) of the network config, each with an 18-byte header. */
    private void apConfigLoop() {
        byte[] buf = new byte[1024];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                apConfig.receive(p);
                int id = (buf[0] & 0xff) | (buf[1] & 0xff) << 8;
                Robot r = apRobot;
                byte[] reply = new byte[18];
                if (id == 0x0102 && p.getLength() == 18) {
                    byte[] cfg = r.apConfig();
                    reply = new byte[18 + cfg.length];
                    System.arraycopy(cfg, 0, reply, 18, cfg.length);
                } else if (id == 0x0101 && p.getLength() == 18 + 387) {
                    if (!r.applyApConfig(buf, 18))
                        id = 0x8101;
                } else {
                    continue;
                }
                Robot.putShort(reply, 0, id);
                apConfig.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    static Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        int port = LINK_PORT;
        DeviceServer d = new DeviceServer();
        for (String a : args) {
            String[] f = a.split(":", 3);
            if (f.length == 3)
                d.addRobot(f[0], f[1], f[2]);
            else
                port = Integer.parseInt(a);
        }
        if (d.robots.isEmpty())
            d.addRobot("SDJ1000000000001", "扫地机", "12345");
        d.start(port);
        System.out.println("device stand-in on 127.0.0.1:" + d.port() + " with " + d.robots.keySet());
        Thread.currentThread().join();
    }
}
