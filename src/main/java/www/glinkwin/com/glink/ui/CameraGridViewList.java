/*
 * Shows every device in the shared SSUDPClientGroup list as a grid and keeps each tile in step
 * with what the devices and the BLE scanner report. One Handler, made in onCreateView, is given to
 * every client, to the adapter, to AppUpdate and to SYWBle, and messageProcess dispatches its
 * messages by what. Notify packets go on to notifyProcess. That method updates the client's device
 * fields and saves the message id. It may start the firmware update screen, and it vibrates or
 * plays the notification sound on the player that lives from onCreateView to onDestroyView. BLE
 * scanning and the handler links are dropped in onPause and restored in onResume.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.BleDoor.TX433;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.realvideo.RealView3DJetway;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPClientNotify;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;
import www.glinkwin.com.glink.ui_adapter.CameraGridViewAdapter;

public class CameraGridViewList extends Fragment {
    private GridView listView;
    private List<Map<String, Object>> cam_list;
    private CameraGridViewAdapter adapter;

    private SSUDPUpdate ssudpUpdate;
    private SSUDPClientGroup ssudpClientGroup;
    private SYWBle ble;
    /**
     * Guards the firmware check in notifyProcess: set before isNeedUpdate runs, put back to false
     * when no update is needed, and left true once UpdateApp is started, so later notices skip the
     * check until onCreateView clears it.
     */
    private boolean isUpdate = false;
    AppUpdate appUpdate;
    /**
     * One parser reused for every notify packet; byte2member overwrites its fields, so cmd, msgid,
     * msgOffset and msgLens hold only the last packet parsed.
     */
    SSUDPClientNotify notify;
    /**
     * 消息处理
     */
    private void messageProcess(Message msg){

        Bundle bundle = msg.getData();

        switch (msg.what){
            // Sent by notifyProcess after it has changed a device's fields, so the grid redraws
            // from them.
            case 0:
                adapter.notifyDataSetChanged();
                break;
            case 1:
                // arg1 is the device's index in clientArrayList, passed on as device_position; the
                // result comes back through onActivityResult with request code 0.
                Intent intent = new Intent(getContext(), SmartDoorFunctionDlg.class);
                intent.putExtra("device_position", msg.arg1);
                startActivityForResult(intent, 0);
                break;
            case 2:
                byte[] buffer = bundle.getByteArray("notify");
                // arg1 is the index of the client that produced the notify bytes.
                notifyProcess(buffer,msg.arg1);
                break;
            case SSUDPConst.SSUDP_MSG_STREAM:
                byte[] frame = bundle.getByteArray("stream");
                // A frame for an index past the end of the client list is dropped.
                if(msg.arg1 >= SSUDPClientGroup.clientArrayList.size())
                    return;
                int lens = frame.length;
                if(frame[0] == SSUDPConst.TAGID_NOTIFY && lens == 16){

                }
                break;
            case SSUDPConst.SSUDP_MSG_EVENT:
                adapter.notifyDataSetChanged();
                break;
            case 3:
                    showUpdateDialog();
                break;
            case SYWBle.BLE_MSG_FIND_DEVICE://检测到新的设备
                if(  bundle != null && bundle.getByteArray("BLE_NAME") != null ){
                    // The advertised name is read as text in the default charset and cut to its
                    // first 16 characters to match the stored cid; a 20-character name keeps
                    // characters 0 to 15. Only the first matching client is marked.
                    String strcid = new String(bundle.getByteArray("BLE_NAME"));
                    if(strcid.length() > 16){
                        strcid = strcid.substring(0,16);
                    }
                    for (int index = 0; index < ssudpClientGroup.clientCounts(); index++) {
                        SSUDPClient client = SSUDPClientGroup.clientArrayList.get(index);
                        if (strcid.equals(client.clientCfg.strcid)) {
                            client.bleDevice.bleConnected = true;
                            client.bleDevice.strstatus = getString(R.string.str_blefinddevice);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case SYWBle.BLE_MSG_DEVICE_DELETE://蓝牙连接断开
                {
                    // Unlike BLE_MSG_FIND_DEVICE, this case assumes the bundle and its BLE_NAME
                    // bytes are present.
                    String strcid = new String(bundle.getByteArray("BLE_NAME"));
                    if(strcid.length() > 16){
                        strcid = strcid.substring(0,16);
                    }
                    for (int index = 0; index < ssudpClientGroup.clientCounts(); index++) {
                        SSUDPClient client = SSUDPClientGroup.clientArrayList.get(index);
                        if (strcid.equals(client.device.strcid)) {
                            client.bleDevice.bleConnected = false;
                            client.bleDevice.strstatus = " ";
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * 界面显示
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        notify = new SSUDPClientNotify();
        isUpdate = false;
        ssudpUpdate = SSUDPUpdate.getInstance();

        mp = new MediaPlayer();
        // Made on the main thread, so handleMessage and messageProcess run there and may touch the
        // adapter and views directly.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 在这里可以进行UI操作
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // case 3 of messageProcess opens the dialog that reads appVer and appUrl from this object.
        appUpdate= new AppUpdate(mhandler ,getContext());
        isUpdate = false;

        View view = inflater.inflate(R.layout.cameragridview, container, false);
        ssudpClientGroup = SSUDPClientGroup.getInstance();
        // Every client gets this handler before any client is asked to process with
        // CALLTYPE_PUSH_MSG.
        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            SSUDPClientGroup.clientArrayList.get(i).registerMsgHandle(mhandler);
        }
        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            SSUDPClientGroup.clientArrayList.get(i).processStream(SSUDPClient.CALLTYPE_PUSH_MSG);
        }
        listView = (GridView) view.findViewById(R.id.camGridView);
        // The adapter starts with no list of its own and gets the handler so that a tap can post
        // case 1 back here.
        adapter = new CameraGridViewAdapter(getActivity(), null);
        adapter.handler = mhandler;
        listView.setAdapter(adapter);
        // Found and lost BLE devices arrive as BLE_MSG_FIND_DEVICE and BLE_MSG_DEVICE_DELETE on
        // mhandler.
        ble = SYWBle.getInstance(getContext());
        ble.setHandler(mhandler);
        ble.scanEnable(true);

        return view;
    }

    /**
     * 提示升级
     */

    private void showUpdateDialog(){
        // The dialog can't be dismissed without a choice; OK downloads only when external storage
        // is mounted and otherwise does nothing, and Cancel does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("APP更新");
        builder.setMessage("有新版本:"+appUpdate.appVer + " 可以更新,需要更新吗?");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                //有SD卡时才下载文件
                if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
                    appUpdate.downFile( appUpdate.appUrl);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        builder.create().show();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView makes a new player each time, so this view's player is released with it.
        mp.release();
        mp = null;
    }
    @Override
    public void onPause() {
        super.onPause();
        // The handler is detached before scanning stops, so BLE results don't reach a paused
        // fragment; onResume does the reverse.
        ble.setHandler(null);
        ble.scanEnable(false);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Reattaches this fragment's handler to every client and to the scanner, then redraws the
        // tiles.
        ssudpClientGroup = SSUDPClientGroup.getInstance();
        for (int i = 0; i < ssudpClientGroup.clientCounts(); i++) {
            SSUDPClientGroup.clientArrayList.get(i).registerMsgHandle(mhandler);
        }
        ble.setHandler(mhandler);
        ble.scanEnable(true);
        adapter.notifyDataSetChanged();
        Log.e("main","onResume end");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("main","onActivityResult");
        for (int i = 0; i < SSUDPClientGroup.clientArrayList.size(); i++) {
            SSUDPClient client = SSUDPClientGroup.clientArrayList.get(i);
           // With result code 32768 every client is marked as read: the local id catches up to the
           // remote one and the alarm title is cleared.
           if(resultCode == 32768){
                   client.device.localMsgid = client.device.remoteMsgid;
                   client.device.strAlarmTitle = "";
           }
            SSUDPClientGroup.clientArrayList.get(i).registerMsgHandle(mhandler);
        }
        adapter.notifyDataSetChanged();
    }



    //播放文件

    MediaPlayer mp;
    Handler mhandler;

    /**
     * Handles a notify packet from client at index. A subdevice notice updates the subdevice
     * state, an info notice updates status and message counts, a push opens the live view and
     * rings.
     */
    void notifyProcess(byte[] buffer,int index){
        // A notice for an index no longer in the list is ignored.
        if(index >=SSUDPClientGroup.clientArrayList.size())
            return;
        SSUDPClient client = SSUDPClientGroup.clientArrayList.get(index);
        notify.byte2member(buffer, buffer.length);
        if(notify.cmd == SSUDPConst.MSG_NOTIFY_SUBDEV){//防盗
            TX433 tx433 = new TX433();
            // A failed parse clears tx433 rather than keeping the previous subdevice state.
            if(tx433.parseSubdeviceNotify(buffer, notify.msgOffset, notify.msgLens)){
                client.tx433 = tx433;
            }else{
                client.tx433 = null;
            }
        }else if(notify.cmd == SSUDPConst.MSG_NOTIFY_INFO){

            try {
                // getLensAngle searches up to an end position, not a length.
                client.device.lensAngle =  ssudpUpdate.getLensAngle(notify.buffer, notify.msgOffset, notify.msgOffset + notify.msgLens);
            }catch (NumberFormatException e){
                client.device.lensAngle = 0;
            }
            // ssudpUpdate is a shared singleton, so context and mClient are set just before
            // isNeedUpdate reads them; the version string is refreshed whether or not a check ran.
            synchronized (this){
                if( !isUpdate) {
                    isUpdate= true;

                    ssudpUpdate.context = getContext();
                    ssudpUpdate.mClient = client;
                    boolean needUpdate = ssudpUpdate.isNeedUpdate(notify.buffer, notify.msgOffset, notify.msgLens);
                    if (!needUpdate)
                        isUpdate = false;
                    else
                        startActivity(new Intent(getContext(), UpdateApp.class));
                }
                client.device.version = "VER:"+ ssudpUpdate.getVersion(notify.buffer, notify.msgOffset, notify.msgLens);
            }
            client.device.remoteMsgid = notify.msgid;
            // The local id is pulled down to the remote one when it is ahead or still 0, then
            // saved as "msgid=N". Local 0 with remote 7 becomes 7 with no alarm.
            if(client.device.localMsgid > client.device.remoteMsgid|| client.device.localMsgid == 0 ){
                client.device.localMsgid = client.device.remoteMsgid;
                DataBase.getInstance().updateDevice(client.clientCfg.strcid,String.format("msgid=%d",client.device.localMsgid));
            }
            mhandler.sendEmptyMessage(0);
            if( client.device.remoteMsgid != client.device.localMsgid ){
                if(client.device.remoteMsgid < client.device.localMsgid)   {
                    client.device.remoteMsgid = client.device.localMsgid;
                }
                // Local 5 with remote 8 gives msgcnt 3, a title of str_alarmtitle + "3]", then
                // vibration and sound.
                int msgcnt = client.device.remoteMsgid - client.device.localMsgid;
                if(msgcnt > 0)
                    client.device.strAlarmTitle = getString(R.string.str_alarmtitle) +msgcnt+"]";
                else
                    client.device.strAlarmTitle = "";
                // An IOException from setDataSource or prepare is only logged; the vibration has
                // already started.
                try {
                    //打开震动和声音
                    if (mp != null) {
                        //震动
                        Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        // Durations in milliseconds alternating off and on, starting with a 500 ms
                        // pause: four 1000 ms pulses over 6.5 s in all.
                        long[] pattern = { 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500 };   // 停止 开启 停止 开启
                        vib.vibrate(pattern, -1);           //-1不重复
                        if (mp.isPlaying()) {
                            mp.stop();
                        }
                        // reset puts the player back in the idle state, the only state where
                        // setDataSource may be called again; a playing sound is stopped first.
                        mp.reset();
                        /*设置声音文件的路径*/
                        mp.setDataSource(getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        mp.prepare(); /*使之进入就绪状态*/
                        mp.start();
                    }
                } catch (IOException e) {
                    Log.e("main", "alarm sound", e);
                }
            }
        }else if(notify.cmd == SSUDPConst.MSG_NOTIFY_PUSH){
            try {
                // A push opens the live view for the same device index and plays the notification
                // sound, without vibrating.
                Intent intent = new Intent(getContext(), RealView3DJetway.class);
                intent.putExtra("device_position", index);
                startActivity(intent);
                //播放声音
                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                    mp.reset();
                    /*设置声音文件的路径*/
                    mp.setDataSource(getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mp.prepare(); /*使之进入就绪状态*/
                    mp.start();
                }
            } catch (IOException e) {
                Log.e("main", "call sound", e);
            }

        }


    }
}
