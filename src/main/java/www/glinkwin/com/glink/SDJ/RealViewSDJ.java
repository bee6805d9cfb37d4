/*
 * Full-screen activity showing live video from one SSUDPClient and sending device commands through
 * SDJCtrl. onCreate picks the client by the device_position extra and embeds the video view with a
 * Handler that routes its messages to messageProcess. It sizes the frame for 1280x960 until a real
 * size arrives, and takes a full wake lock that onStop and onRestart release and retake. In
 * onTouch the direction pad is hit-tested in thirds; up, left and right start a runnable that
 * repeats the command every 100 ms while the client is connected, until ACTION_UP removes it.
 * Other buttons take photos, toggle recording, microphone or sound, or send one command.
 */
package www.glinkwin.com.glink.SDJ;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewSSUDP2DGL;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

public class RealViewSDJ extends Activity implements View.OnTouchListener{
	
    SSUDPClient mClient;
    SYWRealVideoViewSSUDP2DGL mView;
    FFmpeg decoder;
    private LinearLayout videoLayout;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private boolean isExit=false;
    private int sourceid=0;
    /**
     * Status codes that updateDoorLabel turns into label text; -1 blanks a label.
     */
    private TextView labelACPowerSts,labelBTPowerSts,labelDoorSts;
    private byte ac_power_sts,bt_power_sts;
    private byte door_op_sts,door_pos_sts;
    private SDJCtrl sdjCtrl;
    public byte clearRun=0;
    
    RelativeLayout layoutVideoView;
     /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Defaults to 0 without the extra; it indexes the static client list directly, so an
        // out-of-range value throws.
        int clientIndex=getIntent().getIntExtra("device_position",0);
        
        setContentView(R.layout.real_view_smart_door);
        videoLayout=(LinearLayout)findViewById(R.id.videoview_tool_layout);
        layoutVideoView=(RelativeLayout)findViewById(R.id.videoviewsmartdoor);
        
        // The returned instance is not kept; the client is read from the static clientArrayList.
        SSUDPClientGroup.getInstance();
  		mClient=SSUDPClientGroup.clientArrayList.get(clientIndex);
        // Created on the UI thread, so messages the video view posts are handled there by
        // messageProcess.
        Handler mHandler=new Handler(){
        	public void handleMessage( Message msg){
        		messageProcess(msg);
        		super.handleMessage(msg);
        	}
        };
        mView=new SYWRealVideoViewSSUDP2DGL(this,mHandler,mClient,dm.widthPixels, dm.heightPixels, true, true);
        // Index 0 puts the video first among the layout's children, so the layout's other children
        // draw above it.
        layoutVideoView.addView(mView,0);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(lp);
		// Initial frame guess: on a 1080-pixel-wide screen, 1280x960 gives ratio 0.84375 and
		// height 810; message 1 later supplies another size.
		adjVideoViewFrame(1280,960);
     
