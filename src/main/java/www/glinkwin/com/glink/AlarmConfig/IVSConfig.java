/*
 * Mirrors a 192-byte device record for motion and intelligent-video (IVS) detection, including a
 * four-point region in a 1280x720 frame. byte2member decodes the fields in fixed order, skips
 * three 32-byte reserved blocks, then clamps the region points through check2member. member2byte
 * first runs fixValue, which forces the enable flags, the region size and the length, and then
 * encodes the fields back in the same order. The crc32 value is read and written back as is;
 * nothing here computes it.
 */
package www.glinkwin.com.glink.AlarmConfig;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;

import www.glinkwin.com.glink.common.JCType;

public class IVSConfig {
    public static final int IVS_WIDTH=1280;//1280
    public static final int IVS_HEIGHT=720;//720


    public int version;/*config version num*/
    public int lens;/*length of ivs_config_t struct*/
    public int  record_event_enable;
    public int  record_ivs_enable;
    public int  record_motion_enable;
    public int  record_region_enable;
    public int[] record_rev=new int[8];
    public int motion_enable;
    public int motion_src_width;
    public int motion_src_height;
    public int motion_distance;/*move distance, used to limite small move report*/
    public int motion_interval;/*report move interval time, used to limite move state frequency*/
    public int[] motion_rev=new int[8];
    public int ivs_enable;
    public int ivs_region_src_width;
    public int ivs_region_src_height;
    public int ivs_region_enable;
    /**
     * Defaults to the full frame corners (top-left, top-right, bottom-right, bottom-left).
     * byte2member updates these four Point objects in place, so the list needs at least four
     * entries.
     */
    public ArrayList<Point> ivs_region=new ArrayList<>(Arrays.asList(new Point[]{
            new Point(0,0),
            new Point(IVS_WIDTH,0),
            new Point(IVS_WIDTH,IVS_HEIGHT),
            new Point(0,IVS_HEIGHT)}));
    int[]  ivs_region_rev=new int[8];
    int crc32;
    /**
     * Offsets: 24 bytes of record ints, 32 reserved, 20 motion, 32 reserved, 16 IVS, 32 for four
     * points, 32 reserved and 4 for crc32, for 192 bytes in total.
     */
    public byte[] buffer=new byte[192];
    /**
     * Running fixValue here means a new config already carries lens 192, the enable flags and the
     * full-frame region size.
     */
    public IVSConfig()
    {
        fixValue();
    }
    void fixValue()
    {
        motion_enable=1;
        ivs_enable=1;
        ivs_region_enable=1;
        ivs_region_src_width=IVS_WIDTH;
        ivs_region_src_height=IVS_HEIGHT;
        // The length field always reports the buffer size, 192.
        lens=buffer.length;

    }
    public void byte2member()
    {
        int index=0;
        version=JCType.byte2int(buffer,index);
        index+=4;

        lens=JCType.byte2int(buffer,index);
        index+=4;

        record_event_enable= JCType.byte2int(buffer,index);
        index+=4;

        record_ivs_enable=JCType.byte2int(buffer,index);
        index+=4;

        record_motion_enable=JCType.byte2int(buffer,index);
        index+=4;

        record_region_enable=JCType.byte2int(buffer,index);
        index+=4;
        // skip record_rev
        index+=32;

        motion_enable=JCType.byte2int(buffer,index);
        index+=4;

        motion_src_width=JCType.byte2int(buffer,index);
        index+=4;

        motion_src_height=JCType.byte2int(buffer,index);
        index+=4;

        motion_distance=JCType.byte2int(buffer,index);
        index+=4;

        motion_interval=JCType.byte2int(buffer,index);
        index+=4;
        // skip motion_rev
        index+=32;

        ivs_enable=JCType.byte2int(buffer,index);
        index+=4;

        ivs_region_src_width=JCType.byte2int(buffer,index);
        index+=4;

        ivs_region_src_height=JCType.byte2int(buffer,index);
        index+=4;

        ivs_region_enable=JCType.byte2int(buffer,index);
        index+=4;

        // The region starts at offset 124, as four (x, y) pairs of ints.
        for(int i=0;i<4;i++)
        {
            ivs_region.get(i).x=JCType.byte2int(buffer,index);
            index+=4;
            ivs_region.get(i).y=JCType.byte2int(buffer,index);
            index+=4;
        }

        // skip ivs_region_rev
        index+=32;
        // Stored only so member2byte can write the same value back at offset 188.
        crc32=JCType.byte2int(buffer,index);
        index+=4;
        check2member();
    }
    /**
     * Clamps only values above the frame size: x=1300 becomes 1279, x=1280 stays as it is, and
     * negative values are left alone.
     */
    public void check2member()
    {
        for(int i=0;i<ivs_region.size();i++)
        {
            if(ivs_region.get(i).x>IVS_WIDTH)
            {
                ivs_region.get(i).x=IVS_WIDTH-1;
            }
            if(ivs_region.get(i).y>IVS_HEIGHT)
            {
                ivs_region.get(i).y=IVS_HEIGHT-1;
            }
        }
    }
    public void member2byte()
    {
        // The enable flags and region size are forced here, so values decoded for them are not
        // kept on encode.
        fixValue();
        int index=0;
        JCType.int2byte(version,buffer,index);
        index+=4;

        JCType.int2byte(lens,buffer,index);
        index+=4;

        JCType.int2byte(record_event_enable,buffer,index);
        index+=4;

        JCType.int2byte(record_ivs_enable,buffer,index);
        index+=4;

        JCType.int2byte(record_motion_enable,buffer,index);
        index+=4;

        JCType.int2byte(record_region_enable,buffer,index);
        index+=4;
        // skip record_rev
        index+=32;

        JCType.int2byte(motion_enable,buffer,index);
        index+=4;

        JCType.int2byte(motion_src_width,buffer,index);
        index+=4;

        JCType.int2byte(motion_src_height,buffer,index);
        index+=4;

        JCType.int2byte(motion_distance,buffer,index);
        index+=4;

        JCType.int2byte(motion_interval,buffer,index);
        index+=4;
        // skip motion_rev
        index+=32;

        JCType.int2byte(ivs_enable,buffer,index);
        index+=4;

        JCType.int2byte(ivs_region_src_width,buffer,index);
        index+=4;

        JCType.int2byte(ivs_region_src_height,buffer,index);
        index+=4;

        JCType.int2byte(ivs_region_enable,buffer,index);
        index+=4;
        for(int i=0;i<4;i++)
        {
            JCType.int2byte( ivs_region.get(i).x, buffer, index);
            index += 4;
            JCType.int2byte( ivs_region.get(i).y, buffer, index);
            index += 4;
        }
        // skip ivs_region_rev
        index+=32;

        // Writes the last decoded checksum, or 0 if byte2member was never called.
        JCType.int2byte(crc32,buffer,index);
        index+=4;
    }
}
