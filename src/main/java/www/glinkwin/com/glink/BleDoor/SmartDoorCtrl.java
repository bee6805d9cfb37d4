/*
 * Builds and parses frames for a door controller, sent over BLE or over a remote link, and keeps
 * all protocol state in static fields. The outgoing builders share the gdoor_index sequence byte
 * and end each frame with a table-driven CRC8. Secure frames hide the 16-byte password inside an
 * MD5 digest that also covers a rolling secureIndex and bleRandKey. bleMakePacket splits frames
 * into 20-byte BLE packets, and bleRecvPacket collects incoming packets in blePacketBuffer until a
 * frame is whole. bleProcessRecvData then dispatches on the frame's command byte and reports
 * results to a Handler. initPwd should run before the secure builders, and a key reply stores
 * bleRandKey and restarts secureIndex for the secure commands that follow.
 */
package www.glinkwin.com.glink.BleDoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import www.glinkwin.com.glink.SYWBle.SYWBle;

public class SmartDoorCtrl {

	public static final byte ACK_FLAG				= (byte)0x80;

	public static final byte DOOR_STS_UNKNOW		= -1;
	public static final byte DOOR_POS_CLOSE         = 0x0;
    public static final byte DOOR_POS_OPENING       = 1;
    public static final byte DOOR_POS_OPEN          = 100;
    public static final byte DOOR_POS_ERR           = -2;

    public static final byte DOOR_OP_UP             = 0x22;
    public static final byte DOOR_OP_DN             = 0x35;
    public static final byte DOOR_OP_LOCK           = 0x4b;
    public static final byte DOOR_OP_BURGLAR        = (byte)0xCC;
    public static final byte DOOR_OP_IDLE           = 0x66;

    public static final byte DOOR_ALARM_KO          = 0x11;
    public static final byte DOOR_ALRAM_OK          = (byte)0xee;

    public static final byte AC_POWER_OK            = 0x11;
    public static final byte AC_POWER_KO            = 0x4d;

    public static final byte BT_POWER_OK            = 0x11;
    public static final byte BT_POWER_KO            = 0x7d;

    public static final byte DOOR_POWER_OVERCURRENT_OK            = (byte)0x99;
    public static final byte DOOR_POWER_OVERCURRENT_KO            = (byte)0x11;

    public static final byte DOOR_CMD_OPEN                      = 0x04 ; // 开门
    public static final byte DOOR_CMD_STOP                      = 0x10 ; // 暂停开关门
    public static final byte DOOR_CMD_LOCK                      = 0x12 ; // 关闭门锁
    public static final byte DOOR_CMD_CLOSE                     = 0x06 ; // 关闭门
    public static final byte DOOR_CMD_READ                      = 0x02 ; // 读取信息
    static final byte DOOR_CMD_LOCKALARM                = 0x08 ; // 锁门警报
    static final byte DOOR_CMD_ACKALARM                 = 0x1c ; // 确认警报

    static final byte DOOR_CMD_RESETDEFAULT             = 0x14 ; // 恢复出厂设置
    static final byte DOOR_CMD_CANCELALARM              = 0x16 ; // 取消防盗报警
    static final byte DOOR_CMD_VER                      = 0x18 ; // 读取版本号
    static final byte DOOR_CMD_ONLINE                   = 0x0c ; // 上线
    static final byte DOOR_CMD_READRECD                 = 0x0a ; // 读取记录
    static final byte DOOR_CMD_SYNCTASK                 = 0x0e ; // 同步时间任务
    static final byte DOOR_CMD_READFAULT                = 0x1e ; // 读取故障
    static final byte DOOR_CMD_READOPEN                 = 0x20 ; // 读取开门记录
    static final byte DOOR_CMD_READSTEAL                = 0x22 ; // 读取防盗记录
    static final byte DOOR_CMD_SYNCTIME                 = 0x40 ; // 同步时间
    static final byte DOOR_CMD_SETWIFIPWD               = 0x46 ; // 配置wifi密码
    static final byte BLE_DOOR_CMD_EXIT                 = 36 ;

