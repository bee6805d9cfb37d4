/*
 * Models one alarm rule as a 160-byte record and converts between its fields and that buffer.
 * byte2member decodes the buffer into fields, pulls out the sound name and checks a weighted
 * byte-sum checksum. member2byte forces the image bit, encodes the fields and writes a fresh
 * checksum. The static helpers build localized label lists and a mode-to-label map once from the
 * first Context they get, and then reuse them. getAlarmTypeIndex turns a mode code into a position
 * that lines up with the getAlarmType list. The constructor stores its Context in a static field
 * that every instance shares.
 */
package www.glinkwin.com.glink.AlarmConfig;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.common.JCType;

public class AlarmRule {
    /**
     * Bit flags combined in funmask; for example 0x0B means enabled, push and image, with no
     * sound.
     */
    public static final int RULE_ENABLE = 0X01;
    public static final int RULE_PUSH_ENABLE = 0X02;
    public static final int RULE_SOUND_ENABLE = 0x04;
    public static final int RULE_IMAGE_ENABLE = 0x08;

    public static final int ALARM_MODE_CLOCK = 0x1000;

    public static final int ALARM_MODE_IVS = 0x2001;
    public static final int ALARM_MODE_IVS_REGION_CONTAIN = 0x2002;
    public static final int ALARM_MODE_IVS_REGION_STAND_IN = 0x2003;
    public static final int ALARM_MODE_IVS_MOVE = 0X4004;
    public static final int ALARM_MODE_IVS_MOVE_REGION_CONTAIN = 0x4005;
    public static final int ALARM_MODE_IVS_MOVE_REGION_STAND_IN = 0x4006;

    public static Context mContext;
    public static ArrayList<String> alarmType=null;
    public static HashMap<Integer,String> alarmType2String=null;
    public static ArrayList<String> weekLst=null;

    public static ArrayList<String> getAlarmType(Context context)
    {
        // Built only on the first call; later calls return the cached list even if a different
        // Context is passed.
        if(alarmType==null)
        {
            alarmType = new ArrayList<>(Arrays.asList(new String []{
                    context.getString(R.string.str_ivs_pople),
                    context.getString(R.string.str_ivs_pople_in),
                    context.getString(R.string.str_ivs_pople_stdin),
                    context.getString(R.string.str_ivs_motion),
                    context.getString(R.string.str_ivs_motion_stdin),
                    context.getString(R.string.str_ivs_motion_in) }));
        }
        return alarmType;
    }

    public static HashMap<Integer,String> getAlarmType2String(final Context context)
    {
        if(alarmType2String==null) {
            alarmType2String=new HashMap<Integer, String>(){
                {
                    put(AlarmRule.ALARM_MODE_IVS,context.getString(R.string.str_ivs_pople));
                    put(AlarmRule.ALARM_MODE_IVS_REGION_CONTAIN,context.getString(R.string.str_ivs_pople_in));
                    put(AlarmRule.ALARM_MODE_IVS_REGION_STAND_IN,context.getString(R.string.str_ivs_pople_stdin));
                    put(AlarmRule.ALARM_MODE_IVS_MOVE,context.getString(R.string.str_ivs_motion));
                    put(AlarmRule.ALARM_MODE_IVS_MOVE_REGION_STAND_IN,context.getString(R.string.str_ivs_motion_stdin));
                    put(AlarmRule.ALARM_MODE_IVS_MOVE_REGION_CONTAIN ,context.getString(R.string.str_ivs_motion_in));
                }
            };
        }
        return alarmType2String;
    }

    /**
     * Same order as the getAlarmType list and the labels in getAlarmType2String, so an index from
     * getAlarmTypeIndex selects the matching label.
     */
    public static final int[] typeIndex=new int[]{
            AlarmRule.ALARM_MODE_IVS,
            AlarmRule.ALARM_MODE_IVS_REGION_CONTAIN,
            AlarmRule.ALARM_MODE_IVS_REGION_STAND_IN,
            AlarmRule.ALARM_MODE_IVS_MOVE,
            AlarmRule.ALARM_MODE_IVS_MOVE_REGION_STAND_IN,
            AlarmRule.ALARM_MODE_IVS_MOVE_REGION_CONTAIN
    };
    /**
     * Linear search over typeIndex; for example 0x4006 gives 4. An unknown mode falls through to
     * 0, the same result as ALARM_MODE_IVS.
     */
    public static int getAlarmTypeIndex(int mode)
    {
        int index=0;
        int i=0;
        for(i=0;i<typeIndex.length;i++)
        {
            if(mode==typeIndex[i])
            {
                index=i;
                break;
            }
        }
        return index;
    }
    public static ArrayList<String> getWeekLst(Context context)
    {
        if(weekLst==null)
        {
            weekLst=new ArrayList<String>(Arrays.asList(new String []{
                    context.getString(R.string.str_week1),
                    context.getString(R.string.str_week2),
                    context.getString(R.string.str_week3),
                    context.getString(R.string.str_week4),
                    context.getString(R.string.str_week5),
                    context.getString(R.string.str_week6),
                    context.getString(R.string.str_week7)}));
        }
        return weekLst;
    }

