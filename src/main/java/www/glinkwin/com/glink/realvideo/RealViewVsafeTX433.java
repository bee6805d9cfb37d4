/*
 * Full-screen live-video screen for one networked client, picked from the shared client list by
 * the intent's index, with door status polling and controls for a list of named 433 items. A
 * background thread sends a status query every 1.5 s until the activity is destroyed or a send
 * returns -1. A Handler funnels work onto the UI thread: message 0 carries door status bytes, 1
 * carries the video frame size, and 2 adds a new item after the name dialog. Radio buttons, the
 * item list and current_select_ctrl share one index, and the selected index is saved on pause and
 * restored at start.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.BleDoor.SmartDoorCtrl;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.SegmentedGroup;

/**
 * The activity is the listener for every button and for the segmented group, so onClick dispatches
 * by view id and onCheckedChanged tracks the selection.
 */
public class RealViewVsafeTX433 extends Activity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{

	private LinearLayout videoLayout;
	RelativeLayout layoutVideoView;
	SYWRealVideoViewSSUDP2DGL mView;	
	FFmpeg decoder;
	
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private Handler handler;
	SSUDPClient mClient;
	/**
	 * These four bytes are copied from offsets 4 to 7 of a DOOR_READ payload in messageProcess and
	 * passed unchanged to DoorLabels.show.
	 */
	private byte ac_power_sts;
	private byte bt_power_sts;
	private byte door_op_sts;
	private byte door_pos_sts;

	private TextView labelACPowerSts;
	private TextView labelDoorSts;
	private TextView labelBTPowerSts;
	
	/**
	 * The polling thread reads this at the top of each loop, before its 1.5 s sleep, so one more
	 * query can still be sent after onDestroy sets it.
	 */
	private boolean isExit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView below, or Android throws.
		hideStatusBar(); 							
		DisplayMetrics dm = new DisplayMetrics(); 	
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Intent it = this.getIntent();
		
		// Defaults to 0 when the extra is absent; it indexes clientArrayList directly, so it must
		// be within that list's range.
		int clientIndex = it.getIntExtra("device_position", 0);

