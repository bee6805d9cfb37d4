/*
 * Drives a door controller over Bluetooth LE from an Android screen. It connects to the device
 * whose address comes from the chosen SSUDPClient's config, asks for a key, then polls the door
 * and shows its AC power, battery and motion or position state. SYWBle events arrive as Messages
 * on mHandler and go through messageProcess. That method sets connectOk and getPwdOk and fills the
 * status bytes that updateDoorLabel turns into text. A background thread started in onResume sends
 * a status request every 600 ms once both flags are true, and onPause stops it and drops the link;
 * button taps send open, stop, close or lock commands, each followed by an immediate status
 * request.
 */
package www.glinkwin.com.glink.BleDoor;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class BleDoor extends Activity implements View.OnClickListener{

    final String TAG = "BleDoor";

    /**
     * Shared BLE helper from SYWBle.getInstance. This screen attaches mHandler to it in onResume
     * and sets the handler to null in onPause, so events stop reaching a paused screen.
     */
    private SYWBle ble;

    /**
     * Created on the UI thread in onCreate, so every SYWBle message and every postDelayed runnable
     * here runs on that thread and may touch the views.
     */
    private Handler mHandler;
    private TextView tv_back;
    private boolean readyLink;
    private int linkTicks = 0;

    /**
     * Device entry picked in onCreate. Its clientCfg supplies the BLE address passed to connect
     * and the password given to SmartDoorCtrl.initPwd.
     */
    private SSUDPClient mClient;

    private ImageView image_mic;
    private boolean isMic = false;

    private ImageView image_mute;
    private boolean isMute = false;

    private ImageView image_ring;
    private boolean isRing = false;

    private TextView labelACPowerSts;
    private TextView labelBTPowerSts;
    private TextView labelDoorSts;
    /**
     * Set by BLE_MSG_CONNECTED and cleared on disconnect, on password error and on resume. The
     * polling thread and the key retry loop both check it.
     */
    private boolean connectOk;
    /**
     * True once the device has returned a key (BLE_MSG_GETPWDOK). It is cleared on resume and on a
     * disconnect that schedules a reconnect.
     */
    private boolean getPwdOk;

    /**
     * Raw status bytes copied from a BLE_MSG_SMARTDOOR_DATA frame (offsets 4 to 7) and read only
     * by updateDoorLabel.
     */
    private byte ac_power_sts;
    private byte bt_power_sts;
    private byte door_op_sts;
    private byte door_pos_sts;

    /**
     * Set by onResume when it starts the polling thread and cleared by onPause. It is volatile
     * because the polling thread reads it.
     */
    private volatile boolean run;
    /** The polling thread now running; one that a later resume replaced stops. */
    private volatile Thread poll;
    /**
     * Count of password errors since the last key was received. While it is above 0, a disconnect
     * neither resets the labels nor reconnects, so the error text stays visible.
     */
    private int pwderror;
    /**
     * Pending key-request retries for the delayed loop in BLE_MSG_FIND_CTRLPOINT. That block is
     * only scheduled when this is 0 or less, and it always ends by setting it back to 0.
     */
    private int sendcnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the layout by ObveRa_2.type, with VSAFE and SDJ sharing one layout. initView must
        // run after this because it looks up views in the chosen layout.
        if (ObveRa_2.type == ObveRa_2.SMARTDOOR) {
            setContentView(R.layout.activity_ble_door);
        } else if(ObveRa_2.type == ObveRa_2.YINGLONG){
            setContentView(R.layout.activity_ble_door_yinglong);
        } else if(ObveRa_2.type == ObveRa_2.OMKER){
            setContentView(R.layout.activity_ble_door_omker);
        } else if(ObveRa_2.type == ObveRa_2.VSAFE || ObveRa_2.type == ObveRa_2.SDJ){
            setContentView(R.layout.activity_ble_door_vsafe);
        }

        WindowStyleUtils.setWindowStyle(this,true,"#aa5a5c59");
        initView();

        // The first getInstance call detaches any earlier handler and stops scanning, so no events
        // arrive before mHandler exists. The handler is attached once it is built below.
        ble = SYWBle.getInstance(this);
        ble.setHandler(null);
        ble.scanEnable(false);

        getPwdOk = false;
        connectOk = false;
        pwderror = 0;
        run = false;

        // device_position indexes SSUDPClientGroup.clientArrayList and defaults to 0. An index
        // outside the list throws here.
        int clientIndex = getIntent().getIntExtra("device_position", 0);
        mClient = SSUDPClientGroup.clientArrayList.get(clientIndex);
        sendcnt = 0;
        mHandler=new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }
        };
        ble = SYWBle.getInstance(this);
        ble.setHandler(mHandler);

        // Hands the door protocol the configured password as bytes from String.getBytes, in the
        // platform default charset, before onResume starts any connect.
        SmartDoorCtrl.initPwd(mClient.clientCfg.strpwd.getBytes());
    }

    /**
     * Stops the polling loop, detaches mHandler, cancels any discovery and drops the link;
     * onResume reconnects.
     */
    public void onPause() {
        super.onPause();

        run =false;
        ble.setHandler(null);
        ble.mBluetoothAdapter.cancelDiscovery();
        ble.disconnect();
    }

    public void onResume()
    {
        super.onResume();

        // Clears both flags so the poller stays silent until the new connection and key arrive.
        // pwderror is left as it was.
        getPwdOk = false;
        connectOk = false;
        labelACPowerSts.setText(getString(R.string.str_ble_linking));
        labelDoorSts.setText(" ");
        labelBTPowerSts.setText(" ");

        ble.setHandler(mHandler);
        ble.scanEnable(false);
        // Connects straight to the configured address; scanning was turned off just above.
        ble.connect(mClient.clientCfg.strcid);

        // The run flag keeps a second polling thread from starting on a later resume. onPause
        // clears it, and the thread exits after its current 600 ms sleep, or when a resume in
        // that sleep has started the next one.
        if (!run) {
            run = true;
            // Poll the door status while connected and the key has been received
            poll = new Thread() {
                public void run() {
                    while (run && poll == this) {
                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Status is requested only once the link is up and the key is known.
                        // Before that the thread just sleeps and checks again.
                        if (connectOk && getPwdOk)
                            ble.doorwayCommandGetStatus();
                    }
                }
            };
            poll.start();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Back closes the screen. The 100 ms sleep that follows runs on the UI thread after
            // finish is called.
            case R.id.back:
                finish();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.doorpanel_up:
                // Press feedback depends on the type: the pressed image is swapped in and the
                // normal one restored 300 ms later through mHandler. SMARTDOOR and SDJ get no
                // swap, but the command below is sent for every type.
                if(ObveRa_2.type == ObveRa_2.YINGLONG){
                    ((ImageButton) v).setBackgroundResource(R.drawable.btn_open_pressed);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageButton) v).setBackgroundResource(R.drawable.btn_open_default);
                        }
                    }, 300);
                }else if(ObveRa_2.type == ObveRa_2.OMKER){
                    ((ImageButton) v).setBackgroundResource(R.drawable.btn_open_press);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageButton) v).setBackgroundResource(R.drawable.btn_open);
                        }
                    }, 300);
                }else if(ObveRa_2.type == ObveRa_2.VSAFE){
                    ((ImageButton) v).setBackgroundResource(R.drawable.btn_open_press);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageButton) v).setBackgroundResource(R.drawable.btn_open);
                        }
                    }, 300);
                }
                // Each command is followed at once by a status request, so the labels update
                // without waiting for the next poll.
                ble.doorwayCommand(SmartDoorCtrl.DOOR_CMD_OPEN);
                ble.doorwayCommandGetStatus();
                break;
            case R.id.doorpanel_stop:
                if(ObveRa_2.type == ObveRa_2.YINGLONG){
                    ((ImageButton) v).setBackgroundResource(R.drawable.btn_stop_pressed);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageButton) v).setBackgroundResource(R.drawable.btn_stop_default);
                        }
                    }, 300);

                }else if(ObveRa_2.type == ObveRa_2.OMKER){
                    ((ImageButton) v).setBackgroundResource(R.drawable.btn_stop_press);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageButton) v).setBackgroundResource(R.drawable.btn_stop);
                        }
                    }, 300);
                }else if(ObveRa_2.type == ObveRa_2.VSAFE){
                    ((ImageButton) v).setBackgroundResource(R.drawable.btn_stop_press);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageButton) v).setBackgroundResource(R.drawable.btn_stop);
                        }
                    }, 300);
                }
                ble.doorwayCommand(SmartDoorCtrl.DOOR_CMD_STOP);
                ble.doorwayCommandGetStatus();
                break;
            case R.id.doorpanel_dn:
                if(ObveRa_2.type == ObveRa_2.YINGLONG){
                    ((ImageButton) v).setBackgroundResource(R.drawable.btn_close_pressed);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageButton) v).setBackgroundResource(R.drawable.btn_close_default);
                        }
                    }, 300);
                }else if(ObveRa_2.type == ObveRa_2.OMKER){
                    ((ImageButton) v).setBackgroundResource(R.drawable.btn_close_press);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageButton) v).setBackgroundResource(R.drawable.btn_close);
                        }
                    }, 300);
                }else if(ObveRa_2.type == ObveRa_2.VSAFE){
                    ((ImageButton) v).setBackgroundResource(R.drawable.btn_close_press);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageButton) v).setBackgroundResource(R.drawable.btn_close);
                        }
                    }, 300);
                }
                ble.doorwayCommand(SmartDoorCtrl.DOOR_CMD_CLOSE);
                ble.doorwayCommandGetStatus();
                break;
            // Lock sends its command with no image swap on any type.
            case R.id.doorpanel_lock:
                ble.doorwayCommand(SmartDoorCtrl.DOOR_CMD_LOCK);
                ble.doorwayCommandGetStatus();
                break;
        }
    }
    /**
     * Tints the status bar, wires the four door buttons and the back label to onClick, and caches
     * the three status labels that messageProcess and updateDoorLabel write to.
     */
    private void initView() {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        tintManager.setTintColor(Color.parseColor("#399DFA"));

        findViewById(R.id.doorpanel_lock).setOnClickListener(this);
        findViewById(R.id.doorpanel_up).setOnClickListener(this);
        findViewById(R.id.doorpanel_dn).setOnClickListener(this);
        findViewById(R.id.doorpanel_stop).setOnClickListener(this);

        labelACPowerSts = (TextView) findViewById(R.id.textViewACPower);
        labelDoorSts = (TextView) findViewById(R.id.textViewDoorSts);
        labelBTPowerSts = (TextView) findViewById(R.id.textViewBattSts);

        tv_back = (TextView)findViewById(R.id.back);
        tv_back.setOnClickListener(this);

        labelACPowerSts.setText(getString(R.string.str_ble_linking));
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }

    /**
     * Handles each SYWBle event on the UI thread through mHandler. Message types without a case
     * here are ignored.
     */
    void messageProcess(Message msg) {
        Bundle b = msg.getData();
        switch(msg.what) {
            // This only marks the link as up. Polling still waits for the key (BLE_MSG_GETPWDOK) before
            // sending status requests.
            case SYWBle.BLE_MSG_CONNECTED://连接成功
                connectOk = true;
                break;
            // connectOk is cleared in every case, so the poller stops sending. The label reset and
            // the reconnect below happen only when no password error is counted.
            case SYWBle.BLE_MSG_DISCONNECT://连接断开
                connectOk = false;
                if(pwderror <= 0){
                    labelACPowerSts.setText(getString(R.string.str_linking));
                    labelDoorSts.setText(" ");
                    labelBTPowerSts.setText(" ");
                    linkTicks = 0;
                    getPwdOk = false;
                    connectOk = false;
                    // A reconnect is scheduled only while pwderror is 0. After a password error
                    // (BLE_MSG_PWDERR), the resulting disconnect leaves the link down. pwderror returns
                    // to 0 only when a key arrives (BLE_MSG_GETPWDOK).
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ble.connect(mClient.clientCfg.strcid);
                        }
                    }, 200);
                }
                break;
            case SYWBle.BLE_MSG_DATA_RECVED:
                b.getByteArray("bledata");
                break;
            case SYWBle.BLE_MSG_FIND_CTRLPOINT://等待获取密钥
                // A sendcnt of 0 or below means no retry block is pending, so one key request goes
                // out now. The delayed block retries only while sendcnt is positive, one attempt
                // per pass with a 600 ms pause. It stops early if the link drops and skips the
                // send once the key has arrived, then sets sendcnt to 0.
                if(sendcnt<=0){
                    // Once a password error has been counted, whatever text the label already
                    // shows is kept instead of the fetching message.
                    if(pwderror < 1)labelACPowerSts.setText(getString(R.string.str_ble_get_pwding));
                    ble.doorwayGetkeyCommand();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            while (sendcnt > 0){
                                sendcnt--;
                                if(!connectOk)break;
                                if(!getPwdOk){
                                    labelACPowerSts.setText(getString(R.string.str_ble_get_pwding));
                                    ble.doorwayGetkeyCommand();
                                    try {
                                        Thread.sleep(600);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            sendcnt = 0;
                        }
                    },800);
                }
                break;
            case SYWBle.BLE_MSG_GETPWDOK://获取密钥成功
                // Resetting pwderror here is what lets a later disconnect reconnect automatically
                // again.
                pwderror = 0;
                labelACPowerSts.setText(getString(R.string.str_ble_get_door_sts));
                getPwdOk = true;
                // The first status request goes out 200 ms after the key arrives, instead of
                // waiting up to 600 ms for the poller.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ble.doorwayCommandGetStatus();
                    }
                }, 200);
                break;
            case SYWBle.BLE_MSG_SMARTDOOR_DATA://读取门状态
                // Frame layout read here: byte 4 is AC power, 5 is battery, 6 is door operation
                // and 7 is door position. The array must hold at least 8 bytes, or indexing
                // throws.
                byte[] buffer = b.getByteArray("DOOR_READ");
                ac_power_sts = buffer[4];
                bt_power_sts = buffer[5];
                door_op_sts = buffer[6];
                door_pos_sts = buffer[7];
                updateDoorLabel();
                break;
            case SYWBle.BLE_MSG_PWDERR://密码错误
                // Marking the link down first stops the poller. The disconnect is posted 5 ms
                // later, and because pwderror is then positive, the resulting DISCONNECT keeps
                // this error text and does not reconnect. For example, after one wrong password
                // pwderror is 1 and the link stays down until onResume connects again.
                connectOk = false;
                labelACPowerSts.setText(getString(R.string.str_connect_pwd_err));
                labelDoorSts.setText(" ");
                labelBTPowerSts.setText(" ");
                pwderror++;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ble.disconnect();
                    }
                }, 5);
                break;
        }
    }

    /**
     * Maps the four status bytes to text. Each label is set independently, so one byte cannot
     * change another label.
     */
    void updateDoorLabel(){
        // DOOR_STS_UNKNOW (0xFF) blanks the label, and unlisted values leave it unchanged.
        switch(ac_power_sts) {
            case SmartDoorCtrl.AC_POWER_KO:
                labelACPowerSts.setText(getString(R.string.str_ble_acpower_ko));
                break;
            case SmartDoorCtrl.AC_POWER_OK:
                labelACPowerSts.setText(getString(R.string.str_ble_acpower_ok));
                break;
            // There is no break here, but default does nothing, so the fall-through has no effect.
            case SmartDoorCtrl.DOOR_STS_UNKNOW:
                labelACPowerSts.setText(" ");
            default:
                break;
        }

        // The battery byte follows the same rule: DOOR_STS_UNKNOW blanks the label, and other unlisted values
        // leave the previous text.
        switch (bt_power_sts) {
            case SmartDoorCtrl.BT_POWER_KO:
                labelBTPowerSts.setText(getString(R.string.str_ble_battery_ko));
                break;
            case SmartDoorCtrl.BT_POWER_OK:
                labelBTPowerSts.setText(getString(R.string.str_ble_battery_ok));
                break;
            case SmartDoorCtrl.DOOR_STS_UNKNOW:
                labelBTPowerSts.setText(" ");
                break;
            default:
                break;
        }

        // Door text comes from the operation byte. For example, DOOR_OP_IDLE with door_pos_sts
        // DOOR_POS_OPEN shows the opened text, while DOOR_OP_UP shows the opening text whatever
        // the position byte holds.
        switch (door_op_sts) {
            case SmartDoorCtrl.DOOR_OP_UP:
                labelDoorSts.setText(getString(R.string.str_ble_door_opening));
                break;
            case SmartDoorCtrl.DOOR_OP_BURGLAR:
                labelDoorSts.setText(getString(R.string.str_ble_door_safe));
                break;
            case SmartDoorCtrl.DOOR_OP_DN:
                labelDoorSts.setText(getString(R.string.str_ble_door_closeing));
                break;
            case SmartDoorCtrl.DOOR_OP_LOCK:
                labelDoorSts.setText(getString(R.string.str_ble_door_locked));
                break;
            // The position byte is read only when the operation byte is DOOR_OP_IDLE. In every
            // other state it is ignored.
            case SmartDoorCtrl.DOOR_OP_IDLE:
                // Door idle: show its position
                switch (door_pos_sts) {
                    case SmartDoorCtrl.DOOR_POS_ERR:
                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_errr_limt));
                        break;
                    case SmartDoorCtrl.DOOR_POS_OPENING:
                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_opened));
                        break;
                    case SmartDoorCtrl.DOOR_POS_OPEN:
                        labelDoorSts.setText(getString(R.string.str_ble_door_opened));
                        break;
                    // Any position not listed shows the idle text.
                    case SmartDoorCtrl.DOOR_POS_CLOSE:
                        labelDoorSts.setText(getString(R.string.str_ble_door_closed));
                        break;
                    // Any idle position without its own case shows the idle text.
                    default:
                        labelDoorSts.setText(getString(R.string.str_ble_door_sts_idle));
                        break;
                }
                break;
            case SmartDoorCtrl.DOOR_STS_UNKNOW:
                labelDoorSts.setText(" ");
            default:
                break;
        }
    }
}
