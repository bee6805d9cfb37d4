/*
 * Full-screen live view of the client at the intent's device_position, with a tool bar above it. A
 * message 1 posted to the Handler given to the video view carries the picture's width in arg1 and
 * height in arg2, and the container is resized to screen width at that ratio. A bright-screen wake
 * lock is held from onCreate to onDestroy. Each button's selected state stands for its feature
 * being on.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

/**
 * Plain live view of a camera: the picture fitted to the screen width, a tap shows or hides the
 * tools (exit, talk, listen, photo, record).
 */
public class RealView extends Activity implements View.OnClickListener {
	RelativeLayout layoutVideoView;
	SYWRealVideoViewSSUDP2DGL mView;
	SSUDPClient mClient;
	private LinearLayout videoLayout;
	private PowerManager.WakeLock wakeLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int clientIndex = getIntent().getIntExtra("device_position", 0);
		setContentView(R.layout.real_view);
		videoLayout = (LinearLayout) findViewById(R.id.videoview_tool_layout);
		layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);
		mClient = SSUDPClientGroup.getInstance().clientArrayList.get(clientIndex);
		// Created on the main thread, so handleMessage runs there and may change layout params.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// message 1: the picture's size, to fit it to the screen width
				if (msg.what == 1 && msg.arg1 > 0) {
					DisplayMetrics m = getResources().getDisplayMetrics();
					ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
					param.width = m.widthPixels;
					// Multiplies before dividing for integer precision: 1280x720 on a
					// 1080-pixel-wide screen gives 1080*720/1280 = 607. The arg1 > 0 check rules
					// out division by zero.
					param.height = m.widthPixels * msg.arg2 / msg.arg1;
					layoutVideoView.setLayoutParams(param);
				}
				super.handleMessage(msg);
			}
		};
		mView = new SYWRealVideoViewSSUDP2DGL(this, handler, mClient, dm.widthPixels, dm.heightPixels, true, true);
		layoutVideoView.addView(mView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Keeps the screen on and bright while watching; it must be released in onDestroy or it
		// stays held.
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RealView");
		wakeLock.acquire();
		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		findViewById(R.id.imageButtonMic).setOnClickListener(this);
		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
		findViewById(R.id.imageButtonRecord).setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP toggles, so one tap toggles once; returning true keeps the gesture here
		// so its UP arrives.
		if (event.getAction() == MotionEvent.ACTION_UP)
			videoLayout.setVisibility(videoLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		return true;
	}

	/**
	 * Builds a file name from the prefix, the local time and the extension; the year has four
	 * digits and the other fields are not padded; Calendar months start at 0, hence + 1; the names
	 * contain spaces and colons.
	 */
	private static String now(String prefix, String ext) {
		Calendar c = Calendar.getInstance();
		return String.format("%s%04d-%d-%d %d:%d:%d.%s", prefix, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), ext);
	}

	@Override
	public void onClick(View v) {
		// b is used only in the cases below whose views are ImageButtons.
		ImageButton b = v instanceof ImageButton ? (ImageButton) v : null;
		switch (v.getId()) {
		case R.id.imageButtonExit:
			finish();
			break;
		case R.id.imageButtonMic:
			// The state is flipped first, so the icon and the call both read the new value.
			v.setSelected(!v.isSelected());
			b.setImageResource(v.isSelected() ? R.drawable.videoview_mic_enable : R.drawable.videoview_mic);
			mView.enableMicrophone(v.isSelected());
			break;
		case R.id.imageButtonPlayback:
			v.setSelected(!v.isSelected());
			b.setImageResource(v.isSelected() ? R.drawable.videoview_playback_enable : R.drawable.videoview_playback);
			mView.enableVoice(v.isSelected());
			break;
		case R.id.imageButtonPhoto:
			// Photos go to the per-device folder named by strcid; the pattern waits 0 ms, vibrates
			// 50 ms, and -1 means no repeat.
			mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + now("photo", "jpg"));
			((Vibrator) getSystemService(Service.VIBRATOR_SERVICE)).vibrate(new long[] {0, 50}, -1);
			break;
		case R.id.imageButtonRecord:
			// Selected means recording; starting sets selected to fileRecorder's result, so a
			// failed start leaves the button off.
			if (v.isSelected()) {
				mView.fileRecorderClose();
				v.setSelected(false);
			} else {
				v.setSelected(mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + now("rec", "avi")));
			}
			// The icon is updated after either branch to match the final state.
			b.setImageResource(v.isSelected() ? R.drawable.videoview_record_enable : R.drawable.videoview_record);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the acquire in onCreate.
		wakeLock.release();
		super.onDestroy();
	}
}