        setContentView(R.layout.real_view_vsafe_tx433);

		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);
		
		SSUDPClientGroup g1 = SSUDPClientGroup.getInstance();
		mClient = SSUDPClientGroup.clientArrayList.get(clientIndex);
		
		
		// Created on the main thread, so messageProcess always runs on the UI thread even when the
		// video view or the dialog posts from elsewhere.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};

		mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient, dm.widthPixels, dm.heightPixels, true, true);
		layoutVideoView.addView(mView, 0);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(lp);
		// Sizes the layout for a 1280x960 frame until a type-1 message reports the real size; on a
		// 1080-px-wide screen the scale is 0.84375 and the height is 810.
		adjVideoViewFrame(1280, 960);

		// The wake lock stays held for the activity's life and is released only in onDestroy.
		CloseSleep();

		findViewById(R.id.imageButtonMic).setOnClickListener(this);
		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		findViewById(R.id.imageButtonAdd).setOnClickListener(this);
		findViewById(R.id.imageButtonDel).setOnClickListener(this);

		findViewById(R.id.doorpanel_lock).setOnClickListener(this);
		findViewById(R.id.doorpanel_up).setOnClickListener(this);
		findViewById(R.id.doorpanel_dn).setOnClickListener(this);
		findViewById(R.id.doorpanel_stop).setOnClickListener(this);
		
		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		((ImageButton)findViewById(R.id.imageButtonPhoto)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.imageButtonRecord)).setOnClickListener(this);

		labelACPowerSts = (TextView)findViewById(R.id.textViewACPower);
		labelDoorSts = (TextView)findViewById(R.id.textViewDoorSts);
		labelBTPowerSts = (TextView)findViewById(R.id.textViewBattSts);
		
		// Needs the inflated layout and mClient, so it must follow setContentView and the client
		// lookup.
		initButton();
		
		// One immediate query fills the labels without waiting for the first 1.5 s poll.
		SmartDoorCtrl((byte) 0x82);

		Thread readDoorStsThread = new Thread() {
			@Override
			public void run() {
				while(!isExit)
				{
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		        	// A -1 from sendPacket ends the thread for good; nothing restarts polling.
		        	int ret =  SmartDoorCtrl((byte) 0x82); // Query status
		        	if(-1 == ret)
		        	{
		        		break;
		        	}
				}
			}
		};
		readDoorStsThread.start();
		
		// Returning true consumes the whole gesture, which is what lets touchEvent receive the
		// matching ACTION_UP after ACTION_DOWN.
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchEvent(event);
				return true;
			}

		});
	}

	/**
	 * Assumes CloseSleep has acquired the lock; it is called once, from onDestroy.
	 */
	private void releaseSleep() {
		wakeLock.release();
	}

	private void CloseSleep() {
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on at full brightness while video is shown.
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		wakeLock.acquire();
	}

	private void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window curWindow = getWindow();
		curWindow.setFlags(flag, flag);
	}

	/**
	 * Passes the new display size to the video view on rotation instead of rebuilding it.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mView.viewAdjust(dm.widthPixels, dm.heightPixels);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	protected void onDestroy() {
		// Set before super.onDestroy so the polling thread stops on its next loop check.
		isExit = true;
		super.onDestroy();
		releaseSleep();
	}

	/**
	 * Index i here matches index i of mClient.tx433.items; addButton and removeButton keep the two
	 * lists in step, and current_select_ctrl indexes both.
	 */
	private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
	
	/**
	 * Each button is appended at the end, and updateBackground redraws the segment shapes for the
	 * new count.
	 */
	private void addButton(SegmentedGroup group, String name) {

			RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
			radioButtonList.add(radioButton);
			radioButton.setText(name);
			group.addView(radioButton);
			group.updateBackground();

	}

	private void removeButton(int select) {
		SegmentedGroup group = (SegmentedGroup)findViewById(R.id.segmented5);
		// Only an index inside radioButtonList is removed; other values do nothing.
		if(group.getChildCount()>=1 && radioButtonList.size()>=1 && select<radioButtonList.size()) {
			
				group.removeView(radioButtonList.get(select));
				radioButtonList.remove(select);
				
				// The item id is read before delItem, because the item at select is the one being
				// deleted.
				mClient.send433del(mClient.tx433.items.get(select).id);
				mClient.tx433.delItem(select);
				
				// The remaining last child gets WRAP_CONTENT params with zero margins so the
				// group's right edge lines up after the removal.
				if(group.getChildCount()>=1) {
					group.updateBackground();
					 RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
					 layoutParams.setMargins(0, 0, 0, 0);
					 group.getChildAt(group.getChildCount() - 1).setLayoutParams(layoutParams);
				}

		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the selected index so initButton can restore it next time.
		SharedPreferences tx433setting = getSharedPreferences("tx433-selected", MODE_PRIVATE);
		SharedPreferences.Editor sharedata = tx433setting.edit();
		sharedata.putInt("selected",current_select_ctrl);
		sharedata.commit();
	}

	private int current_select_ctrl = 0;
	
	private void initButton() {
		current_select_ctrl = 0;
		if(mClient.tx433!=null) {
			SharedPreferences tx433setting = getSharedPreferences("tx433-selected", MODE_PRIVATE);
			current_select_ctrl = tx433setting.getInt("selected", 0);
			// A saved index past the current count falls back to 0; for example, a saved 5 with
			// cnt 3 becomes 0.
			if(current_select_ctrl>=mClient.tx433.cnt) {
				current_select_ctrl = 0;
			}
			SegmentedGroup segmented5 = (SegmentedGroup) findViewById(R.id.segmented5);
			for (int i = 0; i < mClient.tx433.cnt; i++) {
				addButton(segmented5, mClient.tx433.items.get(i).name);
				segmented5.setOnCheckedChangeListener(this);
				// Checking the button fires onCheckedChanged, which recomputes current_select_ctrl
				// from the checked button and gives the same index.
				if(i==current_select_ctrl)
					radioButtonList.get(current_select_ctrl).setChecked(true);
			}
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int cnt = group.getChildCount();
		for (int i = 0; i < radioButtonList.size(); i++) {
			if (radioButtonList.get(i).isChecked()) {
				current_select_ctrl = i;
			}
		}
	}
	
	private int prev_x;
	private int prev_y;
	private boolean isMoveing = false;
	
	/**
	 * ACTION_DOWN sends motorMotion(0, 0) and records the start point. On release, a drag under 5
	 * px on both axes counts as a tap. Otherwise the larger axis wins: dtx=-40, dty=12 sends
	 * motorMotion(-40, 0), and dtx=3, dty=30 sends motorMotion(30, 1).
	 */
	public boolean touchEvent(MotionEvent event) {
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isMoveing = false;
			prev_x = (int) event.getX();
			prev_y = (int) event.getY();
			mClient.motorMotion(0, (byte)0);
			break;
		case MotionEvent.ACTION_MOVE:
			isMoveing = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			int dtx = ((int)event.getX())-prev_x;
			int dty = ((int)event.getY())-prev_y;
			
			if(Math.abs(dtx)<5 && Math.abs(dty)<5) {
				isMoveing = false;
			}
			if(isMoveing==true) {
				isMoveing=false;
				if(Math.abs(dtx)>Math.abs(dty)) {
					mClient.motorMotion(dtx,(byte)0);
				} else {
					mClient.motorMotion(dty,(byte)1);
				}
			}

			break;
		}

		return true;
	}

	/**
	 * The name is stored in tx433Name and message 2 is posted, so the button and item are created
	 * later in messageProcess on the UI thread.
	 */
	public void addTX433Context() {
		tx433Name = null;
		final EditText et = new EditText(this);
		et.setMaxLines(1);
		et.setSingleLine();
		new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
				.setIcon(android.R.drawable.ic_input_add).setView(et).setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String input = et.getText().toString();
						if (input.equals("")) {
							Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null) + input, Toast.LENGTH_LONG).show();
						} else {
							tx433Name = et.getText().toString();
							if(tx433Name!=null) {
								// Names longer than 32 characters keep their first 30; a
								// 40-character name becomes 30, and a 31- or 32-character name is
								// kept whole.
								if(tx433Name.length()>32) {
									tx433Name = tx433Name.substring(0,30);
								}
								handler.sendEmptyMessage(2);
							}
						}
					}
				}).setNegativeButton(getString(R.string.str_cancle), null).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each door button sends its own command code to the selected item's id, and does nothing
		// when there is no list or the list is empty.
		case R.id.doorpanel_up:
			if(mClient.tx433!=null && mClient.tx433.items.size()>0)
				mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 0x4);
			break;
		case R.id.doorpanel_stop:
			if(mClient.tx433!=null && mClient.tx433.items.size()>0)
				mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 0x2);
			break;
		case R.id.doorpanel_dn:
			if(mClient.tx433!=null && mClient.tx433.items.size()>0)
				mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 0x1);
			break;
		case R.id.doorpanel_lock:
			if(mClient.tx433!=null && mClient.tx433.items.size()>0)
				mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 0x8);
			break;
		case R.id.imageButtonExit:
			finish();
			Log.e("v", "finish");
			break;
		case R.id.imageButtonMic:
			if (v.isSelected()) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic));
				v.setSelected(false);
				mView.enableMicrophone(false);
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_mic_enable));
				v.setSelected(true);
				mView.enableMicrophone(true);
			}
			
			break;
		case R.id.imageButtonPlayback:
			if (v.isSelected()) {

				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback));
				v.setSelected(false);
				mView.enableVoice(false);
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_playback_enable));
				v.setSelected(true);
				mView.enableVoice(true);
			}
			break;
		case R.id.imageButtonPhoto:
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence +1; only the year is zero-padded.
			String name = String.format("photo%04d-%d-%d %d:%d:%d.jpg", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid)+"/" + name);
			Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern means no delay then 50 ms of vibration, and -1 means it does not repeat.
			long[] pat = { 0, 50 };
			vib.vibrate(pat, -1);
			break;
		case R.id.imageButtonRecord:
		{
			if (v.isSelected()) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
				v.setSelected(false);
				mView.fileRecorderClose();
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
				v.setSelected(true);

				c = Calendar.getInstance();
				name = String.format("rec%04d-%d-%d %d:%d:%d.avi", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
				// If the recorder cannot open the file, the button goes back to its unselected
				// look so it matches the state.
				if (!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid)+"/" + name)) {
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
					v.setSelected(false);
				}
			}
		}
			break;
		case R.id.imageButtonAdd:
			if(mClient.tx433!=null) {
				// New items are accepted only while fewer than 8 exist.
				if(mClient.tx433.cnt<8) {
					addTX433Context();
				}
			}
			break;
		case R.id.imageButtonDel:
			// The dialog shows the selected item's name. On OK it removes that item, resets the
			// selection to 0 and checks the first button if any remain.
			if(mClient.tx433!=null && radioButtonList.size()>=1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.str_set_remove_device_sure)).setMessage(mClient.tx433.items.get(current_select_ctrl).name)
						.setCancelable(false).setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								removeButton(current_select_ctrl);
								current_select_ctrl = 0;
								if(radioButtonList.size()>0)
									radioButtonList.get(0).setChecked(true);
							}
						}).setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
			
			break;
		}
	}

	String tx433Name;
	
	/**
	 * The id is random in 0 to 0xfffffe. The add command reads the id back from the last entry of
	 * items and sends tx433Name, which equals name when called from case 2.
	 */
	void addTX433Obj(String name) {
		Random r = new Random();
		mClient.tx433.addItem(r.nextInt(0xffffff), name);	
		mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size() - 1).id, tx433Name);
	}
	
	void messageProcess(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
		case 0: {
			// The payload must be at least 8 bytes long, because offsets 4 to 7 are read.
			byte[] buffer = data.getByteArray("DOOR_READ");
			ac_power_sts = buffer[4];
			bt_power_sts = buffer[5];
			door_op_sts  = buffer[6];
			door_pos_sts = buffer[7];

			updateDoorLabel();
			break;
		}
		case 1:
			adjVideoViewFrame(msg.arg1, msg.arg2);
			break;
		case 2: 
			if(tx433Name!=null) {
				SegmentedGroup segmented5 = (SegmentedGroup) findViewById(R.id.segmented5);

				addButton(segmented5, tx433Name);
				segmented5.setOnCheckedChangeListener(this);
				
				addTX433Obj(tx433Name);
				
				// When the new button is the only child, it is selected so later commands have a
				// target.
				if(segmented5.getChildCount()< 2) {
					radioButtonList.get(0).setChecked(true);
					current_select_ctrl = 0;
				}
			}
			break;
		}
	}

	private void adjVideoViewFrame(int w, int h) {
		// A width below 1 is ignored, which also keeps the division below from using zero.
		if (w < 1)
			return;
		DisplayMetrics dm = new DisplayMetrics(); // 将显示屏的信息传递
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Fits the frame to the screen width; a 640x480 frame on a 720-px-wide screen scales by
		// 1.125, giving a height of 540.
		float scale = (float) dm.widthPixels / w;
		ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
		param.width = dm.widthPixels;
		param.height = (int) (h * scale);
		layoutVideoView.setLayoutParams(param);
	}

	void updateDoorLabel(){
		DoorLabels.show(this, labelACPowerSts, labelDoorSts, labelBTPowerSts, ac_power_sts, bt_power_sts, door_op_sts, door_pos_sts);
	}
	
	/**
	 * Synchronized so calls from the polling thread and the UI thread do not interleave.
	 * RemoteMakeCommand fills the 16-byte buffer and returns how many bytes to send, and the
	 * sendPacket result is returned so the poll loop can stop on -1.
	 */
	int SmartDoorCtrl(byte cmd) {
		synchronized (this) {
			byte[] sendbuf = new byte[16];

			int length = SmartDoorCtrl.RemoteMakeCommand(cmd, sendbuf);

			return mClient.sendPacket(SSUDPConst.TAGID_TRANSMIT, sendbuf, length);
		}
	}
}
