/*
 * Builds and parses the byte frames exchanged with the device through an SSUDPClient. Every
 * outgoing frame starts with 0xAA, holds its length minus 3 in byte 1 and a command in byte 2, and
 * ends with the checksum from mksdjPacket. For that reason the payload must be filled in before
 * mksdjPacket is called. SDJSendPacket sends frames as TAGID_TRANSMIT packets. getMapData and
 * getDeviceInfo check the same header on incoming frames, then decode map cells into a MapCell
 * list or status and schedule into the client's SDJDevice.
 */
package www.glinkwin.com.glink.SDJ;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class SDJCtrl {
	/**
	 * The 20 bytes are 0xAA, length 17, 0x02, 0x30, the day mask, an hour and minute for each of 7
	 * days, then the checksum. Needs at least seven entries and corrects out-of-range entries in
	 * the caller's list in place.
	 */
	public static byte[] weekMemberToBytes(ArrayList<SDJWeek> week) {
		int i;
		int lens = 20;
		byte[] cmdbuf = new byte[lens];
		int pos = 0;
		
		cmdbuf[pos++] = (byte)0xAA;
		cmdbuf[pos++] = (byte)(cmdbuf.length - 3);
		cmdbuf[pos++] = (byte)0x02;
		cmdbuf[pos++] = (byte)0x30;

		// day-enabled mask byte, filled in while walking the week
		int maskPos = pos;
		cmdbuf[pos++] = 0;
		
		// An hour outside 0-23 or a minute outside 0-59 is sent as 0 and the day is switched off,
		// so hour 25 becomes 0 with on false.
		for (i = 0; i < 7; i++) {
			
			if (week.get(i).hour > 23 || week.get(i).hour < 0) {
				week.get(i).hour = 0;
				week.get(i).on = false;
			}
			if (week.get(i).min > 59 || week.get(i).min < 0) {
				week.get(i).min = 0;
				week.get(i).on = false;
			}
			
			// Shifting right before each OR moves earlier days down: day 0's 0x40 ends at bit 0
			// and day 6 stays at bit 6. With only days 0 and 6 on, the mask is 0x41, the bit order
			// getDeviceInfo reads.
			cmdbuf[maskPos] = (byte) (cmdbuf[maskPos] >> 1);
			if (week.get(i).on)
				cmdbuf[maskPos] |= 0x40;
			
			cmdbuf[pos++] = (byte)week.get(i).hour;
			cmdbuf[pos++] = (byte)week.get(i).min;
		}
		
		mksdjPacket(cmdbuf, cmdbuf.length);
		
		return cmdbuf;
	}

	/**
	 * Skips parsing when lens is zero or negative, and drops the boolean that getMapData returns.
	 */
	public static void getMapOldData(Context ctx, ArrayList<MapCell> maplist, SSUDPClient c, byte[] sts, int offset, int lens){
		if( lens > 0 ) {
			getMapData(ctx, maplist, c, sts, offset, lens);
		}
	}

	/**
	 * Expects 0xAA, dlen, 0x03, type, a little-endian short, a little-endian point count, then 8
	 * bytes per point. Returns false, leaving maplist unchanged, when the marker, the dlen+3 ==
	 * lens match, the command or a bounds check fails.
	 */
	public static boolean getMapData(Context ctx, ArrayList<MapCell> maplist, SSUDPClient c, byte[] sts, int offset, int lens){
		int pos = 0;
		byte type;
		byte cmd;
		byte dlen;

		pos = offset;
		if (sts[pos++] != (byte)0xAA)
			return false;

		dlen = sts[pos++];

		if ((dlen + 3) != lens) {
			return false;
		}

		// Uses the smaller of the stated length and the real buffer, so a short buffer fails these
		// checks. The 6 covers the command, type and two shorts.
		int end = Math.min(offset + lens, sts.length);
		if (pos + 6 > end)
			return false;

		cmd = sts[pos++];
		if (cmd != 0x03)
			return false;

		type = sts[pos++];
		short bigvalue = JCType.byte2shortLittle(sts, pos);
		pos += 2;

		short dotnum = JCType.byte2shortLittle(sts, pos);
		pos += 2;

		// Because dotnum is signed, a zero or negative count skips the loop. Three points need 24
		// more bytes.
		if (dotnum > 0 && pos + dotnum * 8 > end)
			return false;

		int i;
		short index,x,y;
		byte value,len;
		for (i = 0; i < dotnum; i++) {
			index = JCType.byte2shortLittle(sts, pos);
			pos += 2;
			x = JCType.byte2shortLittle(sts, pos);
			pos += 2;
			y = JCType.byte2shortLittle(sts, pos);
			pos += 2;
			value = sts[pos++];
			len = sts[pos++];

			// an index that does not advance starts a new map
			if (maplist.size() > 0) {
				// Clearing the whole list keeps only the latest map: indexes 5, 6, 2 leave just
				// the cell with index 2.
				if (maplist.get(maplist.size()-1).index >= index) {
					for (;;) {
						if (maplist.size() > 0)
							maplist.remove(0);
						else
							break;
					}
				}
			}

			MapCell cell = new MapCell();
			// Swaps the axes and mirrors them around 128, so a point at x 10, y 30 becomes cell x
			// 98, y 118.
			cell.x = 128-y;
			cell.y = 128-x;
			cell.type = value;
			cell.angle = len;
			cell.index = index;
			maplist.add(cell);
		}

		return true;
	}

	/**
	 * Needs 28 bytes after the length byte: the 0x06 command, 11 status bytes, 7 hour/minute
	 * pairs, then the error and battery bytes. On success it overwrites c.sdjDevice, including all
	 * 7 week entries.
	 */
	public static boolean getDeviceInfo(SSUDPClient c, byte[] sts, int offset, int lens) {
		int pos = 0;
		byte cmd;
		byte dlen;
		
		pos = offset;
		if (sts[pos++] != (byte)0xAA)
			return false;

		dlen = sts[pos++];

		if ((dlen + 3) != lens) {
			return false;
		}

		if (pos + 28 > sts.length)
			return false;

		cmd = sts[pos++];
		if (cmd != 0x06)
			return false;

		c.sdjDevice.sts_power = sts[pos++];
		c.sdjDevice.sts_volume = sts[pos++];
		c.sdjDevice.sts_dir = sts[pos++];
		c.sdjDevice.sts_clear_mode = sts[pos++];
		c.sdjDevice.sts_uv = sts[pos++];
		c.sdjDevice.sts_sos = sts[pos++];
		c.sdjDevice.sts_music_onoff = sts[pos++];
		c.sdjDevice.sts_startstop = sts[pos++];
		c.sdjDevice.sts_pos_push = sts[pos++];
		c.sdjDevice.sts_music_playpause = sts[pos++];
		c.sdjDevice.sts_week_mask = sts[pos++];

		int i;
		// Bit 0 is day 0 and bit 6 is day 6, the order weekMemberToBytes writes.
		byte mask = 0x01;
		for (i = 0; i < 7; i++) {
			if ((c.sdjDevice.sts_week_mask&mask) > 0) {
				c.sdjDevice.week.get(i).on = true;
			} else {
				c.sdjDevice.week.get(i).on = false;
			}
			c.sdjDevice.week.get(i).hour = sts[pos++];
			c.sdjDevice.week.get(i).min = sts[pos++];
			mask <<= 1;
		}
		
		c.sdjDevice.sts_errcode = sts[pos++];
		c.sdjDevice.sts_battery = sts[pos++];
		
		return true;
	}

	/**
	 * Sums bytes 2 through lens-2 as unsigned values and stores the low 8 bits last. The length
	 * byte is not in the sum, so frame AA 01 06 gets checksum 0x06.
	 */
	public static void mksdjPacket(byte[] buffer, int lens) {
		int i;
		int sum = 0;
		buffer[0] = (byte)0xAA;
		for (i = 2; i < lens-1; i++)
			sum += JCType.ubyteToInt(buffer[i]);

		buffer[lens-1] = (byte) (sum&0xFF);
	}

	/**
	 * Four bytes: 0xAA, length 1, command 0x01, checksum. There is no 0x02 sub-command byte.
	 */
	public static int SDJReadBaseInfo(SSUDPClient c) {
		int lens  = 4;
		byte[] cmdbuf = new byte[lens];
		cmdbuf[1] = (byte)(cmdbuf.length - 3);
		cmdbuf[2] = (byte)0x01;
		mksdjPacket(cmdbuf, cmdbuf.length);
		return SDJSendPacket(c, cmdbuf, cmdbuf.length);
	}
	
	/**
	 * The same frame with command 0x06, which is the command getDeviceInfo requires when it
	 * parses.
	 */
	public static int SDJReadInfo(SSUDPClient c) {
		int lens  = 4;
		byte[] cmdbuf = new byte[lens];
		cmdbuf[1] = (byte)(cmdbuf.length - 3);
		cmdbuf[2] = (byte)0x06;
		mksdjPacket(cmdbuf, cmdbuf.length);
		return SDJSendPacket(c, cmdbuf, cmdbuf.length);
	}
	
	/**
	 * Both branches send six bytes, with a sub-command in byte 3 and one argument in byte 4. That
	 * is 0x22 with mode when onoff is true, otherwise 0x26 with 1.
	 */
	public static int SDJClearStart(SSUDPClient c, byte mode, boolean onoff) {
		int lens;
		if (onoff) {
			lens = 6;
			byte[] cmdbuf = new byte[lens];
			cmdbuf[1] = (byte)(cmdbuf.length - 3);
			cmdbuf[2] = (byte)0x02;
			cmdbuf[3] = (byte)0x22;
			cmdbuf[4] = mode;
			mksdjPacket(cmdbuf, cmdbuf.length);
			return SDJSendPacket(c, cmdbuf, cmdbuf.length);
		} else {
			lens = 6;
			byte[] cmdbuf = new byte[lens];
			cmdbuf[1] = (byte)(cmdbuf.length - 3);
			cmdbuf[2] = (byte)0x02;
			cmdbuf[3] = (byte)0x26;
			cmdbuf[4] = (byte)0x01;
			mksdjPacket(cmdbuf, cmdbuf.length);
			return SDJSendPacket(c, cmdbuf, cmdbuf.length);
		}
	}
	
	/**
	 * Nine bytes with length 6: 0x02, 0x31, hour, minute, second, weekday, checksum. Calendar's
	 * Wednesday (4) is sent as 2.
	 */
	public static int SDJSyncDate(SSUDPClient c) {
		
	    Calendar now = Calendar.getInstance();
		
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		int week = now.get(Calendar.DAY_OF_WEEK);
		
		// device counts Monday as 0 and Sunday as 6
		if (week == 1)
			week = 6;
		else
			week = week - 2;
		
		byte[] cmdbuf = new byte[9];
		cmdbuf[1] = (byte)(cmdbuf.length - 3);
		cmdbuf[2] = (byte)0x02;
		cmdbuf[3] = (byte)0x31;
		cmdbuf[4] = (byte)hour;
		cmdbuf[5] = (byte)minute;
		cmdbuf[6] = (byte)second;
		cmdbuf[7] = (byte)week;
		mksdjPacket(cmdbuf, cmdbuf.length);
		return SDJSendPacket(c, cmdbuf, cmdbuf.length);
	}
	
	/**
	 * The same frame as SDJClearStart with onoff true and 3 as the mode.
	 */
	public static int SDJCharge(SSUDPClient c) {
		int lens = 6;
		byte[] cmdbuf = new byte[lens];
		cmdbuf[1] = (byte)(cmdbuf.length - 3);
		cmdbuf[2] = (byte)0x02;
		cmdbuf[3] = (byte)0x22;
		cmdbuf[4] = 0x03;
		mksdjPacket(cmdbuf, cmdbuf.length);
		return SDJSendPacket(c, cmdbuf, cmdbuf.length);
	}
	
	/**
	 * SDJClearUp, SDJClearLeft and SDJClearRight differ only in the argument after sub-command
	 * 0x21: 0, 1 and 2.
	 */
	public static int SDJClearUp(SSUDPClient c) {
		int lens = 6;
		byte[] cmdbuf = new byte[lens];
		cmdbuf[1] = (byte)(cmdbuf.length - 3);
		cmdbuf[2] = (byte)0x02;
		cmdbuf[3] = (byte)0x21;
		cmdbuf[4] = 0x00;
		mksdjPacket(cmdbuf, cmdbuf.length);
		return SDJSendPacket(c, cmdbuf, cmdbuf.length);
	}
	
	public static int SDJClearLeft(SSUDPClient c) {
		int lens = 6;
		byte[] cmdbuf = new byte[lens];
		cmdbuf[1] = (byte)(cmdbuf.length - 3);
		cmdbuf[2] = (byte)0x02;
		cmdbuf[3] = (byte)0x21;
		cmdbuf[4] = 0x01;
		mksdjPacket(cmdbuf, cmdbuf.length);
		return SDJSendPacket(c, cmdbuf, cmdbuf.length);
	}
	
	public static int SDJClearRight(SSUDPClient c) {
		int lens = 6;
		byte[] cmdbuf = new byte[lens];
		cmdbuf[1] = (byte)(cmdbuf.length - 3);
		cmdbuf[2] = (byte)0x02;
		cmdbuf[3] = (byte)0x21;
		cmdbuf[4] = 0x02;
		mksdjPacket(cmdbuf, cmdbuf.length);
		return SDJSendPacket(c, cmdbuf, cmdbuf.length);
	}
	
	/**
	 * onoff is placed unchanged as the argument after sub-command 0x29.
	 */
	public static int SDJPower(SSUDPClient c, byte onoff) {
		int lens;
		
		lens = 6;
		byte[] cmdbuf = new byte[lens];
		cmdbuf[1] = (byte)(cmdbuf.length - 3);
		cmdbuf[2] = (byte)0x02;
		cmdbuf[3] = (byte)0x29;
		cmdbuf[4] = onoff;
		mksdjPacket(cmdbuf, cmdbuf.length);
		return SDJSendPacket(c, cmdbuf, cmdbuf.length);
	}

	/**
	 * Returns -1 without sending when not connected, otherwise the result of sendPacket. lens lets
	 * a caller send only part of the buffer.
	 */
	public static int SDJSendPacket(SSUDPClient c, byte[] buffer, int lens) {
		if( !c.isConnected )
			return -1;
		return c.sendPacket(SSUDPConst.TAGID_TRANSMIT, buffer, lens);
	}
	public static int SDJSendPacket(SSUDPClient c, byte[] buffer) {
		if( !c.isConnected )
			return -1;
		return c.sendPacket(SSUDPConst.TAGID_TRANSMIT, buffer, buffer.length);
	}
}