    // BLE 设备
	private static final int SECURE_PACK_SIZE	= 19;
    /**
     * CMD_SIZE + 1 is the five-byte header (flag, 0x55, length, index, command) in the
     * set-password builders, so their data field starts at offset 5.
     */
    private static final byte CMD_SIZE  = 4;

	// 0	 		: 0 - general, 1 - 有信息加密
	// 1	 		: 85	: 包的起始
	// 2 		: 数据长度
	// 3 		: 索引
	// 4 		: 命令
	// 5~	 	: 数据
	static final byte MD5_FLAG 			= 1;
	static final byte SYNC_FLAG 		= (byte)0x80;
	/**
	 * Frame sequence byte shared by every command builder; each one stores it in the frame, then
	 * increments it and applies its own wrap limit (112 in bleMakeReadDoorStatus, 224 unsigned in
	 * bleMakeSecureCommand).
	 */
	static byte gdoor_index				= 0;
	/**
	 * Index byte copied from the last frame handled by processRecvedData.
	 */
	static byte gdoor_sync_index		= 0;
	/**
	 * Counter sent little-endian in secure commands; it counts 0..29999 and is set to 1 when a new
	 * key arrives.
	 */
	static short secureIndex			= 0;

	/**
	 * Packet counter placed in the low seven bits of byte 0 of each outgoing 20-byte packet; it
	 * runs 0..120.
	 */
	private static byte blePackIndex			= 0;
	/**
	 * Password zero-padded to 16 bytes by initPwd; secure frames use it only as input to the MD5
	 * digest.
	 */
	private static byte[] blePwd16				= new byte[16];
	/**
	 * 16-byte key taken from the device's key reply and hashed into each secure command.
	 */
	private static byte[] bleRandKey			= new byte[16];
    /**
     * Reassembly slots for up to five packets: bytes 0..18 hold a packet's payload, and byte 20 is
     * set to 1 once that slot is filled.
     */
    private static byte[][] blePacketBuffer      = new byte[5][SECURE_PACK_SIZE + 2 ];
    /**
     * Time in seconds of the last received packet; a gap of more than 5 s drops a partial frame.
     */
    private static long prevdate                = 0;
    /**
     * Packet index of the start packet of the frame being assembled, or -1 when none is in
     * progress.
     */
    private static int minIndex               = -1;
    private static final int CACHE_MAX             = 5;

	private static SmartDoorCtrl singleton = null;
	private SmartDoorCtrl() {
	}

	/**
	 * Writes a 5-byte remote frame: 0xaa, 0, sequence, command, then CRC8 over bytes 1..3; returns
	 * 5, so buf must hold at least 5 bytes.
	 */
	public static int RemoteMakeCommand(byte cmd, byte[] buf)
    {
        int index = 0;

        buf[index++] = (byte)0xaa;
        buf[index++] = (byte)0;
        buf[index++] = gdoor_index;
        buf[index++] = cmd;
        buf[index++] = CalcCRC8(buf, 1, 3);

        gdoor_index++;
        // Compared unsigned, so 0xef increments to 0xf0 and restarts at 1; after its first wrap
        // the sequence stays in 1..0xef.
        if ((gdoor_index & 0xff) >= 0xf0) gdoor_index = 1;

        return index;
    }

	/**
	 * Same layout as RemoteMakeCommand, with the fixed command byte 0x82.
	 */
	public static int RemoteMakeReadStatusCommand(byte[] buf)
    {
        int index = 0;

        buf[index++] = (byte)0xaa;
        buf[index++] = (byte)0;
        buf[index++] = gdoor_index;
        buf[index++] = (byte)0x82;  // 读取参数
        buf[index++] = CalcCRC8(buf, 1, 3);

        gdoor_index++;
        if ((gdoor_index & 0xff) >= 0xf0) gdoor_index = 1;

        return index;
    }

	/**
	 * pwd must be at most 16 bytes or arraycopy throws; a shorter password keeps trailing zeros
	 * from the fill.
	 */
	public static void initPwd(byte[] pwd) {
		Arrays.fill(blePwd16, (byte)0);
		System.arraycopy(pwd, 0, blePwd16, 0, pwd.length);
	}

