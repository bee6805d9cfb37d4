/*
 * Unit-checks SDJCtrl's byte handling with no device: weekMemberToBytes for the schedule,
 * getDeviceInfo for status and getMapData for map cells. packet and map build byte arrays by hand;
 * map gives each cell 8 bytes from offset 8, after a length at byte 1 and a cell count at byte 6.
 */
package www.glinkwin.com.glink.SDJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import www.glinkwin.com.glink.ssudp.ClientConfig;
import www.glinkwin.com.glink.ssudp.SSUDPClient;

/**
 * The robot packet rules that the status, schedule and map jobs rest on. It runs in Robolectric's
 * class loader, like the other tests, because the native library loads into one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class SDJCtrlTest {

    private static byte[] packet(int... b) {
        byte[] p = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            p[i] = (byte) b[i];
        return p;
    }

    @Test
    public void scheduleSetsDayBitsFromBitZeroAndTurnsBadTimesOff() {
        ArrayList<SDJWeek> week = new ArrayList<SDJWeek>();
        for (int i = 0; i < 7; i++) {
            SDJWeek d = new SDJWeek();
            d.on = i == 0 || i == 6;
            d.hour = 8;
            d.min = 30;
            week.add(d);
        }
        // Hour 24 is out of range, so Sunday, switched on above, must come out off.
        week.get(6).hour = 24;
        byte[] p = SDJCtrl.weekMemberToBytes(week);
        assertArrayEquals(packet(0xAA, 17, 0x02, 0x30), java.util.Arrays.copyOf(p, 4));
        assertEquals(0x01, p[4]); // Monday in bit 0; Sunday's hour 24 turned it off
        // Byte 5 + 12 is the seventh hour and minute pair's hour, Sunday's, zeroed along with its
        // bit.
        assertEquals(0, p[5 + 12]);
        int sum = 0;
        // The last byte must equal the sum of bytes 2 through the second to last, kept to its low
        // 8 bits; a sum of 0x1A3 gives 0xA3.
        for (int i = 2; i < p.length - 1; i++)
            sum += p[i] & 0xff;
        assertEquals((byte) sum, p[p.length - 1]);
    }

    @Test
    public void statusIsTakenOnlyWhenTheLengthMatches() {
        SSUDPClient c = new SSUDPClient(new ClientConfig("SDJ1000000000001", "12345", "0123456789abcdef"), null);
        // The packet starts at offset 4 and is 31 bytes long; the field offsets below are counted
        // from that start.
        byte[] p = new byte[4 + 31];
        p[4] = (byte) 0xAA;
        p[5] = 28;
        p[6] = 0x06;
        p[4 + 13] = 0x05; // Monday and Wednesday
        p[4 + 18] = 18;   // Wednesday 18:05
        p[4 + 19] = 5;
        p[4 + 29] = 3;
        // A length of 30 is refused and leaves sts_battery at 0; the full 31 fills a battery of 3
        // and Wednesday's 18:05.
        assertFalse(SDJCtrl.getDeviceInfo(c, p, 4, 30));
        assertEquals(0, c.sdjDevice.sts_battery);
        assertTrue(SDJCtrl.getDeviceInfo(c, p, 4, 31));
        assertEquals(3, c.sdjDevice.sts_battery);
        assertTrue(c.sdjDevice.week.get(0).on);
        assertFalse(c.sdjDevice.week.get(1).on);
        assertEquals(18, c.sdjDevice.week.get(2).hour);
        assertEquals(5, c.sdjDevice.week.get(2).min);
    }

    private static byte[] map(int... indexes) {
        byte[] p = new byte[9 + 8 * indexes.length];
        p[0] = (byte) 0xAA;
        // The length byte counts all but three bytes: three cells make 9 + 24 = 33 bytes and a
        // length of 30.
        p[1] = (byte) (p.length - 3);
        p[2] = 0x03;
        p[6] = (byte) indexes.length;
        for (int i = 0; i < indexes.length; i++) {
            p[8 + 8 * i] = (byte) indexes[i];
            p[8 + 8 * i + 2] = 10; // x
            p[8 + 8 * i + 4] = 30; // y
            p[8 + 8 * i + 6] = 3;
        }
        return p;
    }

    @Test
    public void mapCellsAppendUntilAnIndexDoesNotRise() {
        ArrayList<MapCell> cells = new ArrayList<MapCell>();
        byte[] first = map(0, 1, 2);
        assertTrue(SDJCtrl.getMapData(null, cells, null, first, 0, first.length));
        byte[] next = map(3, 4);
        SDJCtrl.getMapData(null, cells, null, next, 0, next.length);
        assertEquals(5, cells.size());
        // Cells are stored turned: a sent x of 10 and y of 30 become x 128 - 30 = 98 and y 128 -
        // 10 = 118.
        assertEquals(128 - 30, cells.get(0).x);
        assertEquals(128 - 10, cells.get(0).y);
        byte[] restart = map(0, 1);
        SDJCtrl.getMapData(null, cells, null, restart, 0, restart.length);
        // A packet whose indexes start again at 0 replaces the list rather than adding to it,
        // leaving 2 cells.
        assertEquals(2, cells.size());
        // A length one short of the packet is refused.
        assertFalse(SDJCtrl.getMapData(null, cells, null, restart, 0, restart.length - 1));
    }
}
