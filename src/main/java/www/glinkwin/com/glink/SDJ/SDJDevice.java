/*
 * Holds the status bytes and weekly schedule that SDJCtrl.getDeviceInfo decodes from a device
 * frame. The constructor creates seven SDJWeek entries, so days 0 to 6 can be indexed directly.
 */
package www.glinkwin.com.glink.SDJ;

import java.util.ArrayList;

public class SDJDevice {
	public byte sts_power;
	public byte sts_volume;
	public byte sts_dir;
	public byte sts_clear_mode;
    public byte sts_uv;
    public byte sts_sos;
    public byte sts_music_onoff;
    public byte sts_startstop;
    public byte sts_pos_push;
    public byte sts_music_playpause;
    
    public byte sts_week_mask;
    /**
     * Entry i matches bit i of sts_week_mask.
     */
    public ArrayList<SDJWeek> week;

    public byte sts_errcode;
    public byte sts_battery;

    public SDJDevice() {
        this.week = new ArrayList<SDJWeek>();
        for (int i = 0; i < 7; i++) {
        	this.week.add(new SDJWeek());
        }
    }
}
