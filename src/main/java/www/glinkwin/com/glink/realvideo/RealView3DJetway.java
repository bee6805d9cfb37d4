/*
 * This is the same full-screen live video screen, with a text channel to the device added.
 * onCreate selects the client by the "device_position" intent index, builds the OpenGL view, keeps
 * the screen on, registers mOnStreamRecvedListener with the shared client group and then sends a
 * "<Read-Info> system" request. For this client, TAGID_TRANSMIT replies are copied out of the
 * stream buffer and posted to the handler as message 1. messageProcess then shows them as a long
 * toast. Touches pan, rotate, switch mode and toggle the toolbar. Buttons drive microphone, sound
 * and recording; the photo button only vibrates. onDestroy unregisters the listener and releases
 * the wake lock.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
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
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ui.FilePathManager;

public class RealView3DJetway extends Activity implements View.OnClickListener {
	RelativeLayout layoutVideoView;
	SYWRealVideoViewSSUDP3DGL mView;
	SYWMediaRecord fileRecord;
	FFmpeg decoder;
	SSUDPClient mClient;
	private boolean isExit = false;
	private LinearLayout videoLayout;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	private Handler handler;
	private Context mCtx;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, since requestWindowFeature is accepted only before window
		// content exists.
		this.hideStatusBar();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int clientIndex = getIntent().getIntExtra("device_position", 0);
		setContentView(R.layout.real_view_jetway);
		this.videoLayout = (LinearLayout)findViewById(R.id.videoview_tool_layout);
		this.layoutVideoView=(RelativeLayout)findViewById(R.id.videoview);
		mClient = SSUDPClientGroup.getInstance().clientArrayList.get(clientIndex);

		// Kept as a field because the stream listener posts to it. Created in onCreate with the
		// no-argument constructor, it delivers messages to messageProcess on the UI thread's
		// looper.
		this.handler = new Handler() {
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
		
		this.CloseSleep();
		
		findViewById(R.id.imageButtonExit).setOnClickListener(this);
		findViewById(R.id.imageButtonMic).setOnClickListener(this);
		findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
		findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
		findViewById(R.id.imageButtonRecord).setOnClickListener(this);

		// Registered after mClient is set, because the listener compares each callback's client
		// with it; onDestroy removes it.
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);

		// Sent after the listener is registered, so the device's reply can be caught and shown.
		this.getInfo();
	}
	private void getInfo(){
		mClient.sendTransmitString("<Read-Info> system\n");
	
	}
	private void resetButton(int press){
		// Builds a 12-byte command from three ints, written by JCType.int2byte at offsets 0, 4 and
		// 8, with press in the last slot, and sends it on the client's extended-command path.
		byte[] buffer = new byte[12];
		JCType.int2byte(0x03001000,buffer,0);
		JCType.int2byte(0x80,buffer,4);
		JCType.int2byte(press,buffer,8);
		mClient.sendExtCommand(buffer,buffer.length);

	}
	
	private void powerButton(int press){
		byte[] buffer = new byte[12];
		JCType.int2byte(0x03001000,buffer,0);
		// Differs from resetButton only in the second word of the command.
		JCType.int2byte(218,buffer,4);
		JCType.int2byte(press,buffer,8);
		mClient.sendExtCommand(buffer,buffer.length);
	
	}

	void messageProcess(Message msg) {
		String rmsg;
		Bundle bundle = msg.getData();
		byte[] msgby;
		switch (msg.what) {
			// Only what == 1 is handled. The bytes under "msg" become a String in the platform
			// default charset and are shown as a long toast; other codes are ignored.
			case 1:
				msgby = bundle.getByteArray("msg");
				rmsg = new String(msgby);
				Toast.makeText(this, rmsg, Toast.LENGTH_LONG).show();
				break;
		}
	}
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener(){

		@Override
		public void OnStreamRecved(SSUDPClient client) {
			// Callbacks for other clients of the group are skipped, as are all callbacks once
			// isExit is true.
			if(client==mClient&&!RealView3DJetway.this.isExit){
				switch(client.stream.type){
					case SSUDPConst.TAGID_TRANSMIT:
						// text reply from the device, shown as a toast on the UI thread
						if(client.stream.length>0&&client.stream.buffer!=null&&client.stream.length<=client.stream.buffer.length-4){
							// The guard needs a positive length that fits after a 4-byte offset;
							// with a 64-byte buffer, lengths 1 to 60 pass. The payload is copied
							// from offset 4 into its own array and carried in a Bundle under
							// "msg", the key messageProcess reads.
							byte[] data = new byte[client.stream.length];
							System.arraycopy(client.stream.buffer, 4, data, 0, client.stream.length);
							Bundle bundle = new Bundle();
							bundle.putByteArray("msg", data);
							Message msg = Message.obtain();
							msg.setData(bundle);
							msg.what = 1;
							handler.sendMessage(msg);
						}
						break;
				}
			}

		}


	};
	private boolean isMoveing = false;
	private float prev_x = 0;
	private float prev_y = 0;
	private float prev_rx = 0;
	private float prev_ry = 0;
	/**
	 * Time in ms of the last DOWN, shared by the 300 ms double-tap check and the swipe-speed
	 * calculation.
	 */
	private long touchDate = 0;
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
			// Updated after the double-tap test, and the prev_* positions reset, so later
			// distances count from this touch.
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
			// Horizontal travel under 100 px makes the release a tap that shows or hides the
			// toolbar, whatever moves happened before it.
			if(Math.abs(dtx) <100) isMoveing=false;
			if(isMoveing){
				isMoveing = false;
				// Speed is |dtx| divided by the ms since DOWN: 250 px in 200 ms gives 1.25, not
				// above 1.5, so rotation is set to 0.0; faster leftward swipes set 0.01 and
				// rightward ones -0.01.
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
			// Each step since the last MOVE is halved before panning, so a 12 px step pans by 6.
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
			// The selected flag holds the microphone state; icon and view are switched together on
			// each press.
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
			// In this screen the photo button gives only a single 50 ms vibration, with no delay
			// and no repeat (index -1).
			Vibrator vib =  (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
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
				// MONTH is 0-based, hence +1; fields other than the year are unpadded, so 9:05:03
				// becomes "9:5:3".
				Calendar c = Calendar.getInstance();
				String name = String.format("录像%04d-%d-%d %d:%d:%d.avi",c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
				// On a failed start the button goes back to its idle icon and unselected state, so
				// pressing again retries.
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
		 // Width and height are read again after rotation; the view and its container are both set
		 // to them, then viewAdjust passes the size to the renderer.
		 getWindowManager().getDefaultDisplay().getMetrics(dm);
		 ViewGroup.LayoutParams viewParams = mView.getLayoutParams();
		 viewParams.width = dm.widthPixels;
		 viewParams.height = dm.heightPixels;
		 mView.setLayoutParams(viewParams);
		 ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
		 param.width = dm.widthPixels;
		 param.height = dm.heightPixels;
		 layoutVideoView.setLayoutParams(param);
		 mView.viewAdjust(dm.widthPixels,dm.heightPixels);
	 }
	 
	
	@Override  
    protected void onDestroy() {
		super.onDestroy();

		// Unregistering stops the group from calling into this finished activity and posting to
		// its handler.
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);

        // Pairs with the wake lock acquire in CloseSleep during onCreate.
        this.releaseSleep();

    }  
}
