/*
 * Runs a full-screen live-video screen for one client from the shared group, chosen by the
 * "device_position" intent index, and lets the user drive that client's door and 433 transmitters.
 * A background thread sends status request 0x82 every 1.5 s through SmartDoorCtrl. The UI
 * handler's messageProcess takes the replies: door status bytes for the labels, the video frame
 * size for resizing, and a signal to add a newly named transmitter. Transmitters appear as radio
 * buttons whose positions in radioButtonList match mClient.tx433.items. current_select_ctrl picks
 * which item's id the door-panel commands use. A full wake lock is held from onCreate until
 * onDestroy.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.app.AlertDialog;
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

public class RealViewOmkerTX433 extends Activity implements RadioGroup.OnCheckedChangeListener ,View.OnClickListener{
	FFmpeg decoder;
	private LinearLayout videoLayout ;
	RelativeLayout layoutVideoView;
	private boolean isExit=false;
	private Handler handler;
	SSUDPClient mClient;
	SYWRealVideoViewSSUDP2DGL mView;
    private TextView labelACPowerSts;
    private TextView labelDoorSts;
    private TextView labelBTPowerSts;  
    /**
     * The four status bytes are copied from a status reply in messageProcess and shown by
     * updateDoorLabel.
     */
    private byte ac_power_sts;
    private byte bt_power_sts;
    private byte door_op_sts;
    private byte door_pos_sts;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Index into both radioButtonList and mClient.tx433.items, and saved across pauses under
     * "tx433-selected".
     */
    private int current_select_ctrl;
    /**
     * Kept in the same order as mClient.tx433.items, so a button's index is also its item's index.
     */
    private ArrayList<RadioButton> radioButtonList =  new  ArrayList<RadioButton>();
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because requestWindowFeature is rejected once content
		// has been set.
		hideStatusBar();
		
		DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        
        // Falls back to the first client in SSUDPClientGroup when the intent has no index.
        int clientIndex = this.getIntent().getIntExtra("device_position", 0);		       
		setContentView(R.layout.real_view_omker_tx433);
		videoLayout=(LinearLayout) this.findViewById(R.id.videoview_tool_layout);
		layoutVideoView=(RelativeLayout)this.findViewById(R.id.videoviewsmartdoor);
		mClient = SSUDPClientGroup.getInstance().clientArrayList.get(clientIndex);
		handler=new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};

        mView = new SYWRealVideoViewSSUDP2DGL(RealViewOmkerTX433.this,handler,mClient,dm.widthPixels,dm.heightPixels,true,true);
        layoutVideoView.addView(mView, 0);
        android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		mView.setLayoutParams(lp);
		// Sizes the video area for a 1280x960 frame until a real frame size arrives as message 1.
		adjVideoViewFrame(1280, 960);
        CloseSleep();
	   findViewById(R.id.imageButtonMic).setOnClickListener(this);
	   findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
	   
	   findViewById(R.id.imageButtonAdd).setOnClickListener(this);
	   findViewById(R.id.imageButtonDel).setOnClickListener(this);
	   
	   findViewById(R.id.doorpanel_up).setOnClickListener(this);
	   findViewById(R.id.doorpanel_dn).setOnClickListener(this);
	   findViewById(R.id.doorpanel_stop).setOnClickListener(this);
	   
       findViewById(R.id.imageButtonExit).setOnClickListener(this);    
	     
       ((ImageButton)findViewById(R.id.imageButtonPhoto)).setOnClickListener(this);
       ((ImageButton)findViewById(R.id.imageButtonRecord)).setOnClickListener(this);
       
       labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
       labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
       labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);
       
       initButton();
       
       // Sends one status request at once, so the labels fill without waiting for the first poll.
       SmartDoorCtrl((byte) 0x82);
       
       new Thread(){
		   public void run(){
		     // The loop ends when onDestroy sets isExit, noticed only after the current 1.5 s
		     // sleep, or when sendPacket returns -1.
		     while(!isExit){
			   try {
				   Thread.sleep(1500);
			   } catch (InterruptedException e) {
					e.printStackTrace();
			   }
			   
			   if(-1==SmartDoorCtrl((byte) 0x82)) {break;}
		    }
		 }
		}.start();
       
       mView.setOnTouchListener(new View.OnTouchListener() {
           public boolean onTouch(View v, MotionEvent event) {
           return touchEvent(event); 
          }
       });
    }
    
   private void releaseSleep()
   {
	 // Releases the lock taken in CloseSleep, so each created activity should release exactly
	 // once.
	 wakeLock.release();
   }
    
   private void CloseSleep(){
	   powerManager=(PowerManager)getSystemService(POWER_SERVICE);
	   // FULL_WAKE_LOCK keeps the screen and backlight on while video plays.
	   wakeLock=powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
	   wakeLock.acquire();
   }
	
   private void hideStatusBar()
   {
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  int flag =  WindowManager.LayoutParams.FLAG_FULLSCREEN;
	  Window curWindow = getWindow();
	  curWindow.setFlags(flag, flag);
   }
   
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
	  super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        // Rescales the video view to the new screen size after a rotation, since the activity
        // handles the change itself rather than being recreated.
        mView.viewAdjust(dm.widthPixels, dm.heightPixels);
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
	  return true;
   }
   
   @Override
   protected void onDestroy()
   {
	  // Stops the status poll thread.
	  isExit = true;
	  super.onDestroy();
	  releaseSleep();
   }

   private void addButton(SegmentedGroup group, String name)
   {	   
	   RadioButton radioButton =	(RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item,null);
	   radioButtonList.add(radioButton);
	   radioButton.setText(name);
	   group.addView(radioButton);
	   // Restyles the segments so the new last button gets the end-segment look.
	   group.updateBackground();
   }
   
   @SuppressWarnings("deprecation") private void removeButton(int select)
   {	  
	   SegmentedGroup group = (SegmentedGroup)findViewById(R.id.segmented5);
	   // Ignores the request when there is nothing to remove or the index is past the list end.
	   if(group.getChildCount()<1 || radioButtonList.size()<1 || select>=radioButtonList.size()) return;
	   group.removeView((RadioButton)radioButtonList.get(select));
	   radioButtonList.remove(select);
	   
	   // The id is read before delItem, so this runs before the item at the same index is removed.
	   mClient.send433del(mClient.tx433.items.get(select).id);            	 
	   mClient.tx433.delItem(select);
	   
	   // After removing the only button there is nothing left to restyle.
	   if(group.getChildCount()<1) return;
	   
	   group.updateBackground();
	   
	   RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
			   RadioGroup.LayoutParams.WRAP_CONTENT);	   
		layoutParams.setMargins(0, 0, 0, 0);
		// Resets the new last child's layout to zero margins.
		group.getChildAt(group.getChildCount()-1).setLayoutParams(layoutParams);
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
      
      SharedPreferences sharedata = this.getSharedPreferences(
              "tx433-selected", 0);
      SharedPreferences.Editor ed = sharedata.edit();    
      // Saved so initButton can restore the same selection next time.
      ed.putInt("selected",current_select_ctrl);
      ed.commit();
   }

   private void initButton()
   {       
	   current_select_ctrl = 0;
      if(mClient.tx433 != null)
      {
         SharedPreferences sharedata = this.getSharedPreferences(
                 "tx433-selected", 0);
         current_select_ctrl = sharedata.getInt("selected", 0);
    	 // A saved index from a longer list is reset to 0, e.g. saved 5 with only 3 items gives 0.
    	 if(current_select_ctrl>=mClient.tx433.cnt) current_select_ctrl = 0;
    	 
    	 SegmentedGroup segmented5 = (SegmentedGroup) findViewById(R.id.segmented5);;
	     for (int i = 0; i < mClient.tx433.cnt; i++) {	     	
	   	     addButton(segmented5,mClient.tx433.items.get(i).name);
	   	     // Set before setChecked below, so checking the restored button also runs
	   	     // onCheckedChanged.
	   	     segmented5.setOnCheckedChangeListener(this);
	     	 if(i==current_select_ctrl) radioButtonList.get(current_select_ctrl).setChecked(true);
	     }
      }
   }
    
   @Override
   public void onCheckedChanged(RadioGroup group,  int checkedId)
   {
	  int childCount = group.getChildCount();
	  // Scans all buttons and keeps the index of the checked one; in a radio group at most one is
	  // checked.
	  for (int i = 0; i < radioButtonList.size(); i++)
      {
         RadioButton btn = radioButtonList.get(i);
         if(btn.isChecked()) {
        	 current_select_ctrl = i;	    	 
    	 }
      }
   }    
    
   private int prev_x,prev_y;
   private boolean isMoveing=false;
    
   /**
    * A tap stops the motor; a drag moves it along its main axis by the drag distance in pixels.
    */
   public boolean touchEvent(MotionEvent event)
   {	   
	  int action = event.getAction();
	  switch(action){
		  case MotionEvent.ACTION_DOWN:
		    isMoveing=false;
	        prev_x = (int) event.getX();
	        prev_y = (int) event.getY();
	        // Zero motion on touch-down stops any movement still in progress.
	        mClient.motorMotion(0,(byte) 0);
		    break;			  
		  case MotionEvent.ACTION_MOVE:
		    isMoveing=true;
		    break;			  
		  case MotionEvent.ACTION_CANCEL:	
		  case MotionEvent.ACTION_UP:			    		    
		    int dtx = (int) event.getX() - prev_x;
		    int dty = (int) event.getY() - prev_y;
		    		    
		    // Drags under 5 px on both axes count as taps, e.g. dx=3, dy=4 sends no motion.
		    if(Math.abs(dtx)<5 && Math.abs(dty)<5) isMoveing=false;

		    if (isMoveing) {
                isMoveing=false;
		        // The larger component picks the axis: dx=40, dy=-10 gives motorMotion(40, 0);
		        // dx=2, dy=-60 gives motorMotion(-60, 1).
		        if(Math.abs(dtx)>Math.abs(dty)) {
		        	mClient.motorMotion(dtx,(byte) 0);			        	
		        } else				            
		        {
		           mClient.motorMotion(dty,(byte) 1);
		        }
		    }
			    
		    break;
		  default:
		    break;
	  }	 
	  return true;
   }
   
   String tx433Name;
   public void addTX433Context()
   {
	   tx433Name = null;
	   final EditText et = new EditText(this);
   	   et.setMaxLines(1);
   	   et.setSingleLine();//为true那么回车键变为ENTER,为false为正常的换行键
       new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
       .setIcon(android.R.drawable.ic_input_add).setView(et)
       .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {        	
             String s = et.getText().toString();//获取输入框的内容
             if(s.equals("")) {
        		Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null)+s, Toast.LENGTH_LONG).show();
 		     } else {
		         tx433Name = et.getText().toString();
		         // Names longer than 32 characters are cut to their first 30.
		         if(tx433Name!=null && tx433Name.length()>32) tx433Name = tx433Name.substring(0, 30);
		         // The item is added on the handler through message 2, in messageProcess, not
		         // inside the dialog callback.
		         if(tx433Name!=null) handler.sendEmptyMessage(2);
		     }
          }
       })
       .setNegativeButton(getString(R.string.str_cancle), null).show();
	   
   }
    
   public void onClick(final View v)
   {
	  switch (v.getId()) {
      case R.id.imageButtonExit:
         finish();
         Log.e("v","finish");
         break;
      case R.id.imageButtonMic:
         if (v.isSelected()) { 	
            ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic));            
            v.setSelected(false);		         	
        	mView.enableMicrophone(false);
        } else {
           ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_mic_enable));           
           v.setSelected(true);
      	   mView.enableMicrophone(true);
         }
         break;
      case R.id.imageButtonPlayback:
         if (v.isSelected()) {        
            ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback));
            v.setSelected(false);
            mView.enableVoice(false);
         } else {
            ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_playback_enable));
            v.setSelected(true);
            mView.enableVoice(true);
         }
         break;
      case R.id.imageButtonPhoto:
         {        	 
        	 Calendar c = Calendar.getInstance();
        	 // Year is padded to four digits and other fields are not; MONTH gets +1 because
        	 // Calendar months start at 0.
        	 String name = String.format("photo%04d-%d-%d %d:%d:%d.jpg",
        			 c.get(c.YEAR),c.get(c.MONTH)+1,c.get(c.DAY_OF_MONTH),
        			 c.get(c.HOUR_OF_DAY),c.get(c.MINUTE),c.get(c.SECOND));    

             mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + name);
        	 
             Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
             final long[] pat = { 0, 50 };
             // Pattern {0, 50} means no delay and a 50 ms buzz; -1 means no repeat.
             vib.vibrate(pat, -1);
         }
         break;
      case R.id.imageButtonRecord:
         if (v.isSelected()) {
            ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
            v.setSelected(false);
            mView.fileRecorderClose();
         } else {
            ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record_enable));
            v.setSelected(true);
            
       	    Calendar c = Calendar.getInstance();
       	    String name = String.format("rec%04d-%d-%d %d:%d:%d.avi",
       			 c.get(c.YEAR),c.get(c.MONTH)+1,c.get(c.DAY_OF_MONTH),
       			 c.get(c.HOUR_OF_DAY),c.get(c.MINUTE),c.get(c.SECOND));
       	        
	        // If the recorder cannot open the file, the button returns to its off state.
	        if(!mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + name)) {
               ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
               v.setSelected(false);
            }
         }
         break;
      case R.id.imageButtonAdd:
    	  // At most 8 transmitters can be added.
    	  if(mClient.tx433!=null && mClient.tx433.cnt<8) addTX433Context();
          break;
      case R.id.imageButtonDel:        
    	  if(mClient.tx433 != null && radioButtonList.size()>=1) 
          {
              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              builder.setTitle(getString(R.string.str_set_remove_device_sure))
              .setMessage(mClient.tx433.items.get(current_select_ctrl).name).setCancelable(false)
              .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
  			    public void onClick(DialogInterface dialog, int id) {
  			       dialog.dismiss();
  			       // Removes the currently selected item, then selects the first remaining one.
  			       removeButton(current_select_ctrl);
  			       current_select_ctrl = 0;
  			       if(radioButtonList.size()>0) radioButtonList.get(0).setChecked(true);
  			     }
             }).setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                   dialog.dismiss();
                }
             }).create().show();
          }
          break;
      case R.id.doorpanel_stop:   
         	((ImageButton) v).setBackgroundResource(R.drawable.btn_stop_press);
         	// Shows the pressed image for 300 ms, then restores the normal one.
         	handler.postDelayed(new Runnable() {
         	public void run() {
            	((ImageButton)v) .setBackgroundResource(R.drawable.btn_stop);  
         	}},300);
    		if(mClient.tx433 != null && mClient.tx433.items.size()>0) {
               // Stop sends code 2 for the selected item; up sends 4, down sends 1 and lock sends
               // 8.
               mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 2);
            }		  		      
 	        break;
 	  case R.id.doorpanel_up:            	
	        ((ImageButton) v).setBackgroundResource(R.drawable.btn_open_press);
	        handler.postDelayed(new Runnable() {
	        public void run() {
	           ((ImageButton)v) .setBackgroundResource(R.drawable.btn_open);
	        }},300);
		    if(mClient.tx433 != null && mClient.tx433.items.size()>0) {
	           mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 4);
		    } 	        	        	                    
		     break;
 	  case R.id.doorpanel_dn:           
 		   ((ImageButton) v).setBackgroundResource(R.drawable.btn_close_press);
		   handler.postDelayed(new Runnable() {
		   public void run() {
			   ((ImageButton)v) .setBackgroundResource(R.drawable.btn_close);
		   }},300);   
		   if(mClient.tx433 != null && mClient.tx433.items.size()>0) {
	          mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 1);
		   }
 		   
 		break;
	  case R.id.doorpanel_lock:            	
		  if(mClient.tx433 != null && mClient.tx433.items.size()>0) {
			 mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 8);
	      }         		    		 		             
  		
  		break;
 	   default:
          break;
      }
   }
   
   void addTX433Obj(String name) {	   	      
       // The new item gets a random id in the range 0 to 0xfffffe.
       Random r = new Random();
       mClient.tx433.addItem(r.nextInt(0xffffff), name);
       // addItem appends, so the last item in the list is the one just created.
       mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size()-1).id,tx433Name);            	 	   
   }
   
   void messageProcess(Message msg)
   {	  
      Bundle b = msg.getData();
	  switch (msg.what) {
	  // Status reply: bytes 4 to 7 hold AC power, battery, door operation and door position, so
	  // the array must be at least 8 bytes long.
	  case 0:
		  byte[] buffer = b.getByteArray("DOOR_READ");
	      ac_power_sts = buffer[4];
       	  bt_power_sts = buffer[5];
       	  door_op_sts = buffer[6];
       	  door_pos_sts = buffer[7];
       	  updateDoorLabel();
          break;
	  case 1:
	      // arg1 and arg2 carry the decoded frame's width and height.
	      adjVideoViewFrame(msg.arg1,msg.arg2);
          break;
	  case 2:
	      if(tx433Name!=null) {
		      SegmentedGroup segmented5 = (SegmentedGroup) findViewById(R.id.segmented5);
		      addButton(segmented5,tx433Name);
		      segmented5.setOnCheckedChangeListener(this);		      
		      addTX433Obj(tx433Name);
		      
		      // When the new button is the only one, it is selected so door commands have a
		      // target.
		      if(segmented5.getChildCount()<2) {
			      radioButtonList.get(0).setChecked(true);
			      current_select_ctrl = 0;
		      }
	      }
	      break;
      default:
          break;
      }	   
   }
   
   private void adjVideoViewFrame(int w,int h)
   {	   
       // A zero or negative width is ignored, which also keeps the division below from running
       // with w=0.
       if(w<1) return;
	  
	   DisplayMetrics dm = new DisplayMetrics();   
       getWindowManager().getDefaultDisplay().getMetrics(dm);       
       
	   // Fits the frame to the screen width and keeps its aspect ratio: a 1080 px wide screen and
	   // a 1280x960 frame give a scale of 0.84375 and a height of 810.
	   float scale = (float)dm.widthPixels/w;
      
	   ViewGroup.LayoutParams param =  layoutVideoView.getLayoutParams();
	   param.width = dm.widthPixels;
	   param.height =(int) (h*scale);

	   layoutVideoView.setLayoutParams(param);   
   }
   
   
	void updateDoorLabel() {
		DoorLabels.show(this, labelACPowerSts, labelDoorSts, labelBTPowerSts, ac_power_sts, bt_power_sts, door_op_sts, door_pos_sts);
	}
   
   int  SmartDoorCtrl(byte cmd) {
	   // The poll thread and the UI thread both call this, so sends are serialized on the
	   // activity.
	   synchronized(this) {
	   byte[] sendbuf = new byte[16];	   
       int lens = SmartDoorCtrl.RemoteMakeCommand(cmd, sendbuf);
       // Returns the result of sendPacket; the poll loop stops when it is -1.
       return mClient.sendPacket(SSUDPConst.TAGID_TRANSMIT, sendbuf, lens);
	   }
   }
}
