/*
 * Holds one fixed 368-byte message record and decodes it into fields. buffer2member reads three
 * ints at 0, 4 and 8, then a 256-byte text field, a 24-byte image name and a 64-byte video name.
 */
package www.glinkwin.com.glink.ssudp;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPRTMSG {
	static final int TEXT_MAX = 256;

	public int date;
	public String msgtext;
	public int file_date;
	public int type;
	int crc16;
	byte[] text = new byte[TEXT_MAX];
	public String imageName;
	byte[] image_name = new byte[24];
	public String videoName;
	public int video_offset;
	byte[] video_name = new byte[64];
	static final int size = 368;
	public int msgid;

	public byte[] buffer;

	public SSUDPRTMSG() {
		buffer = new byte[size];
	}

	public void buffer2member() {
		int offset = 0;
		file_date = JCType.byte2int(buffer, offset);
		offset += 4;
		date = JCType.byte2int(buffer, offset);
		offset += 4;
		type = JCType.byte2int(buffer, offset);
		offset += 4;
		int i;
		// The scan stops at the first two consecutive zero bytes, matching the text field's start
		// at 12.
		for (i = 0; i < text.length - 1; i++) {
			if (buffer[i + 12] == 0 && buffer[i + 13] == 0)
				break;
		}
		// Fewer than two bytes counts as empty: "hi" then two zeros gives "hi", but "a" then two
		// zeros gives "".
		if (i > 1) {
			msgtext = new String(buffer, offset, i);
		} else {
			msgtext = "";
		}
		// Offsets advance by whole field widths wherever the text ended, putting the image name at
		// 268 and the video name at 292.
		offset = 12 + text.length;

		for (i = 0; i < image_name.length - 1; i++) {
			if (buffer[offset + i] == 0 && buffer[offset + i + 1] == 0)
				break;
		}

		if (i > 1) {
			imageName = new String(buffer, offset, i);
		} else {
			imageName = "";
		}

		offset += image_name.length;

		for (i = 0; i < video_name.length - 1; i++) {
			if (buffer[offset + i] == 0 && buffer[offset + i + 1] == 0)
				break;
		}

		if (i > 1) {
			videoName = new String(buffer, offset, i);
		} else {
			videoName = "";
		}
	}
}
