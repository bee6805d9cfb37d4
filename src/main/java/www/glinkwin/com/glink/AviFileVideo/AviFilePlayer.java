/*
 * Full-screen activity that plays the AVI file named by the "fileName" intent extra through a
 * SYWAviFileVideoView. It has a play/pause button, a seek bar counted in frames, and current and
 * total time labels. The view reports through the Handler built in onCreate: playing, pause, stop
 * and error messages swap the button image, new-frame messages move the seek bar and time label,
 * and size messages resize the video container. A full wake lock keeps the screen on while the
 * activity is in front; onPause pauses playback and releases it, and onResume takes it again.
 */
package www.glinkwin.com.glink.AviFileVideo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import www.doorway.com.imass.R;

public class AviFilePlayer extends Activity implements View.OnClickListener {

	SYWAviFileVideoView mView;
	RelativeLayout toolbar;
	private ImageButton playBtn;
	/**
	 * Volatile because the polling thread reads it while onDestroy sets it on the UI thread.
	 */
	private volatile boolean isExit = false ;
	/**
	 * True between the start and end of a drag, so frame updates don't move the thumb under the
	 * finger.
	 */
	private boolean isSeekBarDrag = false ;
	private SeekBar playerSeekBar;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, because requestWindowFeature must be called before any
		// content is set.
		hideStatusBar();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		String aviFileName = getIntent().getStringExtra("fileName");
		mView = new SYWAviFileVideoView(this,aviFileName,dm);
		setContentView(R.layout.activity_avi_file_player);
		RelativeLayout layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);
		layoutVideoView.addView(mView,0);	
		toolbar = (RelativeLayout) findViewById(R.id.toolbar);
		
		// Minutes and seconds from milliseconds: 83000 ms gives 83 s, shown as "  01:23  ".
		String strmmss = String.format("  %02d:%02d  ", 
				mView.getPlayTimeMs()/1000/60,
				mView.getPlayTimeMs()/1000%60);
		
		((TextView) findViewById(R.id.currentPlayerSeconds)).setText(strmmss);
		
		strmmss = String.format("  %02d:%02d  ", 
				mView.getTotalTimeMs()/1000/60,
				mView.getTotalTimeMs()/1000%60);
		
		((TextView) findViewById(R.id.totalPlayerSeconds)).setText(strmmss);
		playerSeekBar = (SeekBar) findViewById(R.id.playerSeekBar);
		// The maximum is the frame count, so a progress value can be passed straight to
		// seekToFrame as a frame index.
		playerSeekBar.setMax(mView.getTotalFrame());
		playBtn = ((ImageButton) findViewById(R.id.imageButtonPlayPause));
		playBtn.setOnClickListener(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(lp);
		Log.i("realview", "onCreate");
		Log.i("connect","connect");
		// Creates the wake lock that releaseSleep and onResume later use, so it must run in
		// onCreate before those callbacks.
		CloseSleep();
		final Context player = this ;
		// Built on the main thread, so messages sent from the view's decode thread are handled on
		// the UI thread.
		Handler handler = new  Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case SYWAviFileVideoView.MSG_PLAYING:
					playBtn.setImageBitmap(((BitmapDrawable)player.getResources()
							.getDrawable(R.drawable.pausevideo)).getBitmap());
					break;
				case SYWAviFileVideoView.MSG_PAUSE:
				case SYWAviFileVideoView.MSG_STOP:
				case SYWAviFileVideoView.MSG_ERR:
					playBtn.setImageBitmap(((BitmapDrawable)player.getResources()
							.getDrawable(R.drawable.playvideo)).getBitmap());	
					break;
				case SYWAviFileVideoView.MSG_NEW_FRAME:
					if(!isSeekBarDrag){
						playerSeekBar.setProgress(mView.getCurrentFramePos());
						String strmmss = String.format("  %02d:%02d  ", 
								mView.getPlayTimeMs()/1000/60,
								mView.getPlayTimeMs()/1000%60);
						((TextView) findViewById(R.id.currentPlayerSeconds)).setText(strmmss);
					}
					break;
				// arg1 and arg2 carry the scaled width and height worked out in viewAdjust.
				case SYWAviFileVideoView.MSG_VIDEO_SIZE_CHANGE:
					ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
					param.width=msg.arg1;
					param.height=msg.arg2;
					layoutVideoView.setLayoutParams(param);
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Set before play() so the MSG_PLAYING sent by play reaches this handler.
		mView.setHandler(handler);
		mView.play();
		playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// pause waits for the decode thread to finish before seekToFrame moves the shared
				// file position; play then starts a new decode thread from the frame that was
				// sought.
				mView.pause();
				mView.seekToFrame(seekBar.getProgress());
				mView.play();
				isSeekBarDrag =false;				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isSeekBarDrag = true ;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
		
		// This polling loop ends when the player is destroyed.
		new Thread(){
			public void run() {
					isExit = false;
					while(!isExit){
						delayms(300);
						if(!mView.isPlaying()){
						}
					}
				}
		}.start();
		// Metrics are read again after the layout is set, and viewAdjust sends a size message now
		// that the handler exists.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mView.viewAdjust(dm.widthPixels, dm.heightPixels);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButtonPlayPause:
			// Play and pause use the view's own playing flag, and the handler updates the button
			// image.
			if(mView.isPlaying()){
				mView.pause();
			}else{
				mView.play();
			}
			break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if(playBtn.getVisibility()==View.VISIBLE){
				playBtn.setVisibility(View.INVISIBLE);
				toolbar.setVisibility(View.INVISIBLE);
			}else{
				playBtn.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}		
		return true;
	}

	private void releaseSleep(){
		// The lock is released only while held, so there is never a release without a matching
		// acquire.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	private void CloseSleep(){
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// A full wake lock keeps the screen and backlight on during playback.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				, "Bklight Lock");
		wakeLock.acquire();
	}
	private void hideStatusBar(){
		final Window win = getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		win.setFlags(flag, flag);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			// The video is scaled again for the new screen width and height, e.g. after rotation.
			super.onConfigurationChanged(newConfig);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mView.viewAdjust(dm.widthPixels, dm.heightPixels);
	}
		
	@Override
	protected void onPause() {
		// Playback pauses with the screen; the play button starts it again after onResume.
		mView.pause();
		super.onPause();
		// Releasing the lock lets the screen sleep while the activity is in the background.
		releaseSleep();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!wakeLock.isHeld())
			wakeLock.acquire();
	}

	@Override
	protected void onDestroy() {
		// Stops the polling thread; mView.destroy then blocks the UI thread for 300 ms.
		isExit = true;
		mView.destroy();
		super.onDestroy();
	}
	
	private void delayms(int ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
