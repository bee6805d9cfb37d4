/*
 * Shows a device's live map and its stored old map, using the client picked by the
 * "device_position" intent extra. Both map views draw lists held on that client. The stream
 * listener is registered in onCreate and onRestart and removed in onStop. It redraws the live view
 * on each transmit stream and rebuilds the old-map list through SDJCtrl.getMapOldData when the
 * old-map reply arrives. onCreate empties the old-map list before sending its request, so the
 * reply fills an empty list.
 */
package www.glinkwin.com.glink.SDJ;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class SDJClearMap extends Activity  implements View.OnClickListener {
	private Context ctx;
	private MapView mapView;
	/**
	 * Draws mClient.mapCellsOld, which onCreate empties and SDJCtrl.getMapOldData refills from the
	 * device's reply.
	 */
	private MapView mapViewOld;
	private TextView btn_back;
	private SSUDPClient mClient;
	private int devicePosition;
	public Handler handler;

	View selTextView;
	
	TextView[] textViews = new TextView[7];
	Switch[] switches = new Switch[7];


	/**
	 * Runs for every stream received by any client in the group, not only mClient; 0x80 refreshes
	 * the live map, 0x81 carries old map data, taken only from mClient, and 0x02 triggers an info
	 * read.
	 */
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener(){
		@Override
		public void OnStreamRecved(SSUDPClient c) {
			if (c!=null) {
				switch (c.stream.type) {
				case SSUDPConst.TAGID_TRANSMIT:
					mapView.update();
					break;
				case SSUDPConst.TAGID_EXTCMD:
					// old map data is tagged with EXTCMD_MAP_OLD after the 4-byte header
					if (c == mClient && JCType.byte2int(c.stream.buffer, 4) == SSUDPConst.EXTCMD_MAP_OLD){
						SDJCtrl.getMapOldData(ctx, mapViewOld.cellArrayList, c, c.stream.buffer, 8, c.stream.length-4);
						mapViewOld.update();
					}
					break;
				case 0x02:
					SDJCtrl.SDJReadInfo(c);
					break;
				}
			}
		}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdj_clear_map);
		
		Intent intent = getIntent();
		devicePosition = intent.getIntExtra("device_position", 0);
		
		// The extra defaults to 0, so the position must exist in the shared client list or get
		// throws.
		mClient = SSUDPClientGroup.clientArrayList.get(devicePosition);

		btn_back = (TextView) findViewById(R.id.back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		ctx = this;
		mapView = (MapView) findViewById(R.id.mapview);
		// The view is given the client's list itself, so cells the parser adds to it show up on
		// the next update call.
		mapView.setMapList(mClient.mapCells);

		mapViewOld = (MapView) findViewById(R.id.mapviewOld);
		mapViewOld.setMapList(mClient.mapCellsOld);

		// Removes entries one at a time until the list is empty, so the old view starts blank
		// until the reply arrives.
		for (;;){
			if (mClient.mapCellsOld.size()<1)
				break;
			mClient.mapCellsOld.remove(0);
		}

		// Every message is passed to messageProcess before the base class handles it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};

		// Registered here, removed in onStop and registered again in onRestart.
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);



		mapView.update();
		mapViewOld.update();

		// Asks the device for its old map; the reply comes back as an extended command stream
		// tagged EXTCMD_MAP_OLD.
		mClient.sendExtIntCommand(SSUDPConst.EXTCMD_MAP_OLD);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	@Override
	protected  void  onStop (){
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
		super.onStop();
	}

	void messageProcess(Message msg){
		Bundle bundle = msg.getData();
		switch(msg.what){
			default:break;
		}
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
	 * Writes the chosen time as "H:MM" with a 24-hour hour: 14 and 5 become "14:05".
	 */
	TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timerPicker, int hourOfDay, int minute) {
			((TextView)selTextView).setText(String.format("%d:%02d", hourOfDay, minute));
		}
	};
}
