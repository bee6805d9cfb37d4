/*
 * Shows live video from one networked client, picked by index from a shared client group, and
 * drives a list of tx433 items and door commands through that client. A background thread requests
 * door status with command 0x82 every 1.5 seconds. Results come back as messages to the activity's
 * Handler, which the video view also holds: status bytes, frame size, and the signal to add a new
 * item. Radio buttons in a segmented group are kept in the same index order as
 * mClient.tx433.items, and current_select_ctrl indexes both and is saved to shared preferences on
 * pause. Drags on the video become motor motion commands.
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

public class RealViewYingLongTX433 extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Set only in onDestroy; the polling thread started in onCreate checks it after each sleep and
     * stops once it is true.
     */
    private boolean isExit = false;

    /**
     * Name entered in the add dialog, or null when none is pending; messageProcess case 2 and
     * addTX433Obj read it after the dialog posts message 2.
     */
    String tx433Name;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private LinearLayout videoLayout;
    RelativeLayout layoutVideoView;
    SSUDPClient mClient;

    private Handler handler;
    /**
     * Door status bytes, copied from offsets 4 to 7 of the DOOR_READ buffer in messageProcess and
     * shown by updateDoorLabel.
     */
    private byte ac_power_sts;
    private byte bt_power_sts;
    private byte door_op_sts;
    private byte door_pos_sts;
    private TextView labelACPowerSts;
    private TextView labelBTPowerSts;
    private TextView labelDoorSts;
    SYWRealVideoViewSSUDP2DGL mView;
    FFmpeg decoder;
    /**
     * Index of the chosen item, valid for both radioButtonList and mClient.tx433.items because the
     * two are built and trimmed in step; it selects which id door commands are sent to.
     */
    private int current_select_ctrl;

    /**
     * One radio button per tx433 item, in the same order, so a button's position is also its
     * item's index.
     */
    private ArrayList<RadioButton> radioButtonList = new ArrayList<>();
    /**
     * Touch position at ACTION_DOWN, the origin for the drag distance measured at ACTION_UP.
     */
    private int prev_x;
    private int prev_y;

    /**
     * Set by any ACTION_MOVE; at ACTION_UP it decides whether the gesture counts as a drag or a
     * tap.
     */
    private boolean isMoveing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been added.
        hideStatusBar();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Intent intent = getIntent();
        // Falls back to client 0 when the launching intent carries no position.
        int clientIndex = intent.getIntExtra("device_position", 0);

        setContentView(R.layout.real_view_yinglong_tx433);

        videoLayout = (LinearLayout)findViewById(R.id.videoview_tool_layout);
        layoutVideoView = (RelativeLayout)findViewById(R.id.videoviewsmartdoor);

        SSUDPClientGroup clientsGroup = SSUDPClientGroup.getInstance();
        mClient = clientsGroup.clientArrayList.get(clientIndex);

        // Created on the UI thread, so messageProcess and the UI updates it makes run on the main
        // thread even when the message comes from another thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // The view gets the full screen size and the Handler, through which it can report frame
        // size and door data back.
        mView = new SYWRealVideoViewSSUDP2DGL(this, handler,mClient, dm.widthPixels, dm.heightPixels, true, true);
        layoutVideoView.addView(mView, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(lp);

        // Sets an initial 4:3 frame before the real size arrives; on a 1080 px wide screen the
        // height becomes 960 * 1080 / 1280 = 810.
        adjVideoViewFrame(1280, 960);

        // The wake lock taken here keeps the screen on until releaseSleep in onDestroy.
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

        labelACPowerSts = (TextView)findViewById(R.id.textViewACPower);
        labelDoorSts = (TextView)findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView)findViewById(R.id.textViewBattSts);

        initButton();
        // Requests door status once at once, so the labels need not wait for the first poll.
        SmartDoorCtrl((byte) 0x82);

        // Polls door status every 1500 ms; the loop ends when the activity is destroyed or when a
        // send returns -1.
        new Thread() {
            @Override
            public void run() {
                while (!isExit) {

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (-1 == SmartDoorCtrl((byte) 0x82)) break;
                }
            }
        }.start();

        // Returns true so the video view consumes every touch and receives the MOVE and UP events
        // of a drag.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchEvent(event);
                return true;
            }
        });
    }

    /**
     * Pairs with CloseSleep; the lock must already have been acquired there.
     */
    private void releaseSleep()
    {
        wakeLock.release();
    }

    private void CloseSleep()
    {
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen and keyboard lit while the video is showing.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    private void hideStatusBar()
    {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window curWindow = this.getWindow();
        curWindow.setFlags(flag, flag);//全屏显示
    }

    /**
     * Re-reads the display size after rotation and hands it to the view so it can resize its
     * drawing.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        mView.viewAdjust(dm.widthPixels,dm.heightPixels);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so no options menu content is shown.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Set before teardown so the polling thread stops after its current sleep.
        isExit = true;
        super.onDestroy();
        releaseSleep();
    }

    /**
     * Appends the button to both the list and the group, keeping list order equal to item order;
     * updateBackground recomputes the segment styling for the new count.
     */
    private void addButton(SegmentedGroup group, String name) {
        RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
        radioButtonList.add(radioButton);
        radioButton.setText(name);

        group.addView(radioButton);
        group.updateBackground();
    }

    /**
     * Removes one item everywhere: button view, list entry, the device (by id), then the local
     * item. The id is read before delItem because the item is gone afterwards. An index past the
     * list end returns with nothing changed.
     */
    private void removeButton(int select) {
        SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmented5);
        if (group.getChildCount() >= 1 && radioButtonList.size()>=1) {

            if(select >= radioButtonList.size() ) return;

            group.removeView(radioButtonList.get(select));
            radioButtonList.remove(select);
            mClient.send433del(mClient.tx433.items.get(select).id);
            mClient.tx433.delItem(select);

            if (group.getChildCount() >= 1) {
                group.updateBackground();
                // After removal the group's last child gets zero-margin wrap-content layout
                // params.
                RadioGroup.LayoutParams layoutParams =  new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, 0, 0, 0);
                group.getChildAt(group.getChildCount()- 1).setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Mode 0 is a private preferences file; the saved index is read back by initButton on the
        // next start.
        SharedPreferences sharedata = getSharedPreferences("tx433-selected", 0);
        SharedPreferences.Editor editor = sharedata.edit();
        editor.putInt("selected", current_select_ctrl);
        editor.commit();
    }

    /**
     * With no tx433 data no buttons are built and the selection stays 0. A saved index beyond the
     * item count is reset, e.g. saved 5 with 3 items gives 0.
     */
    private void initButton() {
        current_select_ctrl = 0;
        if(mClient.tx433 == null) return;
        SharedPreferences sharedata = getSharedPreferences("tx433-selected", 0);

        current_select_ctrl = sharedata.getInt("selected", 0);

        if(current_select_ctrl >= mClient.tx433.cnt) current_select_ctrl = 0;

        SegmentedGroup segmented5 = (SegmentedGroup) findViewById(R.id.segmented5);
        for (int i = 0; i < mClient.tx433.cnt; i++) {

            addButton(segmented5, mClient.tx433.items.get(i).name);

            // The listener is in place before setChecked below, so checking the saved button also
            // runs onCheckedChanged, which sets the same index.
            segmented5.setOnCheckedChangeListener(this);

            if(i == current_select_ctrl)
                radioButtonList.get(current_select_ctrl).setChecked(true);
        }
    }

    /**
     * Ignores checkedId and finds the index by scanning the list for the checked button; if
     * several were checked, the last one wins.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int cnt = group.getChildCount();

        for(int i=0;i<radioButtonList.size();i++){
            if(radioButtonList.get(i).isChecked()){
                current_select_ctrl = i;
            }
        }
    }

    /**
     * A tap (both deltas under 5 px) sends nothing at release. A drag sends its larger axis: down
     * at (100,200) and up at (160,220) gives dtx 60, dty 20, so motorMotion(60, 0). Equal deltas
     * go to the vertical axis 1.
     */
    public boolean touchEvent(MotionEvent event) {
        int action = event.getAction();
        int dtx = 0;
        int dty = 0;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isMoveing  = false;
                prev_x = (int) event.getX();
                prev_y = (int) event.getY();
                // A zero motion on axis 0 is sent at every touch down, before the gesture is
                // known.
                mClient.motorMotion(0, (byte) 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                dtx = (int) event.getX() - prev_x;
                dty = (int) event.getY() - prev_y;

                if(Math.abs(dtx) < 5 && Math.abs(dty) < 5) isMoveing = false;

                if(isMoveing)
                {
                    isMoveing = false;
                    if(Math.abs(dtx) > Math.abs(dty))  mClient.motorMotion(dtx, (byte) 0);
                    else mClient.motorMotion(dty, (byte) 1);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                break;
            default:
                break;
        }
        return true;
    }

/**
 * Asks for a name; empty input only shows a toast. Names over 32 characters are cut to the first
 * 30 (40 becomes 30, 31 or 32 stay whole). Message 2 then adds the button and item on the Handler
 * thread.
 */
public void addTX433Context()
{
    tx433Name = null;
    final EditText et = new EditText(this);
    et.setMaxLines(1);
    et.setSingleLine();

    new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name)).setIcon(
            android.R.drawable.ic_input_add).setView(et).setPositiveButton(getString(R.string.str_ok),
            new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    //按下确定键后的事件
                    String input = et.getText().toString();

                    if (input.equals("")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null) + input,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        tx433Name = et.getText().toString();
                        if (tx433Name != null)
                        {
                            int nameLength = tx433Name.length();

                            if (nameLength > 32)
                            {
                                tx433Name = tx433Name.substring(0, 30);
                            }
                            handler.sendEmptyMessage(2);
                        }
                    }
                }
            }).setNegativeButton(getString(R.string.str_cancle), null).show();
}

    /**
     * Door buttons show the pressed image and restore the default after 300 ms. They send a
     * command code to the selected item's id only when items exist: up 0x04, stop 0x02, down 0x01,
     * lock 0x08.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.doorpanel_up:
                ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_open_pressed));

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_open_default));
                    }
                }, 300);
                if(mClient.tx433 != null && mClient.tx433.items.size()>0)
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 0x04);
                break;
            case R.id.doorpanel_stop:
                ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_stop_pressed));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_stop_default));
                    }
                }, 300);
                if(mClient.tx433 != null && mClient.tx433.items.size()>0)
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 0x02);
                break;
            case R.id.doorpanel_dn:
                ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_close_pressed));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.btn_close_default));
                    }
                }, 300);
                if(mClient.tx433 != null && mClient.tx433.items.size()>0)
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 0x01);
                break;
            case R.id.doorpanel_lock:
                if(mClient.tx433 != null && mClient.tx433.items.size()>0)
                    mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, 0x08);
                break;

            case R.id.imageButtonExit:
                finish();
                Log.e("v","finish");
                break;
            case R.id.imageButtonMic:
                // Mic, playback and record use the view's selected state as the on/off flag and
                // swap the icon to match.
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
                // The file name uses local time, with the year padded to four digits and the other
                // fields unpadded; Calendar months start at 0, hence the +1.
                Calendar c = Calendar.getInstance();
                String name = String.format("photo%04d-%d-%d %d:%d:%d.jpg", c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                mView.SaveImage(FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + name);
                Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                long[] pat = {0, 50};
                // Pattern {0, 50} vibrates once for 50 ms; -1 means no repeat.
                vib.vibrate(pat, -1);
                break;
            case R.id.imageButtonRecord:
                if (v.isSelected()) {
                    ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
                    v.setSelected(false);
                    mView.fileRecorderClose();
                } else {
                    ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record_enable));
                    v.setSelected(true);

                    c = Calendar.getInstance();
                    name = String.format("rec%04d-%d-%d %d:%d:%d.avi", c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                    // When the recorder cannot open the file, the button goes back to off so its
                    // state matches the view.
                    if(mView.fileRecorder(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + name) == false)
                    {
                        ((ImageButton) v).setImageDrawable(this.getResources().getDrawable(R.drawable.videoview_record));
                        v.setSelected(false);
                    }
                }
                break;
            case R.id.imageButtonAdd:
                // The add dialog only opens while the client reports fewer than 8 items.
                if (mClient.tx433 != null && mClient.tx433.cnt < 8) {
                    addTX433Context();
                }
                break;
            case R.id.imageButtonDel:
                if (mClient.tx433 != null && radioButtonList.size() >= 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The confirmation shows the selected item's name. On confirm the item is
                    // removed, the selection resets to 0 and the first remaining button is
                    // checked.
                    builder.setTitle(getString(R.string.str_set_remove_device_sure))
                            .setMessage(mClient.tx433.items.get(current_select_ctrl).name)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    removeButton(current_select_ctrl);
                                    current_select_ctrl = 0;
                                    if (radioButtonList.size() > 0) radioButtonList.get(0).setChecked(true);
                                }
                            })
                            .setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
                break;
        }
    }

    /**
     * Gives the item a random id in the range 0 to 0xFFFFFE, then sends the id of the last entry
     * in items along with the pending name.
     */
    void addTX433Obj(String name)
    {
        Random r = new Random();
        mClient.tx433.addItem(r.nextInt(0x00ffffff),name);
        mClient.send433add(mClient.tx433.items.get(mClient.tx433.items.size() - 1).id, tx433Name);
    }

    void messageProcess(Message msg) {
        Bundle b = msg.getData();

        switch (msg.what) {
            case 0:
                byte[] buffer = b.getByteArray("DOOR_READ");

                // Only offsets 4 to 7 of the DOOR_READ payload are used here.
                ac_power_sts = buffer[4];
                bt_power_sts = buffer[5];
                door_op_sts = buffer[6];
                door_pos_sts = buffer[7];
                updateDoorLabel();
                break;
            case 1:
                // arg1 and arg2 carry the frame width and height.
                adjVideoViewFrame(msg.arg1, msg.arg2);
                break;
            case 2:
                if (tx433Name != null) {
                    SegmentedGroup segmented5 = (SegmentedGroup) findViewById(R.id.segmented5);
                    addButton(segmented5, tx433Name);
                    segmented5.setOnCheckedChangeListener(this);

                    addTX433Obj(tx433Name);

                    // Fewer than 2 children after adding means this is the only button, so it is
                    // checked and made the selection.
                    if(segmented5.getChildCount() < 2){

                        radioButtonList.get(0).setChecked(true);
                        current_select_ctrl  = 0;
                    }
                }
                break;
        }
    }

    private void adjVideoViewFrame(int w, int h) {
        // A width under 1 is ignored, which also avoids dividing by zero below.
        if (w < 1) return;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        // The layout fills the screen width and keeps the frame's aspect: width 640, height 480 on
        // a 1080 px screen gives scale 1.6875 and height 810.
        float scale = (float) dm.widthPixels / w;
        ViewGroup.LayoutParams param = layoutVideoView.getLayoutParams();
        param.width = dm.widthPixels;
        param.height = (int) (h * scale);
        layoutVideoView.setLayoutParams(param);
    }

    void updateDoorLabel() {
		// Passes the four raw status bytes and the three labels to DoorLabels.show, which does the
		// display.
		DoorLabels.show(this, labelACPowerSts, labelDoorSts, labelBTPowerSts, ac_power_sts, bt_power_sts, door_op_sts, door_pos_sts);
	}

    /**
     * Builds the command into a 16-byte buffer, where RemoteMakeCommand returns the used length,
     * and sends it as a TAGID_TRANSMIT packet. Locking on the activity orders sends between the UI
     * thread and the polling thread. The send result is returned, and -1 stops the polling loop.
     */
    int SmartDoorCtrl(byte cmd) {
        byte[] sendbuf = new byte[16];
        int lens = 0;
        synchronized (this) {
            lens = SmartDoorCtrl.RemoteMakeCommand(cmd, sendbuf);
            return mClient.sendPacket(SSUDPConst.TAGID_TRANSMIT, sendbuf, lens);
        }
    }
}
