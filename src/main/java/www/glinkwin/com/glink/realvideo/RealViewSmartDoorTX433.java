/*
 * Full-screen activity that shows live video from one client in SSUDPClientGroup and drives a door
 * through a list of up to eight 433 remotes kept in that client's tx433 object. onCreate builds
 * the video view with a Handler that sends every message to messageProcess: what 0 carries door
 * status bytes, 1 carries the video frame size, and 2 finishes adding a remote after the naming
 * dialog. A background thread re-sends status query 0x82 every 1500 ms until onDestroy sets isExit
 * or a send returns -1. Index i of radioButtonList matches index i of tx433.items, and
 * current_select_ctrl indexes both; the selection is saved in SharedPreferences on pause and
 * restored in initButton. A full wake lock is taken in onCreate and released in onDestroy.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class RealViewSmartDoorTX433 extends Activity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Client picked by the "device_position" extra; every door, motor and 433 command goes through
	 * it.
	 */
	SSUDPClient mClient;
	private Handler handler;
	/**
	 * Used as an index into both radioButtonList and mClient.tx433.items, so it must stay below
	 * their size whenever a door button is pressed.
	 */
	private int current_select_ctrl; // 当前选中的设备号，0-7
	SYWRealVideoViewSSUDP2DGL mView;
	/**
	 * Set by the naming dialog before message 2 is posted; messageProcess adds a remote only while
	 * it is non-null.
	 */
	String tx433Name;
	private LinearLayout videoLayout;

	/**
	 * Raw status bytes copied from offsets 4 to 7 of the DOOR_READ buffer and only handed on to
	 * DoorLabels.
	 */
	private byte ac_power_sts;
	private byte bt_power_sts;
	private byte door_op_sts;
	private byte door_pos_sts;
	private TextView labelACPowerSts;
	private TextView labelDoorSts;
	private TextView labelBTPowerSts;
	RelativeLayout layoutVideoView;
	FFmpeg decoder;

	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideStatusBar();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// A missing extra gives index 0; an index outside clientArrayList makes the get below
		// throw.
		int clientIndex = getIntent().getIntExtra("device_position", 0);

		setContentView(R.layout.real_view_smart_door_tx433);
		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoviewsmartdoor);
		mClient = SSUDPClientGroup.getInstance().clientArrayList
				.get(clientIndex);

		// Created on the UI thread, so messageProcess and the label and button changes it makes
		// run on the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		// The view gets the handler so it can post frame-size and door-status messages back here.
		mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient,
				dm.widthPixels, dm.heightPixels, true, true);
		layoutVideoView.addView(mView, 0);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(lp);
		// Assumes a 1280x960 frame until a what 1 message reports the real size.
		adjVideoViewFrame(1280, 960);
		CloseSleep();
		// 话筒
		findViewById(R.id.imageButtonMic).setOnClickListener(this);
		// 声音
		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		// 添加
		findViewById(R.id.imageButtonAdd).setOnClickListener(this);
		// 删除
		findViewById(R.id.imageButtonDel).setOnClickListener(this);

		findViewById(R.id.doorpanel_lock).setOnClickListener(this);
		findViewById(R.id.doorpanel_up).setOnClickListener(this);
		findViewById(R.id.doorpanel_dn).setOnClickListener(this);
		findViewById(R.id.doorpanel_stop).setOnClickListener(this);

		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		((ImageButton) findViewById(R.id.imageButtonPhoto))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.imageButtonRecord))
				.setOnClickListener(this);

		labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
		labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
		labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);
		// Must come after setContentView because it looks up segmented5 and builds the remote
		// buttons in it.
		initButton();

		// One status query right away, so the labels fill in before the first 1500 ms poll.
		SmartDoorCtrl((byte) 0x82);

		new Thread() {
			public void run() {
				while (!isExit) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A -1 result from sendPacket ends polling for the rest of this activity.
					if (-1 == SmartDoorCtrl((byte) 0x82)) {
						break;
					}
				}
			}
		}.start();

		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchEvent(event);
				// Returning true consumes every touch, so the view itself never handles them.
				return true;
			}
		});
	}

	/**
	 * Only onDestroy calls this, which pairs it with the single acquire in CloseSleep.
	 */
	private void releaseSleep() {
		wakeLock.release();
	}

	private void CloseSleep() {
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// 保持屏幕常亮
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK,
				"Bklight Lock");
		wakeLock.acquire();
	}

	private void hideStatusBar() {
		// requestWindowFeature only works before setContentView, which is why onCreate calls this
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window curWindow = getWindow();
		curWindow.setFlags(flag, flag);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Resizes the video view to the new screen size after a rotation.
		mView.viewAdjust(dm.widthPixels, dm.heightPixels);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// Set before teardown so the poll thread stops within one 1500 ms sleep.
		isExit = true;
		super.onDestroy();
		releaseSleep();
	}

	private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();

	/**
	 * Adds to radioButtonList and to the group in the same order, which keeps list index, child
	 * position and tx433 item index aligned.
	 */
	private void addButton(SegmentedGroup group, String name) {
		RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(
				R.layout.radio_button_item, null);
		radioButtonList.add(radioButton);
		radioButton.setText(name);
		group.addView(radioButton);
		group.updateBackground();
	}

	private void removeButton(int select) {
		SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);

		// Does nothing when no buttons exist or the index is past the end of the list.
		if ((group.getChildCount() < 1) || (radioButtonList.size() < 1)
				|| select >= radioButtonList.size())
			return;
		group.removeView(radioButtonList.get(select));
		radioButtonList.remove(select);

		// The item id is read and sent before delItem removes the entry at that index.
		mClient.send433del(mClient.tx433.items.get(select).id);
		mClient.tx433.delItem(select);

		// After removal the background is redrawn and the new last child gets zero margins.
		if (group.getChildCount() >= 1) {
			group.updateBackground();
			RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, 0);
			group.getChildAt(group.getChildCount() - 1).setLayoutParams(
					layoutParams);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved under key "selected" so initButton can restore the same remote next time.
		SharedPreferences sharedata = getSharedPreferences("tx433-selected", 0);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putInt("selected", current_select_ctrl);
		editor.commit();
	}

	private void initButton() {
		current_select_ctrl = 0;
		if (mClient.tx433 != null) {
			SharedPreferences sharedata = getSharedPreferences("tx433-selected",
					0);
			current_select_ctrl = sharedata.getInt("selected", 0);
			// Clamps a stale saved index, for example 5 saved while only 3 remotes remain gives 0.
			if (current_select_ctrl >= mClient.tx433.cnt)
				current_select_ctrl = 0;

			SegmentedGroup segmented5 = (SegmentedGroup) findViewById(R.id.segmented5);
			for (int i = 0; i < mClient.tx433.cnt; i++) {
				addButton(segmented5, mClient.tx433.items.get(i).name);
				// The listener is set before setChecked, so checking the saved button also runs
				// onCheckedChanged.
				segmented5.setOnCheckedChangeListener(this);
				if (i == current_select_ctrl)
					radioButtonList.get(current_select_ctrl).setChecked(true);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		group.getChildCount();

		// Scans for the checked button instead of using checkedId; if none is checked the old
		// index is kept.
		for (int i = 0; i < radioButtonList.size(); i++) {
			if (radioButtonList.get(i).isChecked())
				current_select_ctrl = i;
		}
	}

	/**
	 * Touch-down position, compared on release to find the drag distance.
	 */
	private int prev_x;
	private int prev_y;
	private boolean isMoveing = false;

	private boolean isExit = false;

	/**
	 * A down event sends motorMotion(0, 0); on up or cancel a drag under 5 px on both axes counts
	 * as a tap, otherwise the larger axis is sent. For example dtx 40 and dty -10 sends
	 * motorMotion(40, 0), while dtx 3 and dty -60 sends motorMotion(-60, 1).
	 */
	public boolean touchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			isMoveing = true;
			break;

		case MotionEvent.ACTION_DOWN:
			isMoveing = false;
			prev_x = (int) event.getX();
			prev_y = (int) event.getY();
			mClient.motorMotion(0, (byte) 0);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			int dtx = (int) event.getX() - prev_x;
			int dty = (int) event.getY() - prev_y;
			if ((Math.abs(dtx) < 5) && (Math.abs(dty) < 5))
				isMoveing = false;
			if (isMoveing) {
				isMoveing = false;
				if (Math.abs(dtx) > Math.abs(dty))
					mClient.motorMotion(dtx, (byte) 0);
				else
					mClient.motorMotion(dty, (byte) 1);
			}

		default:
			break;
		}
		return true;
	}

	/**
	 * Empty input only shows a toast; any other name is stored in tx433Name and message 2 adds the
	 * button and remote on the handler.
	 */
	public void addTX433Context() {
		tx433Name = null;

		final EditText et = new EditText(this);
		et.setMaxLines(1);
		et.setSingleLine();

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.str_input_name))
				.setIcon(android.R.drawable.ic_input_add).setView(et)
				.setPositiveButton(getString(R.string.str_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String input = et.getText().toString();
								if (input.equals("")) {
									Toast.makeText(
											getApplicationContext(),
											getString(R.string.str_devicename_null)
													+ input, Toast.LENGTH_LONG)
											.show();
								} else {
									tx433Name = et.getText().toString();
									if(tx433Name!=null){
										// Names over 32 characters are cut to 30, so 40 characters
										// become 30 while 31 or 32 stay whole.
										if (tx433Name.length() > 32)
											tx433Name = tx433Name.substring(0, 30);
										handler.sendEmptyMessage(2);
									}
								}
							}
						})
				.setNegativeButton(getString(R.string.str_cancle), null).show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButtonExit: {
			this.finish();
			Log.e("v", "finish");
		}
			break;
		case R.id.imageButtonMic: {
			// The button's selected state serves as the on/off flag for the microphone.
			if (!v.isSelected()) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_mic_enable));
				v.setSelected(true);
				mView.enableMicrophone(true);
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_mic));
				v.setSelected(false);
				mView.enableMicrophone(false);
			}
		}
			break;
		case R.id.imageButtonPlayback: {
			if (!v.isSelected()) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_playback_enable));
				v.setSelected(true);

				mView.enableVoice(true);
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_playback));
				v.setSelected(false);

				mView.enableVoice(false);
			}
		}
			break;
		case R.id.imageButtonAdd:
			// Adding is refused once the client already holds eight remotes.
			if ((mClient.tx433 != null) && (mClient.tx433.cnt < 8))
				addTX433Context();
			break;
		case R.id.imageButtonDel:
			if ((mClient.tx433 != null) && (radioButtonList.size() >= 1)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.str_set_remove_device_sure))
						.setMessage(
								mClient.tx433.items.get(current_select_ctrl).name)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.str_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										// After a delete the selection returns to the first
										// remaining remote, if there is one.
										removeButton(current_select_ctrl);
										current_select_ctrl = 0;
										if (radioButtonList.size() > 0)
											radioButtonList.get(0)
													.setChecked(true);
									}
								})
						.setNegativeButton(getString(R.string.str_cancle),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								}).create().show();
			}
			break;

		case R.id.doorpanel_lock:
			// Only checks that the list is non-empty; current_select_ctrl itself is used as is.
			if ((mClient.tx433 != null)
					&& (mClient.tx433.items.size() > 0))
				mClient.send433cmd(
						mClient.tx433.items.get(current_select_ctrl).id,
						8); // 锁门
			break;
		case R.id.doorpanel_up:
			if ((mClient.tx433 != null)
					&& (mClient.tx433.items.size() > 0))
				mClient.send433cmd(
						mClient.tx433.items.get(current_select_ctrl).id,
						4); // 上升
			break;
		case R.id.doorpanel_dn:
			if ((mClient.tx433 != null)
					&& (mClient.tx433.items.size() > 0))
				mClient.send433cmd(
						mClient.tx433.items.get(current_select_ctrl).id,
						1); // 下降
			break;
		case R.id.doorpanel_stop:
			if ((mClient.tx433 != null)
					&& (mClient.tx433.items.size() > 0))
				mClient.send433cmd(
						mClient.tx433.items.get(current_select_ctrl).id,
						2); // 停止
			break;
		case R.id.imageButtonPhoto: {
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH starts at 0, hence the +1; only the year is zero-padded, so 9:05:07
			// appears as "9:5:7".
			String devName = String.format(
					"photo%04d-%d-%d %d:%d:%d.jpg", c.get(Calendar.YEAR),
					c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
					c.get(Calendar.SECOND));

			mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid)
					+ "/" + devName);

			Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			long[] pattern = { 0, 50 };
			// One 50 ms pulse; repeat index -1 means the pattern plays once.
			vib.vibrate(pattern, -1);
		}
			break;
		case R.id.imageButtonRecord: {
			if (!v.isSelected()) {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_record_enable));
				v.setSelected(true);

				Calendar c = Calendar.getInstance();
				String devName = String.format(
						"rec%04d-%d-%d %d:%d:%d.avi", c.get(Calendar.YEAR),
						c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
						c.get(Calendar.SECOND));
				// If the recorder cannot open the file, the button goes back to its off state.
				if (mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid)
						+ "/" + devName) == false) {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.videoview_record));
					v.setSelected(false);
				}
			} else {
				((ImageButton) v).setImageDrawable(getResources().getDrawable(
						R.drawable.videoview_record));
				v.setSelected(false);

				mView.fileRecorderClose();
			}
		}
			break;
		}
	}

	/**
	 * Id is a random value in 0 to 0xFFFFFE; the add command reads the id back from the last entry
	 * of items and sends the tx433Name field, which equals name when called from message 2.
	 */
	void addTX433Obj(String name) {
		Random r = new Random();
		mClient.tx433.addItem(r.nextInt(0xffffff), name);
		mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size()-1).id,tx433Name);
	}

	void messageProcess(Message msg) {
		Bundle data;
		data = msg.getData();
		switch (msg.what) {
		case 0: // 读到门状态数据
		{
			// Requires at least 8 bytes; a shorter buffer makes the indexing throw.
			byte[] buffer = data.getByteArray("DOOR_READ");
			ac_power_sts = buffer[4];
			bt_power_sts = buffer[5];
			door_op_sts = buffer[6];
			door_pos_sts = buffer[7];

			updateDoorLabel();
		}
			break;
		case 1:
			// arg1 and arg2 carry the frame width and height.
			adjVideoViewFrame(msg.arg1, msg.arg2);
			break;
		case 2: { 		
			if (tx433Name != null) {
				SegmentedGroup segmented5 = (SegmentedGroup) findViewById(R.id.segmented5);
				addButton(segmented5, tx433Name);
				segmented5.setOnCheckedChangeListener(this);
				addTX433Obj(tx433Name);
				// When this is the first button, it is checked and becomes the selection.
				if (segmented5.getChildCount() < 2) {
					radioButtonList.get(0).setChecked(true);
					current_select_ctrl = 0;
				}
			}
		}
			break;
		}

	}

	/**
	 * Scales the video area to the screen width while keeping the frame ratio; a 1080 px screen
	 * with a 1280x960 frame gives scale 0.84375 and height 810. A width below 1 is ignored, which
	 * avoids dividing by zero.
	 */
	private void adjVideoViewFrame(int w, int h) {
		if (w < 1)
			return;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float scale = (float) dm.widthPixels / (float) w;
		int dstHeight = (int) (h * scale);

		ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
		param.width = dm.widthPixels;
		param.height = dstHeight;

		layoutVideoView.setLayoutParams(param);
	}


	void updateDoorLabel() {
		DoorLabels.show(this, labelACPowerSts, labelDoorSts, labelBTPowerSts, ac_power_sts, bt_power_sts, door_op_sts, door_pos_sts);
	}

	/**
	 * Synchronized so the poll thread and UI calls never share a send; the command is built into a
	 * 16-byte buffer, only the returned length is sent, and sendPacket's result is passed back to
	 * the caller.
	 */
	int SmartDoorCtrl(byte cmd) {
		synchronized (this) {
			byte[] sendbuf = new byte[16];

			int lens = SmartDoorCtrl.RemoteMakeCommand(cmd, sendbuf);
			return mClient.sendPacket(SSUDPConst.TAGID_TRANSMIT, sendbuf, lens);
		}
	}

}