	/**
	 * Builds a 6-byte plain BLE frame (flag 0, 0x55, length 0, sequence, 0x82) whose CRC8 covers
	 * bytes 0..4, including the flag byte, unlike the remote frames.
	 */
	public static byte[] bleMakeReadDoorStatus() {
		byte[] sendbuf = new byte[6];
		int index = 0;

		sendbuf[index++] = 0x00;
		sendbuf[index++] = 0x55;
		sendbuf[index++] = 0x00;
		sendbuf[index++] = gdoor_index;
		sendbuf[index++] = (byte)0x82;
		sendbuf[index] = CalcCRC8(sendbuf, 0, index);

		gdoor_index++;
		if (gdoor_index >= 112)
			gdoor_index = 0;

		return sendbuf;
	}

	/**
	 * Wraps up to 19 bytes into a 20-byte BLE packet: byte 0 carries the packet counter with bit 7
	 * set for a frame's first packet, and unused bytes stay 0xff; lens above 19 makes arraycopy
	 * throw.
	 */
	public static byte[] bleMakePacket(boolean header, byte[] buffer, int lens) {
		byte[] sendbuf = new byte[20];
		Arrays.fill(sendbuf, (byte)0xff);
		if (header) {
			sendbuf[0] = blePackIndex;
			sendbuf[0] |= 0x80;
		}
		else {
			sendbuf[0] = blePackIndex;
			sendbuf[0] &= (byte)0x7f;
		}
		System.arraycopy(buffer, 0, sendbuf, 1, lens); // 复制数据

		blePackIndex++;
		if (blePackIndex > 120)
			blePackIndex = 0;

		return sendbuf;
	}

	/**
	 * Builds a 24-byte secure frame: after the header the password goes to 5..20, secureIndex to
	 * 21..22 and bleRandKey to 23..38. MD5 of bytes 0..38 then replaces the password at 5..20, and
	 * the CRC8 over 0..22 overwrites byte 23, so the key is hashed but not sent. buffer needs at
	 * least 39 bytes.
	 */
	public static int bleMakeSecureCommand(byte[] buffer, byte cmd) {
		int index = 0;

		buffer[index++] = MD5_FLAG;
		buffer[index++] = 0x55;
		buffer[index++] = 0x00;
		buffer[index++] = gdoor_index; // 索引
		buffer[index++] = cmd;
		int md = index;
		System.arraycopy(blePwd16, 0, buffer, index, blePwd16.length);
		index += 16;
		buffer[index++] = (byte)secureIndex;
		buffer[index++] = (byte)(secureIndex >> 8);
		System.arraycopy(bleRandKey, 0, buffer, index, bleRandKey.length);

		// The digest is taken before the password slot is overwritten, because the password is
		// part of the hashed input.
		byte[] mdbuf = md16(buffer, index + 16);
		System.arraycopy(mdbuf, 0, buffer, md, 16);

		buffer[index] = CalcCRC8(buffer, 0, index);
		index += 1;
		secureIndex++;
		if (secureIndex >= 30000)
			secureIndex = 0;

		gdoor_index++;
		if ((gdoor_index & 0xff) >= 224)
			gdoor_index = 0;

		return index;
	}

	/**
	 * Plain frame with command 0xf8 and length byte ssid.length; it zeroes offsets 5..20, copies
	 * ssid and puts the CRC8 right after it. For an 8-byte ssid the CRC goes to offset 13, covers
	 * bytes 0..12, and 14 is returned. buffer must hold at least 21 and at least ssid.length + 6
	 * bytes.
	 */
	public static int bleMakeSetPwdCommandEx(byte[] buffer, byte[] ssid) {
		int index = 0;

		buffer[index++] = 0x00;
		buffer[index++] = 0x55;
		buffer[index++] = (byte)ssid.length;		// 长度
		buffer[index++] = gdoor_index; 		// 索引
		buffer[index++] = (byte)0xf8;

		Arrays.fill(buffer, index, 16+CMD_SIZE + 1, (byte)0x0);
		System.arraycopy(ssid, 0, buffer, index, ssid.length);

		index = ssid.length + CMD_SIZE + 1;
		buffer[index] = CalcCRC8(buffer, 0, index);

		gdoor_index++;
		if (gdoor_index >= 125)
			gdoor_index = 0;

		return index + 1;
	}

