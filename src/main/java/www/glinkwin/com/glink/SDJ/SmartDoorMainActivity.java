/*
 * Shows one swipeable page per device from the shared SSUDPClientGroup and keeps each page's link
 * status and battery icon current. Device clients and this activity's stream listener post
 * messages to mhandler, and messageProcess turns them into page updates, the update check and
 * message id bookkeeping. Page buttons open other screens for the device at curselect. Before the
 * add or setting screens open, the client count is saved so onActivityResult can add or drop a
 * page. Pressing back twice within two seconds stops live video and ends the process.
 */
package www.glinkwin.com.glink.SDJ;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPClientNotify;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;
import www.glinkwin.com.glink.ui.AppUpdate;
import www.glinkwin.com.glink.ui.Device_Setting;
import www.glinkwin.com.glink.ui.Device_add;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.Setting;
import www.glinkwin.com.glink.ui.UpdateApp;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;
import www.glinkwin.com.glink.zip.Unzip;

/**
 * 主程序
 */
public class SmartDoorMainActivity extends FragmentActivity {

    /**
     * Kept as a field so the anonymous click listeners below can build intents without naming the
     * outer class.
     */
    private Context context = this;
    private Context ctx;
    private Handler mhandler;
    MediaPlayer mp;
    private RadioButton radio_play;
    private RadioButton radio_camera;
    private RadioGroup rg;
    private MyFragmentPageAdapter pageAdapter;
    private ImageView img_setting;
    private ImageView device_add;

    /**
     * Set by the first back press and cleared by handler two seconds later; a second press while
     * it is true exits.
     */
    private boolean Exit = false;
    /**
     * Stays true once an update screen has been launched, so later info notifications do not open
     * it again.
     */
    private boolean isUpdate = false;
    private SSUDPUpdate ssudpUpdate;
    private SSUDPClientGroup ssudpClientGroup;
    SSUDPClientNotify notify;
    ViewPager viewPager;

    MYViewPagerAdapter adapter;
    /**
     * Page i belongs to client i of clientArrayList; the adapter holds this same list object, so
     * changes here appear after notifyDataSetChanged.
     */
    ArrayList<View> cameraViews = new ArrayList<>();
    /**
     * Index of the page on screen; every page button and onActivityResult act on this index, not
     * on the page's own position.
     */
    private int curselect = 0;
    /**
     * Client count saved just before the add or setting screen starts; onActivityResult compares
     * it with the new count.
     */
    private int clientcnt;
    /**
     * Records the client on the current page before a screen that may add or remove devices is
     * started.
     */
    private SSUDPClient delclient = null;
    AppUpdate appUpdate;

    /**
     * Receives the message posted 2000 ms after the first back press and ends the double-press
     * window.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Exit = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Path setup runs first, before the sound archive is unpacked into
        // FilePathManager.soundPath below.
        FilePathManager.getInstance().initGlobalPath("SmartDoorBH");
        DataBase database = DataBase.getInstance();
        if (database.deviceInit(this))
        {
        }

        /**
         * 首先启动解压声音文件
         * */
        SharedPreferences setting = getSharedPreferences("SmartDoorBH", MODE_PRIVATE);
        // 取得相应的值，如果没有该值，说明还未写入，用true作为默认值
        Boolean user_first = setting.getBoolean("FIRST", true);
        // FIRST is written false only after unZip returns, so an IOException leaves it true and
        // the unpack is tried again on the next start.
        if (user_first) {
            try {
                Unzip.unZip(context, "SoundFile.zip", FilePathManager.soundPath, true);
                setting.edit().putBoolean("FIRST", false).commit();
            } catch (IOException e) {

            }
        }

        //设置状态栏为透明
        WindowStyleUtils.setWindowStyle(this, true, "#00000000");
        // Must come before initView and initViewPager, which look up views in this layout.
        setContentView(R.layout.activity_vsafe_main);

        ctx = this;

        notify = new SSUDPClientNotify();
        isUpdate = false;
        ssudpUpdate = SSUDPUpdate.getInstance();
        ssudpClientGroup = SSUDPClientGroup.getInstance();

