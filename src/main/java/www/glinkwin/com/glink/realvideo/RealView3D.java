/*
 * Shows live video from one device of the shared client group full screen in an OpenGL view, and
 * turns touches and toolbar buttons into actions on that view. onCreate picks the client by the
 * "device_position" intent index, builds SYWRealVideoViewSSUDP3DGL at display size and takes a
 * wake lock, which onDestroy releases. onTouchEvent shares the prev_* positions, touchDate and
 * isMoveing across DOWN, MOVE and UP events. Drags pan the view, double taps switch display mode,
 * fast horizontal swipes set a rotation and plain taps show or hide the toolbar. In onClick each
 * toolbar button's selected flag is its on/off state.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.Service;
import android.content.res.Configuration;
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
import java.util.Date;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

public class RealView3D extends Activity implements View.OnClickListener {
	RelativeLayout layoutVideoView;
	SYWRealVideoViewSSUDP3DGL mView;
	SYWMediaRecord fileRecord;
	FFmpeg decoder;
	SSUDPClient mClient;
	private boolean isExit = false;
	private LinearLayout videoLayout;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android accepts requestWindowFeature only before
		// content is added to the window.
		this.hideStatusBar();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int clientIndex = getIntent().getIntExtra("device_position", 0);
		setContentView(R.layout.real_view);
		this.videoLayout = (LinearLayout)findViewById(R.id.videoview_tool_layout);
		this.layoutVideoView=(RelativeLayout)findViewById(R.id.videoview);
		mClient = SSUDPClientGroup.getInstance().clientArrayList.get(clientIndex);

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		mView = new SYWRealVideoViewSSUDP3DGL(this, handler,mClient,dm.widthPixels,dm.heightPixels);
		layoutVideoView.addView(mView, 0);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		lp.width = dm.widthPixels;
		lp.height = dm.heightPixels;
		lp.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(lp);
		
		// Keeps the screen on while video plays; the lock stays held until onDestroy calls
		// releaseSleep.
		this.CloseSleep();
		
		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		findViewById(R.id.imageButtonMic).setOnClickListener(this);
		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
		findViewById(R.id.imageButtonRecord).setOnClickListener(this);

	}

	void messageProcess(Message msg) {
		
	}

	private boolean isMoveing = false;
	private float prev_x = 0;
	private float prev_y = 0;
	private float prev_rx = 0;
	private float prev_ry = 0;
	/**
	 * Time in ms of the last ACTION_DOWN; it serves both the 300 ms double-tap test and the speed
	 * division when the finger lifts.
	 */
	private long touchDate = 0;
	/**
	 * Records which mode was last requested of the view: 0 after SHOW_ORG_MODE, 1 after
	 * SHOW_3D_MODE.
	 */
	private int showmode = 0;
	private int doubleClick = 0;
	@Override
	public boolean onTouchEvent(MotionEvent event){
		boolean value = super.onTouchEvent(event);
		int action = event.getAction();
		Date dt = new Date();
		switch(action){
		case MotionEvent.ACTION_DOWN:
			Long time = dt.getTime();
			// a double tap toggles the display mode
			if(time-touchDate<300){
				if(showmode==0){
					showmode = 1;
					mView.UIhandler.sendEmptyMessage(SYWRealVideoViewSSUDP3DGL.SHOW_3D_MODE);
				}
				else{
					showmode = 0;
					mView.UIhandler.sendEmptyMessage(SYWRealVideoViewSSUDP3DGL.SHOW_ORG_MODE);
				}
			}
			// Stored after the double-tap test so the next DOWN is compared against this one;
			// prev_* restart here so release distance and move steps are measured from this touch.
			touchDate = time;
			isMoveing = false;
			prev_x = event.getX();
			prev_y = event.getY();
			prev_rx = prev_x;
			prev_ry = prev_y;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			float dtx = event.getX() - prev_x;
			float dty = event.getY() - prev_y;
			// A release less than 100 px away horizontally counts as a tap even after MOVE events,
			// so it toggles the toolbar instead of changing rotation; vertical distance is
			// ignored.
			if(Math.abs(dtx) <100) isMoveing=false;
			if(isMoveing){
				isMoveing = false;
				// Speed is pixels per millisecond since the DOWN: 300 px in 150 ms gives 2.0,
				// above 1.5, so a leftward swipe (dtx < 0) sets rotation 0.01 and a rightward one
				// -0.01; slower swipes set 0.0.
				Long curtm = dt.getTime();
				// a fast horizontal swipe keeps the view rotating
				if(Math.abs(dtx)/(curtm-touchDate)>1.5){
					if(dtx<0)mView.setRotate(0.01f);
					else mView.setRotate(-0.01f);
				}
				else{
					mView.setRotate(0.0f);
				}
			}
			else{
				if(View.INVISIBLE==this.videoLayout.getVisibility()){
					videoLayout.setVisibility(View.VISIBLE);
				}
				else{
					videoLayout.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			isMoveing = true;
			// Steps are measured from the previous MOVE, not from the DOWN, and are halved before
			// panning, so a 10 px finger step moves the view 5.
			dtx = (event.getX() - prev_rx);
			dty = (event.getY() - prev_ry);
			
			mView.touchMoved((float)(dtx/2.0),(float)(dty/2.0));
			prev_rx = event.getX();
			prev_ry = event.getY();
			break;
		}
		return value;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.imageButtonExit:
			finish();
			break;
		case R.id.imageButtonMic:	
			// The button's selected flag is the only record of microphone state; the icon and the
			// view's microphone follow each toggle.
			if(v.isSelected()){
				((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic));
				v.setSelected(false);
				mView.enableMicrophone(false);
			}
			else{
				((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic_enable));
				v.setSelected(true);
				mView.enableMicrophone(true);
			}
			break;
		case R.id.imageButtonPlayback:
			if(v.isSelected()){
				((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback));
				v.setSelected(false);
				mView.enableVoice(false);
			}
			else{
				((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback_enable));
				v.setSelected(true);
				mView.enableVoice(true);
			}
			break;
		case R.id.imageButtonPhoto:
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH counts from 0, hence +1; only the year is zero-padded, so 9:05:03
			// becomes "9:5:3". The file goes in the photo folder for the client's strcid.
			String name = String.format("拍照%04d-%d-%d %d:%d:%d.jpg",c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
			mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid)+"/"+name);
			Vibrator vib =  (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
			// Pattern {0,50} vibrates for 50 ms after no delay, and repeat index -1 plays it once.
			long[] pat = {0,50};
			vib.vibrate(pat, -1);

			break;
		case R.id.imageButtonRecord:
			if(v.isSelected()){
				((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
				v.setSelected(false);
				mView.fileRecorderClose();
			}
			else{
				((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record_enable));
				v.setSelected(true);
				c = Calendar.getInstance();
				name = String.format("录像%04d-%d-%d %d:%d:%d.avi",c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
				// If the recorder cannot start, the button returns to its idle icon and unselected
				// state, so the next press tries again.
				if(!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid)+"/"+name)){
					((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
					v.setSelected(false);
				}
			}
			break;
		}
	}
	  private void releaseSleep()
	  {
	    this.wakeLock.release();
	  }
	  private void CloseSleep()
	  {
	    this.powerManager = ((PowerManager)getSystemService("power"));
	    this.wakeLock = this.powerManager.newWakeLock(26, "Bklight Lock");
	    this.wakeLock.acquire();
	  }
	private void hideStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window curWindow = getWindow();
		curWindow.setFlags(flag, flag);
	}  
	 @Override  
     public void onConfigurationChanged(Configuration newConfig) { 
		 super.onConfigurationChanged(newConfig); 
	  
		 DisplayMetrics dm = new DisplayMetrics();
		 // Metrics are read again because rotation swaps width and height; viewAdjust then passes
		 // the new size to the renderer.
		 getWindowManager().getDefaultDisplay().getMetrics(dm);
		 ViewGroup.LayoutParams viewParams = mView.getLayoutParams();
		 viewParams.width = dm.widthPixels;
		 viewParams.height = dm.heightPixels;
		 layoutVideoView.setLayoutParams(viewParams);
		 ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
		 param.width = dm.widthPixels;
		 param.height = dm.heightPixels;
		 layoutVideoView.setLayoutParams(param);
		 mView.viewAdjust(dm.widthPixels,dm.heightPixels);
	 }
	 
	
	@Override  
    protected void onDestroy() {  
        // Releases the wake lock that CloseSleep acquired in onCreate.
        this.releaseSleep();
        super.onDestroy();
    }  
}
