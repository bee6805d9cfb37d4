/*
 * Binds a list of alarm-rule maps to rows of the alarmrule_listitem layout, one map per row.
 * getView reads the keys week, starttime, endtime, ivstype, ruleenable, soundname, soundenable,
 * msgpush and soundrep from the map at the row's position, and casts the numeric ones to Integer,
 * so each map must hold all of them. The edit and delete texts of a row pass their clicks, with
 * the row position, to a single listener set through setEditButtonClickListener. Clicks are
 * dropped while no listener is set.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.ui.SYWImageButton;

public class AlarmRuleListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * The caller's list is held by reference, not copied, and getCount and getView read it
     * directly, so changes to it show only after the caller calls notifyDataSetChanged.
     */
    private List<Map<String, Object>> mDatas;
    private Context mContext;
    private OnEditButtonClickListener mOnEditButtonClickListener;
    /**
     * Reassigned on every getView call, so it only holds the seven day buttons of the row bound
     * most recently.
     */
    ArrayList<SYWImageButton> btnWeekArray;
    private FileController fileController;

    public AlarmRuleListAdapter(Context context, List<Map<String, Object>> datas) {
        mDatas = datas;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        fileController = FileController.getInstance();
    }

    /**
     * Receives row actions: selection is 0 for the edit text and 1 for the delete text, and
     * position is the row index.
     */
    public interface OnEditButtonClickListener {
        public void OnEditButtonClick(int selection, int position);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row index doubles as the id, so an item's id changes when the list is reordered.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        // A row is inflated only when the list has no recycled view to give. Otherwise the
        // recycled view is reused and every field below is written again, because it still shows
        // an older row.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.alarmrule_listitem, viewGroup, false);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        btnWeekArray = new ArrayList<SYWImageButton>();
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek1));
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek2));
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek3));
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek4));
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek5));
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek6));
        btnWeekArray.add((SYWImageButton) convertView.findViewById(R.id.imageButtonWeek7));
        // Bit i of the week mask drives button i, counting from the least significant bit. For
        // week = 5 (binary 101), imageButtonWeek1 and imageButtonWeek3 show week_on in blue and
        // the other buttons show week_off in gray.
        for (int i = 0; i < btnWeekArray.size(); i++) {
            int week = (Integer) mDatas.get(position).get("week");
            if ((week & 1 << i) == 0) { //from right to left
                btnWeekArray.get(i).setImageResource(R.drawable.week_off);
                btnWeekArray.get(i).setColor(Color.GRAY);
                btnWeekArray.get(i).setTextSizePercent(0.35f);
            } else {
                btnWeekArray.get(i).setImageResource(R.drawable.week_on);
                btnWeekArray.get(i).setColor(Color.BLUE);
                btnWeekArray.get(i).setTextSizePercent(0.35f);
            }
            // The label comes from AlarmRule.getWeekLst at the same index, so that list must hold
            // at least seven entries.
            btnWeekArray.get(i).setText(AlarmRule.getWeekLst(mContext).get(i).toString());
        }
        // Times are counts of seconds, shown as hours and minutes with leftover seconds dropped.
        // starttime = 30600 gives 30600 / 3600 = 8 and (30600 % 3600) / 60 = 30, which shows as
        // 08:30.
        int startTime = (Integer) mDatas.get(position).get("starttime");
        int endTime = (Integer) mDatas.get(position).get("endtime");
        // ivstype is used as an index into the list from AlarmRule.getAlarmType2String, so it must
        // be a valid position in that list.
        int mode = (Integer) mDatas.get(position).get("ivstype");
        int itemenable = (Integer) mDatas.get(position).get("ruleenable");
        int color;
        // Any nonzero ruleenable paints the row strip in the blue tone, and zero paints it gray.
        if (itemenable != 0) {
            color = 0xFF399DFA;
        } else {
            color = 0xFF777777;
        }
        LinearLayout linearLayoutRuleItem = ((LinearLayout) convertView.findViewById(R.id.ruleItemEnable));
        linearLayoutRuleItem.setBackgroundColor(color);
        ((TextView)convertView.findViewById(R.id.textViewTimeStart)).setText(String.format(mContext.getString(R.string.str_starttime) + ":%02d:%02d", startTime / 3600, (startTime % 3600) / 60));
        ((TextView)convertView.findViewById(R.id.textViewTimeEnd)).setText(String.format(mContext.getString(R.string.str_endtime) + ":%02d:%02d", endTime / 3600, (endTime % 3600) / 60));
        ((TextView)convertView.findViewById(R.id.textViewIVSMode)).setText(mContext.getString(R.string.str_ivsmode) + ":" + AlarmRule.getAlarmType2String(mContext).get(mode).toString());
        ((TextView)convertView.findViewById(R.id.textViewSoundName)).setText(mContext.getString(R.string.str_soundenable) + ":" + mDatas.get(position).get("soundname").toString());
        // The sound flag and the push flag follow the same rule: nonzero shows the enabled string
        // and zero shows the disabled one.
        int soundenable = (Integer) mDatas.get(position).get("soundenable");
        String str = "";
        if (soundenable != 0) {
            str = mContext.getString(R.string.str_open_enable);
        } else {
            str = mContext.getString(R.string.str_open_disable);
        }
        ((TextView)convertView.findViewById(R.id.textViewSoundEnable)).setText(mContext.getString(R.string.str_soundenable) + ":" + str);
        int pushenable = (Integer) mDatas.get(position).get("msgpush");
        str = "";
        if (pushenable != 0) {
            str = mContext.getString(R.string.str_open_enable);
        } else {
            str = mContext.getString(R.string.str_open_disable);
        }
        ((TextView)convertView.findViewById(R.id.textViewPushEnable)).setText(mContext.getString(R.string.str_pushenable) + ":" + str);
        ((TextView)convertView.findViewById(R.id.textViewRepeat)).setText(mContext.getString(R.string.str_repeat) + ":" + (Integer) mDatas.get(position).get("soundrep"));
        ((TextView)convertView.findViewById(R.id.textViewEdit)).setOnClickListener(new View.OnClickListener() {
            // position is captured as final when the row is bound, so the callback reports the row
            // this view showed at binding time.
            @Override
            public void onClick(View view) {
                if( mOnEditButtonClickListener != null) {
                    mOnEditButtonClickListener.OnEditButtonClick(0, position);
                }
            }
        });
        ((TextView)convertView.findViewById(R.id.textViewDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( mOnEditButtonClickListener != null) {
                    mOnEditButtonClickListener.OnEditButtonClick(1, position);
                }
            }
        });
        return convertView;
    }

    /**
     * Only one listener is held. A second call replaces the first, and passing null silences both
     * row actions.
     */
    public void setEditButtonClickListener(OnEditButtonClickListener l) {
        mOnEditButtonClickListener = l;
    }

    class ViewHolder {



        TextView camera_name;


        TextView camera_sts;


        ImageView image_play;


        LinearLayout voice_call;


        LinearLayout cloud_disk;


        LinearLayout frame_face;


        LinearLayout monitor_info;


        LinearLayout device_setting;

    }
}