        // Every client message and the stream listener's posts end in messageProcess on the thread
        // that created this handler.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // initViewPager registers mhandler with each client, so the handler has to exist first;
        // message 0 then fills in every page's link status.
        initView();
        initViewPager();
        ssudpClientGroup.addOnStreamRecvedListener(mOnStreamRecvedListener);
        mhandler.sendEmptyMessage(0);
    }

    /**
     * Builds one page per client, attaches the adapter, then registers mhandler with every client
     * and only after that calls processStream on each.
     */
    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.vPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tracks the visible page so the shared button handlers know which device is
                // meant.
                curselect = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // All pages are inflated before the adapter is set, so the first getCount already matches
        // the client list.
        for (int i = 0; i < ssudpClientGroup.clientArrayList.size(); i++)
            addView(i);

        adapter = new MYViewPagerAdapter();
        adapter.setViews(cameraViews);
        // 设置适配器显示内容
        viewPager.setAdapter(adapter);

        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            //注册消息事件
            SSUDPClient mClient = ssudpClientGroup.clientArrayList.get(i);
            mClient.registerMsgHandle(mhandler);
        }
        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            SSUDPClient mClient = ssudpClientGroup.clientArrayList.get(i);
            mClient.processStream(SSUDPClient.CALLTYPE_PUSH_MSG);
        }
    }

    /**
     * Appends a new page to the end of cameraViews, so cpos must be the index of the client that
     * page stands for; the page shows that client's name.
     */
    void addView(int cpos) {
        View view;

        view = LayoutInflater.from(this).inflate(R.layout.sdj_page, null);
        cameraViews.add(view);

        TextView textview = (TextView) view.findViewById(R.id.name);
        textview.setText(ssudpClientGroup.clientArrayList.get(cpos).device.name);

        ImageButton ctrl = (ImageButton) view.findViewById(R.id.imageButtonCtrl);
        ctrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The list can be empty after the last device is removed, and get(curselect)
                    // would then throw.
                    if (ssudpClientGroup.clientArrayList.size() >= 1) {
                        // SDJReadInfo is called on the selected client before its task screen
                        // opens with the same index.
                        SDJCtrl.SDJReadInfo(ssudpClientGroup.clientArrayList.get(curselect));
                        Intent intent = new Intent(context, SDJClearTask.class);
                        intent.putExtra("device_position", curselect);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ImageButton navi = (ImageButton) view.findViewById(R.id.imageButtonNav);
        navi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (ssudpClientGroup.clientArrayList.size() >= 1) {
                        Intent intent = new Intent(context, SDJClearMap.class);
                        intent.putExtra("device_position", curselect);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ImageButton video = (ImageButton) view.findViewById(R.id.imageButtonVideo);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (ssudpClientGroup.clientArrayList.size() >= 1) {
                        Intent intent = new Intent(context, RealViewSDJ.class);
                        intent.putExtra("device_position", curselect);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //设置
        ImageButton set = (ImageButton) view.findViewById(R.id.imageButtonSet);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (ssudpClientGroup.clientArrayList.size() >= 1) {
                    // Saves the count and selected client before the setting screen, which can
                    // remove the device, is started with request code 0.
                    clientcnt = ssudpClientGroup.clientArrayList.size();
                    delclient = ssudpClientGroup.clientArrayList.get(curselect);
                    Intent intent = new Intent(context, Device_Setting.class);
                    intent.putExtra("device_position", curselect);
                    startActivityForResult(intent, 0);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns an implicit service intent into an explicit one; returns null when no service or more
     * than one service matches, for example two matches give null.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        //根据Intent查询相匹配的Service
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        //没有找到或者找到不止一个Service时返回null
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        //获取到对应的Service的包名、和类名
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        //初始化其组件信息
        ComponentName componentName = new ComponentName(packageName, className);
        //用component创建并返回一个最新意图
        Intent explicitIntent = new Intent(implicitIntent);
        // The copy keeps the implicit intent's action and extras and adds only the resolved
        // component.
        explicitIntent.setComponent(componentName);
        return explicitIntent;
    }

    //初始化视图
    private void initView() {
        //给图标加监听器
        img_setting = (ImageView) findViewById(R.id.image_setting);
        device_add = (ImageView) findViewById(R.id.device_add);
        // Same snapshot as the setting button, taken so that onActivityResult can tell whether a
        // device was added.
        device_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delclient = null;
                clientcnt = ssudpClientGroup.clientArrayList.size();
                if (clientcnt > 0)
                    delclient = ssudpClientGroup.clientArrayList.get(curselect);

                startActivityForResult(new Intent(context, Device_add.class), 0);
            }
        });

        img_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delclient = null;
                clientcnt = ssudpClientGroup.clientArrayList.size();
                if (clientcnt > 0)
                    delclient = ssudpClientGroup.clientArrayList.get(curselect);

                startActivityForResult(new Intent(getApplication(), Setting.class), 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //添加删除摄像头回调事件进入该消息事件
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any change in client count while the child screen was open is applied to the pages, and
        // then every status is refreshed.
        super.onActivityResult(requestCode, resultCode, data);

        int cnt = ssudpClientGroup.clientArrayList.size();
        if (clientcnt != cnt) {
            // Example: clientcnt 3 and cnt 2 mean one device went, so the page at curselect is
            // dropped and curselect moves from 2 to 1; at 0 it stays 0.
            if (clientcnt > cnt) {
                //删除摄像机
                cameraViews.remove(curselect);
                if (curselect > 0)
                    curselect--;
            }
            else {
                //添加摄像机
                addView(clientcnt);
                for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
                    //注册消息事件
                    SSUDPClient mClient = ssudpClientGroup.clientArrayList.get(i);
                    // Registers mhandler again with every client, the new one included, so the
                    // added device's status messages reach this screen.
                    mClient.registerMsgHandle(mhandler);
                }
            }
        }
        // What 0 runs the refresh-all branch of messageProcess.
        mhandler.sendEmptyMessage(0);
    }

    private void messageProcess(Message msg) {
        Bundle b = msg.getData();
        switch (msg.what) {
            // Only this activity's stream listener posts this code, with arg1 set from
            // indexOf(client), so it is -1 when the client has left the list, and past the pages
            // when a device added elsewhere has no page yet.
            case 0x88991100:
                if (msg.arg1 > -1 && msg.arg1 < cameraViews.size()) {
                    View view = cameraViews.get(msg.arg1);
                    ImageView imageViewBattery = (ImageView) view.findViewById(R.id.imageViewBattery);
                    imageViewBattery.setVisibility(View.VISIBLE);
                    // Battery level 0 to 3 maps to full, mid, low and empty; any other value keeps
                    // the icon that was shown but leaves it visible.
                    switch (ssudpClientGroup.clientArrayList.get(msg.arg1).sdjDevice.sts_battery)
                    {
                        case 0:
                            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battfull));
                            break;
                        case 1:
                            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battmid));
                            break;
                        case 2:
                            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battlow));
                            break;
                        case 3:
                            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battno));
                            break;
                        default:
                            break;
                    }
                }
                // Called whether or not the index was in range, so the pager always reflects the
                // current page list.
                adapter.notifyDataSetChanged();
                break;
            case 0:
            case SSUDPConst.SSUDP_MSG_EVENT:
                /***更新单个设备的连接状态*/
                if (msg.what == SSUDPConst.SSUDP_MSG_EVENT) {
                    try {
                        if (msg.arg1 > -1 && msg.arg1 < ssudpClientGroup.clientArrayList.size()) {
                        SSUDPClient client = ssudpClientGroup.clientArrayList.get(msg.arg1);
                        View view = cameraViews.get(msg.arg1);
                        TextView socketsts = (TextView) view.findViewById(R.id.linksts);
                        socketsts.setText(client.getShowMsg(context));
                        //启动查询状态
                        SDJCtrl.SDJReadInfo(client);
                    }

                    } catch (Exception e) {
                        e.printStackTrace();

                        /**
                         * 结束前的最后一步刷新一下
                         * */
                        adapter.notifyDataSetChanged();
                    }
                }
                /***刷新所有设备的连接状态*/
                else {
                    try {
                        // Walks clients by index and reads the matching page; if a client has no
                        // page yet, the get throws and the catch refreshes the adapter.
                        for (int i = 0; i < ssudpClientGroup.clientArrayList.size(); i++) {
                            SSUDPClient client = ssudpClientGroup.clientArrayList.get(i);
                            View view = cameraViews.get(i);
                            TextView socketsts = (TextView) view.findViewById(R.id.linksts);
                            socketsts.setText(client.getShowMsg(context));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        /**
                         * 结束前的最后一步刷新一下
                         * */
                        adapter.notifyDataSetChanged();
                    }
                }
                // Runs after either branch, so the pager is redrawn on every status message.
                adapter.notifyDataSetChanged();
                break;
            // The raw notification bytes arrive under the key "notify" with the client index in
            // arg1.
            case 2:// 通知信息接收
                byte buffer[] = b.getByteArray("notify");
                notifyProcess(buffer, msg.arg1);
                break;
            case SSUDPConst.SSUDP_MSG_STREAM:
                byte buffer2[] = b.getByteArray("stream");
                // Only the upper bound of the client index is checked here.
                if (msg.arg1 < ssudpClientGroup.clientArrayList.size()) {
                    int lens = buffer2.length;
                    // Only a 16-byte notify packet is singled out, and nothing is done
                    // with it yet.
                    if (buffer2[0] == SSUDPConst.TAGID_NOTIFY && lens == 16) {
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setData() {

    }

    @Override
    protected void onDestroy() {
        // The group outlives this screen, so its listener goes with the screen.
        ssudpClientGroup.removeOnStreamRecvedListener(mOnStreamRecvedListener);
        super.onDestroy();
    }

    /**
     * The back key is handled entirely here; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Exit == true) {
                // The listener is removed and every client's live video stopped before the process
                // is ended.
                ssudpClientGroup.removeOnStreamRecvedListener(this.mOnStreamRecvedListener);
                for (int i = 0; i < ssudpClientGroup.clientArrayList.size(); i++) {
                    SSUDPClient mClient = ssudpClientGroup.clientArrayList.get(i);
                    mClient.realVideoStop();
                }
                finish();
                // finish alone would leave the process running; System.exit ends it right away.
                System.exit(0);
            } else {
                Exit = true;
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                // The 2000 ms delay is the window for the second press.
                handler.sendEmptyMessageDelayed(0, 2000);
            }
            // super is not called for the back key, so the default back handling does not run from
            // here.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Parses the bytes into the shared notify object; only MSG_NOTIFY_INFO does work, and
     * MSG_NOTIFY_SUBDEV and other commands are ignored.
     */
    void notifyProcess(byte buffer[], int index) {
        if (index < ssudpClientGroup.clientArrayList.size()) {
            SSUDPClient client = ssudpClientGroup.clientArrayList.get(index);
            notify.byte2member(buffer, buffer.length);
            if (notify.cmd == SSUDPConst.MSG_NOTIFY_SUBDEV) {
            } else {
                if (notify.cmd == SSUDPConst.MSG_NOTIFY_INFO) {
                    // isUpdate and the ssudpUpdate fields are read and set together under the
                    // activity's lock.
                    synchronized (this) {
                        if (isUpdate == false) {
                            isUpdate = true;
                            // context and mClient are set before isNeedUpdate runs, so the check
                            // and UpdateApp both see the notifying client.
                            ssudpUpdate.context = this;
                            ssudpUpdate.mClient = client;
                            // When no update is needed the flag is reset so a later notification
                            // can check again; otherwise UpdateApp opens and the flag stays set.
                            if (ssudpUpdate.isNeedUpdate(notify.buffer, notify.msgOffset, notify.msgLens) == false) {
                                isUpdate = false;
                            } else {
                                Intent serviceintent = new Intent(this, UpdateApp.class);
                                startActivity(serviceintent);
                            }
                        }
                        // The version string is refreshed on every info notification, even when
                        // the update check is skipped.
                        client.device.version = "VER:" + ssudpUpdate.getVersion(notify.buffer, notify.msgOffset, notify.msgLens);
                    }
                    // Example: localMsgid 0 and remote 57 give local 57, saved as "msgid=57";
                    // local 40 and remote 57 leave local unchanged.
                    client.device.remoteMsgid = notify.msgid;
                    if (client.device.localMsgid > client.device.remoteMsgid ||
                            client.device.localMsgid == 0) {
                        client.device.localMsgid = client.device.remoteMsgid;
                        DataBase.getInstance().updateDevice(client.clientCfg.strcid, String.format("msgid=%d", client.device.localMsgid));
                    }

                    // Reads info for the device on the current page, which need not be the device
                    // that sent the notification.
                    SDJCtrl.SDJReadInfo(ssudpClientGroup.clientArrayList.get(curselect));
                }
            }
        }
    }

    /**
     * Transmit streams become message 0x88991100 so the battery page update runs in
     * messageProcess; stream type 2 calls SDJReadInfo on the client directly.
     */
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            if (client != null) {
                switch (client.stream.type) {
                    case SSUDPConst.TAGID_TRANSMIT:
                        if (mhandler != null) {
                            Message msg = Message.obtain();
                            msg.what = 0x88991100;
                            msg.arg1 = ssudpClientGroup.clientArrayList.indexOf(client);
                            mhandler.sendMessage(msg);
                        }
                        break;
                    case 2:
                        SDJCtrl.SDJReadInfo(client);
                        break;
                }
            }

        }
    };

    /**
     * One page per device over the live cameraViews list; pages removed from the list disappear
     * at the next notifyDataSetChanged.
     */
    class MYViewPagerAdapter extends PagerAdapter {
        /**
         * Starts empty and is replaced by the activity's cameraViews list through setViews.
         */
        private ArrayList<View> views = new ArrayList<View>();

        public void setViews(ArrayList<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            // Each stored view is put into the container when its page is created, and destroyItem
            // takes it out again, so a view never has two parents.
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so
            // dropping a page from the middle of the list takes effect.
            return POSITION_NONE;
        }
    }
}