	/**
	 * Same frame with a fixed 16-byte field: passwd is zero-padded to 16, the CRC8 over bytes
	 * 0..20 goes to offset 21, and 22 is returned.
	 */
	public static int bleMakeSetPwdCommand(byte[] buffer, byte[] passwd) {
		int index = 0;

		buffer[index++] = 0x00;
		buffer[index++] = 0x55;
		buffer[index++] = 16;		// 长度
		buffer[index++] = gdoor_index; 		// 索引
		buffer[index++] = (byte)0xf8;

		Arrays.fill(buffer, index, 16+CMD_SIZE + 1, (byte)0x0);
		System.arraycopy(passwd, 0, buffer, index, passwd.length);

		index = 16 + CMD_SIZE + 1;
		buffer[index] = CalcCRC8(buffer, 0, index);

		gdoor_index++;
		if (gdoor_index >= 125)
			gdoor_index = 0;

		return index + 1;
	}

	/**
	 * Key request (command 0xc6): the password at 5..20 and two random bytes at 21..22 are hashed
	 * with the header by MD5 over bytes 0..22. The digest replaces the password and the CRC8 lands
	 * at 23; returns 24.
	 */
	public static int bleMakeCommandRequestKey(byte[] buffer) {
		int index = 0;

		Random random = new Random();

		buffer[index++] = MD5_FLAG;
		buffer[index++] = 0x55;
		buffer[index++] = 0x00;
		buffer[index++] = gdoor_index; 			// 索引
		buffer[index++] = (byte)0xc6;
		int md = index;
		System.arraycopy(blePwd16, 0, buffer, index, blePwd16.length);
		index += 16;
		buffer[index++] = (byte)random.nextInt();
		buffer[index++] = (byte)random.nextInt();

		byte[] mdbuf = md16(buffer, index);
		System.arraycopy(mdbuf, 0, buffer, md, 16);

		buffer[index] = CalcCRC8(buffer, 0, index);
		index += 1;
		gdoor_index++;
		if (gdoor_index >= 120)
			gdoor_index = 0;

		return index;
	}

    /**
     * Clears every slot's received mark; payload bytes are left in place and are overwritten by
     * later packets.
     */
    static void resetPacket(int lastindex) {
        for (byte i = 0; i < CACHE_MAX; i++)
            blePacketBuffer[i][SECURE_PACK_SIZE+1] = 0;
        minIndex = lastindex;
    }

    /**
     * Feeds one received packet of at most 20 bytes into reassembly; returns 1 when a whole frame
     * was assembled and dispatched, else 0. Bit 7 of byte 0 marks a start packet, and the low
     * seven bits are the packet index.
     */
    public static int bleRecvPacket(byte[] buffer, int lens, Handler handler) {
        int index = buffer[0] & 0x7f;
        if (lens <= 20) {
            long date = System.currentTimeMillis() / 1000;
            if (date - prevdate > 5) {
                resetPacket(-1);
            }
            prevdate = date;

            // Decides where this packet belongs. With nothing in progress, only a start packet is
            // accepted. An index below the start, or 5 or more past it, drops the partial frame
            // and retries. A new start packet during a frame restarts assembly at that packet.
            while (true) {
                if (minIndex == -1) {
                    if ((buffer[0] & 0x80) == 0) { // 不是起始包
                        resetPacket(-1);
                        return 0;
                    }
                    minIndex = index;
                    break;
                }

                if (index < minIndex || index - minIndex >= CACHE_MAX) {
                    resetPacket(-1);
                    continue;
                }

                if ((buffer[0] & 0x80) == 0)
                    break;

                // 新的起始包, 重新开始
                resetPacket(-1);
            }

            // The slot is the packet index minus the start index, so start index 10 and packet 12
            // fill slot 2.
            System.arraycopy(buffer, 1, blePacketBuffer[index - minIndex], 0, lens - 1);   // 有效数据
            blePacketBuffer[index - minIndex][SECURE_PACK_SIZE+1] = 1;    // mark data recved;

            if (blePacketBuffer[0][1] != 0x55) // 数据包把头
            {
                resetPacket(-1);
                return 0;
            }

            // Whole frame size is the data length byte plus 5, and secure frames add 23; a secure
            // frame with length 0 gives 28 bytes, which two 19-byte slots (38) cover.
            int totallens = blePacketBuffer[0][2] + 5;
            if ((blePacketBuffer[0][0] & MD5_FLAG) != 0)   // 加密包
                totallens += 16 + 7;

            if (totallens > 64) { // 超长
                resetPacket(-1);
                return 0;
            }

            // Scanning stops at the first empty slot, so slots 0..i must all be present before i+1
            // slots of 19 bytes can cover totallens and complete the frame.
            for (int i = 0; i < CACHE_MAX; i++) {
                if (blePacketBuffer[i][SECURE_PACK_SIZE+1] == 0)
                    break;

                if (totallens <= (i + 1) * SECURE_PACK_SIZE) {
                    bleProcessRecvData(handler);
                    resetPacket(-1);
                    return 1;   // 收完了
                }
            }
        }

        return 0;
    }

