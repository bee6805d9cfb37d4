/*
 * Keeps a list of named sub-devices with a separate count cnt, filled by hand through addItem and
 * delItem or parsed from a notification buffer by parseSubdeviceNotify. The parser checks an
 * 8-byte tag and reads a count, then reads one id/name record per entry. It stops early when a
 * read would pass the end of the given range.
 */
package www.glinkwin.com.glink.BleDoor;

import java.util.ArrayList;

import www.glinkwin.com.glink.common.JCType;

public class TX433 {

	public int cnt;
	public class ITEM {
		public int id;
		public int namelens;
		public String name;
	};
	public ArrayList<ITEM> items = new ArrayList<>();
		
	/**
	 * ArrayList throws if index is out of range; cnt never drops below 0.
	 */
	public boolean delItem(int index) {
		items.remove(index);
		if (cnt > 0)
			cnt--;

		return true;
	}
	
	public boolean addItem(int id, String name) {
		ITEM tm = new ITEM();
		tm.id = id;
		
		// namelens counts bytes in the platform default charset, not characters.
		tm.namelens = name.getBytes().length;
		tm.name = name;
		items.add(tm);
		
		cnt++;
		
		return true;
	}
	
	/**
	 * Appends to items without clearing them first; on a truncated record, cnt is set to the
	 * number of records read and false is returned.
	 */
	public boolean parseSubdeviceNotify(byte[] buffer, int startpos, int lens) {
		int i;
		ITEM tm;
		int index = startpos;
		boolean result = false;
		int end = Math.min(buffer.length, startpos + lens);
		
		do {
			if (lens < 8 || startpos < 0 || index + 8 > end)
				break;
			
			String subdev = "tx433tx8";
			byte[] subbyte = new byte[8];
			System.arraycopy(buffer, index, subbyte, 0, 8);
			if (!subdev.equals(new String(subbyte)))
				break;
			index += 8;
			
			if (index + 4 > end)
				break;
			cnt = JCType.byte2int(buffer, index);
			index += 4;
			if (cnt < 0) {
				cnt = 0;
				break;
			}
			boolean complete = true;
			for (i = 0; i < cnt; i++) {
				if (index + 8 > end) {
					complete = false;
					break;
				}
				tm = new ITEM();
				
				tm.id = JCType.byte2int(buffer, index + 0*4);
				tm.namelens = JCType.byte2int(buffer, index + 1*4);
				if (tm.namelens < 0 || tm.namelens > end - index - 8) {
					complete = false;
					break;
				}
				
				tm.name = new String(buffer, index + 8, tm.namelens);
				items.add(tm);
				
				// Each record takes 76 bytes: id at +0, name length at +4 and name bytes from +8.
				index += 19*4;
			}
			if (!complete) {
				cnt = i;
				break;
			}
			
			result = true;
			
		} while(false);
		
		return result;
	}
}
