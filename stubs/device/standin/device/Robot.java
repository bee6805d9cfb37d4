package standin.device;

import java.util.ArrayList;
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

    /** The device information text of notification command 1. */
    synchronized String infoText() {
        return "name:[SDJ]5611\napp ver:" + appVersion + "\nhard ver:2\ncpu:jzt10\nos:linux-3.10.14\n"
                + "os release ver:3.8.0\nlens:FOV120\n";
    }
}