    /**
     * startindex points at the 0x55 byte, so the length sits at +1, the sequence at +2 and the
     * command at +3; bit 7 of the command is masked off before dispatch.
     */
    static void processRecvedData(byte[] buffer, int startindex, Handler handler) {
        int index = startindex; // 0 - flag, 1 - 85
        if (buffer[index] == (byte)0x55) {
            byte plen = buffer[index + 1]; // 长度
            plen += 5;  // 包括 长度 索引 crc

            CalcCRC8(buffer, index + 1, plen - 1 - 1);

            byte cmd = buffer[index + 3];
            cmd &= 0x7f;
            gdoor_sync_index = buffer[index + 2];

            switch(cmd) {
                case SmartDoorCtrl.DOOR_CMD_READ:
                    if (handler != null)
                    {
                        byte[] b = new byte[19];
                        // Posts the 19 bytes starting at the 0x55 byte under the key DOOR_READ;
                        // other commands post nothing.
                        System.arraycopy(buffer, startindex, b, 0, 19);

                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("DOOR_READ", b);
                        msg.setData(bundle);
                        msg.what = SYWBle.BLE_MSG_SMARTDOOR_DATA;
                        handler.sendMessage(msg);
                    }
                    break;
            }
        }
    }

    /**
     * Concatenates filled slots, 19 bytes each, into one buffer and clears their marks. At the
     * first empty slot it dispatches on the command byte at offset 4, where offset 2 is the length
     * and data starts at 5.
     */
    public static void bleProcessRecvData(Handler handler) {
		byte[] buffer = new byte[SECURE_PACK_SIZE*CACHE_MAX];

        for (int i = 0; i < CACHE_MAX; i++) {
            if (blePacketBuffer[i][SECURE_PACK_SIZE+1] != 0)
            {
                System.arraycopy(blePacketBuffer[i], 0, buffer, i * SECURE_PACK_SIZE, SECURE_PACK_SIZE);
                blePacketBuffer[i][SECURE_PACK_SIZE+1] = 0;
            }
            else // 结束包
            {
                switch(buffer[4]) {
                    case 0x46: // 请求密钥
                        bleRecvCommandRequestKey(buffer, 5, buffer[2], handler);
                        // Returns at once, so no later slot is examined for this frame.
                        return;
                    case 0x78:
                        if (handler != null) handler.sendEmptyMessage(SYWBle.BLE_MSG_SETPWDOK);
                        break;
                    case (byte)0x36: // 验证结果
                        bleRecvCommandRequestOther(buffer, 5, buffer[2], handler);
                        break;
                    case (byte)0x02: // 门状态
                        processRecvedData(buffer, 1, handler);
                        break;
                }
                // Clearing the command byte keeps later empty slots from dispatching the same
                // frame again.
                buffer[4] = 0;
            }
        }
    }