		// Holds a full wake lock while the activity shows so the screen stays on; released in
		// onStop.
		CloseSleep();
        findViewById(R.id.imageButtonBack).setOnTouchListener(this);
        findViewById(R.id.imageButtonCharge).setOnTouchListener(this);
        findViewById(R.id.imageButtonTask).setOnTouchListener(this);
        findViewById(R.id.imageButtonClear).setOnTouchListener(this);
        findViewById(R.id.imageButtonPlayback).setOnTouchListener(this);
        findViewById(R.id.imageButtonMic).setOnTouchListener(this);
        findViewById(R.id.doorpanel_up).setOnTouchListener(this);
        findViewById(R.id.doorpanel_stop).setOnTouchListener(this);
        findViewById(R.id.doorpanel_up).setOnTouchListener(this);
        findViewById(R.id.doorpanel_left).setOnTouchListener(this);
        findViewById(R.id.doorpanel_right).setOnTouchListener(this);        
        ((ImageButton)findViewById(R.id.imageButtonPhoto)).setOnTouchListener(this);
        ((ImageButton)findViewById(R.id.imageButtonRecord)).setOnTouchListener(this);        
		labelACPowerSts=(TextView)findViewById(R.id.textViewACPower);
		labelDoorSts=(TextView)findViewById(R.id.textViewDoorSts);
		labelBTPowerSts=(TextView)findViewById(R.id.textViewBattSts);
        isExit=false;
        // Copies sts_startstop from the client's device object into the public clearRun.
        clearRun=mClient.sdjDevice.sts_startstop;
    }
    /**
     * Checks isHeld first, because releasing an unheld wake lock throws; this lets onDestroy call
     * it after onStop has already released.
     */
    private	void	releaseSleep(){
       	if (this.wakeLock.isHeld())
       		this.wakeLock.release();
    }
    /**
     * Creates a new lock on every call and acquires it; onRestart reacquires this same object
     * rather than calling here again.
     */
    @SuppressWarnings("deprecation")
	private	void	CloseSleep(){
      	powerManager=(PowerManager)this.getSystemService(Context.POWER_SERVICE);
       	wakeLock=powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
       	wakeLock.acquire();
    }
    /**
     * Must run before setContentView, which onCreate ensures by calling it first; the fullscreen
     * flag hides the status bar.
     */
    private void hideStatusBar(){
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	int flag=WindowManager.LayoutParams.FLAG_FULLSCREEN;
    	Window curWindow=getWindow();
    	curWindow.setFlags(flag,flag);
 
    }
    
    /**
     * Only reached for configuration changes the manifest declares as handled; the video view gets
     * the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
    }
    /**
     * Returns true without adding items, so the menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    protected void onStop() {
        // The screen stays on only while the live view shows; onRestart takes the lock again.
        releaseSleep();
        super.onStop();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        wakeLock.acquire();
    }
    @Override
    protected void onDestroy() {
        isExit=true;
    	super.onDestroy();
    	this.releaseSleep();
    }   
    private	int	actionId;
    
    /**
     * Touch coordinates are relative to v; every press returns true, so the buttons' own touch
     * handling never runs, which is why the pressed state is set by hand.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){
      	super.onTouchEvent(event);
      	int action=event.getAction();
      	int x=(int)event.getX();
      	int y=(int)event.getY();
    	if(action==MotionEvent.ACTION_DOWN){
    		actionId=v.getId();
    		switch(actionId){
    		// The four pad IDs share one hit test on the touched view split into thirds: with
    		// w=h=300, (50,150) is left, (150,250) is stop, and the centre (150,150) matches
    		// nothing and leaves actionId 0.
    		case R.id.doorpanel_up:case R.id.doorpanel_stop:case R.id.doorpanel_left:case R.id.doorpanel_right:
    			int w=findViewById(actionId).getMeasuredWidth();
    			int h=findViewById(actionId).getMeasuredHeight();
    			actionId=0;
    			if ( x<w/3 && y>h/3 && y<h*2/3 ){
    	    		actionId=R.id.doorpanel_left;
    				
    			}else if ( x>w*2/3 && y>h/3 && y <h*2/3 ) {
    				actionId=R.id.doorpanel_right;
    				
    			}else if ( y<h/3 && x>w/3 && x <w*2/3 ) {
    				actionId=R.id.doorpanel_up;
    				
    			}else if ( y>h*2/3 && x>w/3 && x <w*2/3 ) {
    				actionId=R.id.doorpanel_stop;
    				// Stop sends its clear command once, at press time, rather than through the
    				// repeating runnable.
    				SDJCtrl.SDJClearStart(mClient, (byte)2, false);
    			}
    			if(actionId!=0){
    				// The first command comes after 50 ms; for stop the runnable has no case, so
    				// it only keeps rescheduling itself until release.
    				timerHandle.postDelayed(runnable, 50);
    				  findViewById(actionId).setPressed(true);
     			}

    			break;
    		case R.id.imageButtonBack:
    			this.finish();
    			break;
       		// Charge and clear send one command and show the selected image; sourceid keeps the
       		// normal image for ACTION_UP to restore.
       		case R.id.imageButtonCharge:
       			SDJCtrl.SDJCharge(mClient);
       			((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.sdj_charge_sel));
           		sourceid=R.drawable.sdj_charge;
    			
    			break;    			
    			
       		case R.id.imageButtonClear:
       			SDJCtrl.SDJClearStart(mClient, (byte)1, true);
       			((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.sdj_clear_sel));
           		sourceid=R.drawable.sdj_clear;
    			break;    			
    		// The selected state tracks the toggle: each press flips the icon and the microphone.
    		case R.id.imageButtonMic:
    			if(v.isSelected()){
    				((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic));
    				v.setSelected(false);
    				mView.enableMicrophone(false);
    			}else{
    				((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic_enable  ));
    				v.setSelected(true);
    				mView.enableMicrophone(true);
    			}
    			break;
    		case R.id.imageButtonPlayback:
    			if(v.isSelected()){
    				((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback));	
    				v.setSelected(false);
    				mView.enableVoice(false);
    			}else{
    				((ImageButton)v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback_enable));
    				v.setSelected(true);
    				mView.enableVoice(true);
    			}
    			break;
    		case R.id.imageButtonPhoto:
	        	String filename;
	        	Calendar c=Calendar.getInstance();
	        	// Calendar months are 0-based, hence +1; only the year is zero-padded, and the
	        	// name contains spaces and colons.
	        	filename=String.format("photo%04d-%d-%d %d:%d:%d.jpg", 
	        			c.get(Calendar.YEAR),
	        			c.get(Calendar.MONTH)+1,
	        			c.get(Calendar.DAY_OF_MONTH),
	        			c.get(Calendar.HOUR_OF_DAY),
	        			c.get(Calendar.MINUTE),
	        			c.get(Calendar.SECOND)
	        			);
		        	mView.SaveImage( FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid)+"/"+filename);
	        			Vibrator vib = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
	        			// The pattern starts at once and vibrates for 50 ms; -1 means no repeat.
	        			long []	pat={0,50};
	        			vib.vibrate(pat, -1);
	    			break;
	    		case R.id.imageButtonRecord:
			        if (v.isSelected() ){
			        	((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
			        	v.setSelected(false);
			        	mView.fileRecorderClose();
			        }else{
			        	((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record_enable));
			        	v.setSelected(true);
			        	Calendar calendar=Calendar.getInstance();
			        				        	
			        	filename=String.format("rec%04d-%d-%d %d:%d:%d.avi", 
			        			calendar.get(Calendar.YEAR),
			        			calendar.get(Calendar.MONTH)+1,
			        			calendar.get(Calendar.DAY_OF_MONTH),
			        			calendar.get(Calendar.HOUR_OF_DAY),
			        			calendar.get(Calendar.MINUTE),
			        			calendar.get(Calendar.SECOND)
			        			);
				        // If the recorder fails to open, the button reverts to unselected with the
				        // normal icon.
				        if (!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid)+"/"+filename)) {
				        		((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.videoview_record));
				        		v.setSelected(false);
				        	}//if
			        }//if
	    			break;
    		}
    	}
    	if(action==MotionEvent.ACTION_UP){
    		if(actionId!=0){
    			 findViewById(actionId).setPressed(false);
    		}
    		// Each run re-posts itself, so removing the callback here ends the repeat chain.
    		timerHandle.removeCallbacks(runnable);
    		if(sourceid!=0){
    			 (  (ImageButton)v).setImageDrawable(getResources().getDrawable(sourceid));
    			 sourceid=0;
    		}
    	}

    	return true;
    }

    final Handler timerHandle=new Handler();
    Runnable runnable=new Runnable() {
    	public void run(){
    		// When the client is disconnected the runnable neither sends nor re-posts, so
    		// repetition stops even while the pad is held.
    		if(mClient.isConnected==true){
	    		switch(actionId){
	    		case R.id.doorpanel_up:
	    			SDJCtrl.SDJClearUp(mClient);
	    			break;
	    		case R.id.doorpanel_left:
	    			SDJCtrl.SDJClearLeft(mClient);
	    			break;
	    		case R.id.doorpanel_right:
	    			SDJCtrl.SDJClearRight(mClient);
	    			break;
	    			default:
	    				break;
	    			}
	    		timerHandle.postDelayed(this, 100);
    		}
       }
    };
    
    void messageProcess( Message msg){
    	Bundle b=msg.getData();
    	switch(msg.what){
    	case 0:
    		b.getByteArray("DOOR_READ");
    		break;
    	// Message 1 carries the video frame width and height in arg1 and arg2.
    	case 1:
    		adjVideoViewFrame(msg.arg1,msg.arg2);
    		break;
    	}//switch
    }//fun
    /**
     * Fits the frame to the screen width keeping the aspect: 640x480 on a 1080-wide screen gives
     * ratio 1.6875 and height 810; widths below 1 are ignored.
     */
    private void adjVideoViewFrame(int w,int h){
    	if(w<1) return;
		float ratio=1;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ratio=(float)dm.widthPixels/w;
        ViewGroup.LayoutParams param =layoutVideoView.getLayoutParams();
        param.width=dm.widthPixels;
        param.height=(int)((float)h*ratio);
        layoutVideoView.setLayoutParams(param);
    }
    
   /**
    * Codes without a case leave a label's current text; one door code defers to door_pos_sts to
    * choose the text.
    */
   void updateDoorLabel(){
       switch(this.ac_power_sts){
       case -1:labelACPowerSts.setText(" ");break;
       case (byte) 0x11:labelACPowerSts.setText(this.getString(R.string.str_ble_acpower_ok)); break;
       case (byte) 0x4d:labelACPowerSts.setText(this.getString(R.string.str_ble_acpower_ko));break;
       }
       switch(this.bt_power_sts){
       case -1:labelBTPowerSts.setText(" ");break;
       case (byte) 0x11:labelBTPowerSts.setText(this.getString(R.string.str_ble_battery_ok));break;
       case (byte) 0x7d:labelBTPowerSts.setText(this.getString(R.string.str_ble_battery_ko));break;
       }
       switch(this.door_op_sts ){
       case -1:labelDoorSts.setText(" ");break;
       case (byte) 0x22:labelDoorSts.setText(this.getString(R.string.str_ble_door_opening)); break;
       case (byte) 0x35:labelDoorSts.setText(this.getString(R.string.str_ble_door_closeing));break;
       case (byte) 0x4b:labelDoorSts.setText(this.getString(R.string.str_ble_door_locked));break;
       case (byte) 0x66:
           switch (this.door_pos_sts){
           case (byte) 0x0:labelDoorSts.setText(this.getString(R.string.str_ble_door_closed)); break;
           case (byte) 0x1:labelDoorSts.setText(this.getString(R.string.str_ble_door_sts_opened )); break;
           // The byte cast makes 0xFE match the signed byte value -2; 0x64 fits in a byte without
           // one.
           case (byte) 0xFE:labelDoorSts.setText(this.getString(R.string.str_ble_door_sts_errr_limt)); break;
           case 0x64:labelDoorSts.setText(this.getString(R.string.str_ble_door_opened)); break;
           default:labelDoorSts.setText(this.getString(R.string.str_ble_door_sts_idle));break;
           }//Sw               
            break;
            case (byte) 0xCC:labelDoorSts.setText(this.getString(R.string.str_ble_door_safe));break;
       }//Sw               
  }

}//class