    public int alarm_mode;
    public int week_bit;
    public int time_start;
    public int time_end;
    public int funmask;
    public int replay_cnt;
    public int msg_cnt;
    /**
     * The buffer is 7 ints (28 bytes), then the 128-byte name, then a 4-byte checksum at offset
     * 156, for 160 bytes in total.
     */
    public byte[] sound_name=new byte[128];
    public byte[] buffer=new byte[160];
    public String soundName;
    public String oldSoundName=" ";
    /**
     * Despite the name, this is the weighted byte sum computed in byte2member and member2byte.
     */
    int crc32;

    public AlarmRule(Context context)
    {
        mContext=context;
    }
    void fixValue()
    {
        // Every encode sets the image bit, so a rule written by member2byte always has
        // RULE_IMAGE_ENABLE on.
        funmask|=RULE_IMAGE_ENABLE;
    }

    /**
     * Reads the fields in the same order and at the same offsets that member2byte writes them.
     * Returns false on a checksum mismatch, but the fields are already overwritten by then.
     */
    public boolean byte2member() {
        boolean bRet = true;
        int index = 0;
        week_bit = JCType.byte2int(buffer, index);
        index += 4;
        alarm_mode = JCType.byte2int(buffer, index);
        index += 4;
        time_start = JCType.byte2int(buffer, index);
        index += 4;
        time_end = JCType.byte2int(buffer, index);
        index += 4;
        funmask = JCType.byte2int(buffer, index);
        index += 4;
        replay_cnt = JCType.byte2int(buffer, index);
        index += 4;
        msg_cnt = JCType.byte2int(buffer, index);
        index += 4;
        System.arraycopy(buffer, index, sound_name, 0, 128);
        index += 128;


        crc32 = JCType.byte2int(buffer, index);
        // the checksum field is zeroed before the checksum is recomputed
        JCType.int2byte(0,buffer,index);
        // The name ends at the first pair of zero bytes; for example "ab\0\0..." gives i = 2. With
        // no such pair, i stops at 127 and the last byte is dropped.
        int i = 0;
        for (i = 0; i < sound_name.length - 1; i++) {
            if ((sound_name[i] == 0) && (sound_name[i + 1] == 0))
                break;
        }
        // A name of length 0 becomes empty.
        if (i > 0)
            soundName = new String(sound_name, 0, i);
        else
            soundName = "";

        // Sums each signed byte times its index, so bytes above 0x7F count negatively; for example
        // buffer[1]=5 and buffer[2]=-1 give 5 - 2 = 3. The checksum field was zeroed above, so it
        // matches the sum member2byte computed.
        int crcmk = 0;
        for (i = 0; i < buffer.length; i++) {
            crcmk += buffer[i] * i;
        }
        if (crcmk != crc32)
            bRet = false;

        return bRet;
    }

    public void member2byte()
    {
        // fixValue runs before encoding, so the funmask that is written includes the image bit.
        fixValue();
        int index=0;
        JCType.int2byte(week_bit,buffer,index);
        index+=4;

        JCType.int2byte(alarm_mode,buffer,index);
        index+=4;

        JCType.int2byte(time_start,buffer,index);
        index+=4;

        JCType.int2byte(time_end,buffer,index);
        index+=4;

        JCType.int2byte(funmask,buffer,index);
        index+=4;

        JCType.int2byte(replay_cnt,buffer,index);
        index+=4;

        JCType.int2byte(msg_cnt,buffer,index);
        index+=4;


        // Clearing first means a shorter name does not leave bytes from an older name behind.
        // soundName must be non-null, and its default-charset encoding must fit in 128 bytes, or
        // arraycopy throws.
        Arrays.fill(sound_name,(byte)0);
        System.arraycopy(soundName.getBytes(),0,sound_name,0,soundName.getBytes().length);
        System.arraycopy(sound_name,0,buffer,index,128);
        index+=128;

        // The checksum slot is zeroed before summing, so the sum covers the same bytes that
        // byte2member sums after zeroing that slot.
        crc32=0;
        JCType.int2byte(crc32,buffer,index);
        int i=0;
        for(i=0;i<buffer.length;i++)
        {
            crc32+=buffer[i]*i;
        }
        // Overwrites the zeroed slot at offset 156 with the final sum.
        JCType.int2byte(crc32,buffer,index);

    }
}