	/**
	 * A 4-byte result of all zeros posts BLE_MSG_NEED_SETPWD and all 0xff posts BLE_MSG_PWDERR;
	 * any other value or length posts nothing. Always returns 0.
	 */
	static int bleRecvCommandRequestOther(byte[] buffer, int index, int lens, Handler handler) {
		if (lens == 4) {
            if (handler != null) {

                if (buffer[index + 0] == 0 && buffer[index + 1] == 0 && buffer[index + 2] == 0 && buffer[index + 3] == 0)
                    handler.sendEmptyMessage(SYWBle.BLE_MSG_NEED_SETPWD);

                else if (buffer[index + 0] == (byte)0xff && buffer[index + 1] == (byte)0xff && buffer[index + 2] == (byte)0xff && buffer[index + 3] == (byte)0xff) {
                    handler.sendEmptyMessage(SYWBle.BLE_MSG_PWDERR); // 密码不对
                    Log.e("err", "pwd");
                }
            }
		}

		return 0;
	}


	/**
	 * Accepts only a 16-byte key, copies it into bleRandKey and restarts secureIndex at 1, so the
	 * secure commands that follow are built with the new key.
	 */
	static int bleRecvCommandRequestKey(byte[] buffer, int index, int lens, Handler handler) {
		if (lens == 16) {
			Arrays.fill(bleRandKey, (byte)0);
			System.arraycopy(buffer, index, bleRandKey, 0, lens);
			secureIndex = 1;
			if (handler != null)
		        handler.sendEmptyMessage(SYWBle.BLE_MSG_GETPWDOK);
		}

		return 0;
	}

	/**
	 * Returns the 16-byte MD5 of the first lens bytes, or null if no MD5 provider is available.
	 */
	public static byte[] md16(byte[] buffer, int lens) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return null;
		}

		byte[] srcbuf = new byte[lens];
		System.arraycopy(buffer, 0, srcbuf, 0, lens);

		md5.update(srcbuf);

		return md5.digest();
	}

	/**
	 * Table-driven CRC8 over Len bytes from srcindex: each byte is XORed in and replaced through
	 * crcdata, and the result is bit-inverted, so Len 0 returns 0xff.
	 */
	static byte CalcCRC8(byte[]pBuf, int srcindex, int Len)
    {
        byte CRC = 0;
        while(Len > 0)
        {
            CRC ^= pBuf[srcindex++];
            CRC = crcdata[CRC & 0xff];
            Len--;
        }

        return (byte)(~CRC);
    }

    /**
     * Lookup table indexed by CRC & 0xff, so it needs an entry for each value 0..255.
     */
    private static byte[] crcdata = new byte[] {0, -2, -1, 1, -3, 3, 2, -4, -7, 7, 6, -8, 4, -6, -5, 5, -15, 15, 14, -16, 12, -14, -13, 13,
            8, -10, -9, 9, -11, 11, 10, -12, -31, 31, 30, -32, 28, -30, -29, 29, 24, -26, -25, 25, -27, 27, 26, -28,
            16, -18, -17, 17, -19, 19, 18, -20, -23, 23, 22, -24, 20, -22, -21, 21, -63, 63, 62, -64, 60, -62, -61,
            61, 56, -58, -57, 57, -59, 59, 58, -60, 48, -50, -49, 49, -51, 51, 50, -52, -55, 55, 54, -56, 52, -54,
            -53, 53, 32, -34, -33, 33, -35, 35, 34, -36, -39, 39, 38, -40, 36, -38, -37, 37, -47, 47, 46, -48, 44,
            -46, -45, 45, 40, -42, -41, 41, -43, 43, 42, -44, -127, 127, 126, -128, 124, -126, -125, 125, 120, -122,
            -121, 121, -123, 123, 122, -124, 112, -114, -113, 113, -115, 115, 114, -116, -119, 119, 118, -120, 116,
            -118, -117, 117, 96, -98, -97, 97, -99, 99, 98, -100, -103, 103, 102, -104, 100, -102, -101, 101, -111,
            111, 110, -112, 108, -110, -109, 109, 104, -106, -105, 105, -107, 107, 106, -108, 64, -66, -65, 65, -67,
            67, 66, -68, -71, 71, 70, -72, 68, -70, -69, 69, -79, 79, 78, -80, 76, -78, -77, 77, 72, -74, -73, 73,
            -75, 75, 74, -76, -95, 95, 94, -96, 92, -94, -93, 93, 88, -90, -89, 89, -91, 91, 90, -92, 80, -82, -81,
            81, -83, 83, 82, -84, -87, 87, 86, -88, 84, -86, -85, 85};
}
