/*
 * Edits one alarm rule in a dialog-styled activity. onCreate picks the rule (a new one when the
 * intent's "device_position" is -1, otherwise the one Device_safety_setting holds at that index)
 * and copies its bit masks, times, repeat count, sound and alarm type into switches, week buttons,
 * spinners and time labels. Week buttons and time pickers change only the widgets. On Save,
 * setAlarmRule reads every widget back into the rule, and a new rule is then handed to
 * Device_safety_setting. Cancel, a touch outside the dialog body, or any returned activity result
 * closes it without calling setAlarmRule.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AlarmConfig.AlarmRule;

public class AlarmRuleSetDlg extends Activity implements View.OnClickListener {
    private TextView textViewTimeStart;
    private TextView textViewTimeEnd;

    private LinearLayout layout;// 对话框布局

    private int startTime;//开始时间
    private int endTime;  //结束时间
    /**
     * -1 means a new rule; any other value indexes Device_safety_setting's rules, and a missing
     * extra gives 0.
     */
    private int clientIndex;

    private AlarmRule alarmRule;
    /**
     * Button i stands for bit i of week_bit, in the order imageButtonWeek1 to imageButtonWeek7.
     */
    ArrayList<SYWImageButton> btnWeekArray;
    /**
     * Spinner position p holds the label for p+1 repeats, so 99 entries cover counts 1 to 99.
     */
    private final ArrayList<String> alarmCnt = new ArrayList<String>();
    /**
     * Set by onClick before the picker opens, so onTimeSet knows whether to write the start label
     * (0) or the end label (1).
     */
    private int currentSelect = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmrule_set_dlg);
        layout = (LinearLayout) this.findViewById(R.id.dlg_layout);
        // The empty listener makes the dialog body consume its taps, so they never reach
        // onTouchEvent, which would close the activity.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        clientIndex = getIntent().getIntExtra("device_position", 0);
        if (clientIndex == -1) {
            alarmRule = new AlarmRule(this);
        } else {
            alarmRule = Device_safety_setting.getAlarmRule(clientIndex);
        }
        textViewTimeStart = ((TextView) findViewById(R.id.textViewTimeStart));
        textViewTimeEnd = (TextView) findViewById(R.id.textViewTimeEnd);

        textViewTimeStart.setOnClickListener(this);
        textViewTimeEnd.setOnClickListener(this);
        ((Button) findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((Button) findViewById(R.id.buttonSave)).setOnClickListener(this);

        btnWeekArray = new ArrayList<>();
        btnWeekArray.add((SYWImageButton) this.findViewById(R.id.imageButtonWeek1));
        btnWeekArray.add((SYWImageButton) this.findViewById(R.id.imageButtonWeek2));
        btnWeekArray.add((SYWImageButton) this.findViewById(R.id.imageButtonWeek3));
        btnWeekArray.add((SYWImageButton) this.findViewById(R.id.imageButtonWeek4));
        btnWeekArray.add((SYWImageButton) this.findViewById(R.id.imageButtonWeek5));
        btnWeekArray.add((SYWImageButton) this.findViewById(R.id.imageButtonWeek6));
        btnWeekArray.add((SYWImageButton) this.findViewById(R.id.imageButtonWeek7));
        for (int i = 0; i < btnWeekArray.size(); i++) {
            btnWeekArray.get(i).setOnClickListener(this);
            // For example, week_bit 0b0000101 shows buttons 0 and 2 as on and the other five as
            // off.
            if ((alarmRule.week_bit & (1 << i)) == 0) {
                btnWeekArray.get(i).setImageResource(R.drawable.week_off);
                btnWeekArray.get(i).setColor(Color.GRAY);
                btnWeekArray.get(i).setTextSizePercent(0.35f);
                btnWeekArray.get(i).setSelected(false);
            } else {
                btnWeekArray.get(i).setImageResource(R.drawable.week_on);
                btnWeekArray.get(i).setColor(Color.BLUE);
                btnWeekArray.get(i).setTextSizePercent(0.35f);
                btnWeekArray.get(i).setSelected(true);
            }
            btnWeekArray.get(i).setText(AlarmRule.getWeekLst(this).get(i).toString());
        }
        // The spinner lists the names of the .pcm files in the sound folder, and the saved
        // soundName is later matched against this same list.
        ArrayList<String> soundNameArray = LocalFileListMgr.getFileList(FilePathManager.soundPath, ".pcm", false);
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.sywspinner, soundNameArray);
        adapter.setDropDownViewResource(R.layout.sywspinner);
        Spinner spinner = (Spinner) findViewById(R.id.spinnerSound);
        spinner.setAdapter(adapter);
        adapter = new ArrayAdapter<String>(this, R.layout.sywspinner, AlarmRule.getAlarmType(this));
        adapter.setDropDownViewResource(R.layout.sywspinner);
        spinner = (Spinner) findViewById(R.id.spinnerIVSType);
        spinner.setAdapter(adapter);
        // Entry i-1 reads "i times", so the spinner position plus one is the repeat count.
        for (int i = 1; i < 100; i++) {
            alarmCnt.add(String.format("%d   " + getString(R.string.str_times), i));
        }
        adapter = new ArrayAdapter<String>(this, R.layout.sywspinner, alarmCnt);
        adapter.setDropDownViewResource(R.layout.sywspinner);
        spinner = (Spinner) findViewById(R.id.spinnerAlarmCnt);
        spinner.setAdapter(adapter);

        ((Switch) findViewById(R.id.switchAlarmEnable)).setChecked((alarmRule.funmask & 1) > 0);
        ((Switch) findViewById(R.id.switchPushEnable)).setChecked((alarmRule.funmask & 2) > 0);
        ((Switch) findViewById(R.id.switchSoundEnable)).setChecked((alarmRule.funmask & 4) > 0);
        ((Spinner) findViewById(R.id.spinnerIVSType)).setSelection(AlarmRule.getAlarmTypeIndex(alarmRule.alarm_mode), true);
        // A count of 0 leaves the first item (1 time) selected. A count of 3 selects position 2.
        if (alarmRule.replay_cnt > 0)
            ((Spinner) findViewById(R.id.spinnerAlarmCnt)).setSelection(alarmRule.replay_cnt - 1, true);
        ((TextView) findViewById(R.id.textViewTimeStart)).setText(String.format(getString(R.string.str_starttime) + ":%02d:%02d", alarmRule.time_start / 3600, (alarmRule.time_start % 3600) / 60));
        ((TextView) findViewById(R.id.textViewTimeEnd)).setText(String.format(getString(R.string.str_endtime) + ":%02d:%02d", alarmRule.time_end / 3600, (alarmRule.time_end % 3600) / 60));
        // A saved sound that is no longer on disk gives -1 and leaves the spinner on its first
        // entry.
        int index = soundNameArray.indexOf(alarmRule.soundName);
        if (index > -1)
            ((Spinner) findViewById(R.id.spinnerSound)).setSelection(index, true);

        String text = ((TextView) findViewById(R.id.textViewTimeStart)).getText().toString();
    }

    /**
     * Rebuilds funmask and week_bit from zero, so a cleared switch or button clears its bit. Bit 1
     * is alarm, 2 is push and 4 is sound, matching the checks in onCreate.
     */
    void setAlarmRule() {
        alarmRule.funmask = 0;
        if (((Switch) findViewById(R.id.switchAlarmEnable)).isChecked())
            alarmRule.funmask |= 1;
        if (((Switch) findViewById(R.id.switchPushEnable)).isChecked())
            alarmRule.funmask |= 2;
        if (((Switch) findViewById(R.id.switchSoundEnable)).isChecked())
            alarmRule.funmask |= 4;

        alarmRule.week_bit = 0;
        for (int i = 0; i < btnWeekArray.size(); i++) {
            if (btnWeekArray.get(i).isSelected())
                alarmRule.week_bit |= (1 << i);
        }
        // 时间文本以 "HH:MM" 结尾，按末尾位置解析
        String text = ((TextView) findViewById(R.id.textViewTimeStart)).getText().toString();
        // onCreate writes ":%02d:%02d" and onTimeSet writes ": %02d:%02d", but both labels end the
        // same way, so reading from the end works for either. For example, "...: 08:30" gives
        // 30*60 + 8*3600 = 30600. Seconds are dropped, so a stored 30659 shows as 08:30 and is
        // saved back as 30600.
        alarmRule.time_start = Integer.parseInt(text.substring(text.length() - 2)) * 60 + Integer.parseInt(text.substring(text.length() - 5, text.length() - 3)) * 3600;
        text = ((TextView) findViewById(R.id.textViewTimeEnd)).getText().toString();
        alarmRule.time_end = Integer.parseInt(text.substring(text.length() - 2)) * 60 + Integer.parseInt(text.substring(text.length() - 5, text.length() - 3)) * 3600;

        // This reverses onCreate's setSelection(replay_cnt - 1).
        alarmRule.replay_cnt = ((Spinner) findViewById(R.id.spinnerAlarmCnt)).getSelectedItemPosition() + 1;
        // An empty sound folder leaves the spinner with no item, and the rule gets no sound.
        Object sound = ((Spinner) findViewById(R.id.spinnerSound)).getSelectedItem();
        alarmRule.soundName = sound == null ? "" : sound.toString();

        // typeIndex maps the spinner position back to an alarm_mode, the reverse of
        // getAlarmTypeIndex in onCreate.
        alarmRule.alarm_mode = AlarmRule.typeIndex[((Spinner) findViewById(R.id.spinnerIVSType)).getSelectedItemPosition()];

        alarmRule.member2byte();
    }

    /**
     * onClick always passes 0, so the picker opens at the epoch in the device's local time zone:
     * 00:00 under UTC, 08:00 under UTC+8. The picker uses the 24-hour clock.
     */
    void timeSelect(long timeStamp) {
        int hour, minute;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeStamp);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        TimePickerDialog dlg = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only the label changes here. The rule takes the new time when Save runs
                        // setAlarmRule.
                        if (currentSelect == 0)
                            textViewTimeStart.setText(String.format(getString(R.string.str_starttime) + ": %02d:%02d", hourOfDay, minute));
                        else
                            textViewTimeEnd.setText(String.format(getString(R.string.str_endtime) + ": %02d:%02d", hourOfDay, minute));
                    }
                }, hour, minute, true);
        dlg.show();
    }

    /**
     * Toggles only the button's selected state, image and colour. week_bit is rebuilt from these
     * states on Save.
     */
    void weekClick(int index) {
        if (btnWeekArray.get(index).isSelected()) {
            btnWeekArray.get(index).setSelected(false);
            btnWeekArray.get(index).setImageResource(R.drawable.week_off);
            btnWeekArray.get(index).setColor(Color.GRAY);
        } else {
            btnWeekArray.get(index).setSelected(true);
            btnWeekArray.get(index).setImageResource(R.drawable.week_on);
            btnWeekArray.get(index).setColor(Color.BLUE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonWeek1:
                weekClick(0);
                break;
            case R.id.imageButtonWeek2:
                weekClick(1);
                break;
            case R.id.imageButtonWeek3:
                weekClick(2);
                break;
            case R.id.imageButtonWeek4:
                weekClick(3);
                break;
            case R.id.imageButtonWeek5:
                weekClick(4);
                break;
            case R.id.imageButtonWeek6:
                weekClick(5);
                break;
            case R.id.imageButtonWeek7:
                weekClick(6);
                break;
            case R.id.textViewTimeStart:
                currentSelect = 0;
                timeSelect(0);
                break;
            case R.id.textViewTimeEnd:
                currentSelect = 1;
                timeSelect(0);
                break;
            case R.id.buttonSave:
                setAlarmRule();
                // An existing rule came from Device_safety_setting and was changed in place by
                // setAlarmRule, so only a new rule (-1) has to be added.
                if (clientIndex == -1)
                    Device_safety_setting.addAlarmRule(alarmRule);
                finish();
                break;
            case R.id.buttonCancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from a started activity closes the dialog.
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent gets only touches that no view consumed, which here means touches
        // outside the clickable dialog layout. These close the dialog without saving.
        finish();
        return true;
    }
}
