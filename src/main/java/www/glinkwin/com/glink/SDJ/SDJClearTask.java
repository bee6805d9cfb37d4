/*
 * Edits the seven-entry weekly schedule of the device chosen by the "device_position" extra.
 * onCreate copies each SDJWeek in mClient.sdjDevice.week into a switch and an "H:MM" label.
 * Tapping a label opens a time picker that rewrites it in the same format. Save parses every label
 * back into a new SDJWeek list and sends it as one frame built by SDJCtrl.weekMemberToBytes. Index
 * i ties textViews[i], switches[i] and week entry i together throughout.
 */
package www.glinkwin.com.glink.SDJ;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class SDJClearTask  extends Activity implements View.OnClickListener {
	private TextView btn_back;
	private SSUDPClient mClient;
	private int devicePosition;

	View selTextView;
	
	TextView[] textViews = new TextView[7];
	Switch[] switches = new Switch[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdj_clear_task);
		
		Intent intent = getIntent();
		devicePosition = intent.getIntExtra("device_position", 0);
		
		// The extra defaults to 0, so get throws if that position is not in the shared client
		// list.
		mClient = SSUDPClientGroup.clientArrayList.get(devicePosition);

		btn_back = (TextView) findViewById(R.id.back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		
		textViews[0] = (TextView) findViewById(R.id.textWeekT1);
		textViews[1] = (TextView) findViewById(R.id.textWeekT2);
		textViews[2] = (TextView) findViewById(R.id.textWeekT3);
		textViews[3] = (TextView) findViewById(R.id.textWeekT4);
		textViews[4] = (TextView) findViewById(R.id.textWeekT5);
		textViews[5] = (TextView) findViewById(R.id.textWeekT6);
		textViews[6] = (TextView) findViewById(R.id.textWeekT7);
		
		switches[0] = (Switch) findViewById(R.id.switchWeek1);
		switches[1] = (Switch) findViewById(R.id.switchWeek2);
		switches[2] = (Switch) findViewById(R.id.switchWeek3);
		switches[3] = (Switch) findViewById(R.id.switchWeek4);
		switches[4] = (Switch) findViewById(R.id.switchWeek5);
		switches[5] = (Switch) findViewById(R.id.switchWeek6);
		switches[6] = (Switch) findViewById(R.id.switchWeek7);


		// Relies on sdjDevice.week holding seven entries, which the SDJDevice constructor creates.
		for (int i = 0; i < 7; i++) {
			textViews[i].setOnClickListener(this);
			if (mClient.sdjDevice.week.get(i).on)
				switches[i].setChecked(true);
			else
				switches[i].setChecked(false);
			// %02d pads the minutes, so hour 7 and min 5 show as "7:05". Save depends on this
			// colon-separated form.
			String str = String.format("%d:%02d", mClient.sdjDevice.week.get(i).hour, mClient.sdjDevice.week.get(i).min);
			textViews[i].setText(str);
		}
		
		TextView save = (TextView) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Builds new SDJWeek objects rather than editing mClient.sdjDevice.week, so the
				// range clamping in weekMemberToBytes only changes these copies.
				ArrayList<SDJWeek> weeks = new ArrayList<SDJWeek>();
				
				int i;
				
				for (i = 0; i < 7; i++)
					weeks.add(new SDJWeek());

				for (i = 0; i < 7; i++) {
					if (switches[i].isChecked() == true)
						weeks.get(i).on = true;
					else
						weeks.get(i).on = false;
					
					String dateStr = textViews[i].getText().toString();
					// Splits at the first colon: "7:05" gives "7" and "05", which parse to 7 and
					// 5. A label with no colon makes substring throw.
					String hourStr = dateStr.substring(0, dateStr.indexOf(":"));
					String minStr = dateStr.substring(dateStr.indexOf(":")+1);
					
					weeks.get(i).hour = Integer.parseInt(hourStr);
					weeks.get(i).min = Integer.parseInt(minStr);
				}
				
				// The two-argument overload sends the whole 20-byte array, or returns -1 without
				// sending when the client is not connected.
				SDJCtrl.SDJSendPacket(mClient, SDJCtrl.weekMemberToBytes(weeks));
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		selTextView = v;
		switch(v.getId()){
			case R.id.textWeekT1:
			case R.id.textWeekT2:
			case R.id.textWeekT3:
			case R.id.textWeekT4:
			case R.id.textWeekT5:
			case R.id.textWeekT6:
			case R.id.textWeekT7: {
				Calendar calendar = Calendar.getInstance();
				TimePickerDialog dialog = new TimePickerDialog(this, timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
				dialog.show();
				break;
			}
			default:break;
		}
	}

	/**
	 * Produces the same "H:MM" form that Save splits at the colon, for example "9:30".
	 */
	TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timerPicker, int hourOfDay, int minute) {
			((TextView)selTextView).setText(String.format("%d:%02d", hourOfDay, minute));
		}
	};
}
