/*
 * Loads a device's alarm settings, shows them as a list of rules, and sends edited settings back
 * to the device. On creation it downloads the device's config file through SSUDPFtp. When the
 * download completes, the file is parsed into the static alarmCfg header and the static rule list.
 * A message to the handler then rebuilds the rows that the adapter shows. On MSG_SAVE the header
 * and rules are written back to the same local file and uploaded. The changed sound files are then
 * uploaded one at a time, and only after that is the device told to reload its config.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.AlarmConfig.IVSConfig;
import www.glinkwin.com.glink.realvideo.MonitorAreaRealView;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui_adapter.AlarmRuleListAdapter;

public class Device_safety_setting extends  Fragment implements View.OnClickListener {
    /**
     * Holds the saving dialog while one is shown and is null otherwise, so waitStop can be called
     * any number of times.
     */
    private AlertDialog waitDlg = null;
    /**
     * Set when a save starts and cleared when the upload chain ends or fails to start; a MSG_SAVE
     * that arrives while it is true is ignored.
     */
    boolean isuploading = false;
    /**
     * Each finished transfer (code 1 or -1) starts the next queued sound upload with this same
     * listener. For a queue [a, b]: config done starts a, a done starts b, and b done with code 1
     * sends the update command. Only the code of the last transfer decides whether the command is
     * sent.
     */
    private SSUDPFtp.OnProgressChangeListener mOnupProgress = new SSUDPFtp.OnProgressChangeListener() {
        @Override
        public void OnProgressChange(int code, int progress) {
            switch (code){
                case -1:
                case 1:
                    if(uploadFileArray.size()>0){
                        String filename = uploadFileArray.get(0).toString();
                        int result = mftp.uploadFile(FilePathManager.soundPath+"/"+filename, "/mnt/sdmmc/sound/"+filename,1,mOnupProgress);
                        // A failed start empties the queue, closes the dialog and ends the save,
                        // so a later save starts again.
                        if(result!=0) {
                            waitStop();
                            while (uploadFileArray.size() > 0)
                                uploadFileArray.remove(0);
                            isuploading = false;
                        }else{
                            // The name is removed only after its upload has started, so the queue
                            // holds just the files not yet begun.
                            uploadFileArray.remove(0);
                        }
                    }else{
                        // A final code of -1 closes the dialog without asking the device to
                        // reload.
                        if(code==1){
                            updateAlarmConfig();
                        }
                        waitStop();
                        isuploading = false;
                    }
                    break;
                default:break;
            }

        }
    };
    /**
     * Holds the sound file names waiting for upload, in rule order; a save adds a name only when
     * it differs from that rule's oldSoundName.
     */
    ArrayList<String> uploadFileArray = new ArrayList<String>();
    private int ftpprogress=0;
    /**
     * Download callback: every code other than 1 is ignored, so a failed download leaves the rule
     * list as emptied in onCreateView.
     */
    private SSUDPFtp.OnProgressChangeListener mOnProgress = new SSUDPFtp.OnProgressChangeListener() {
        @Override
        public void OnProgressChange(int code, int progress) {
            switch (code){
                case 1://下载完成！
                    readAlarmConfigFile();
                    updateRuleList();
                    break;
                default:break;
            }

        }
    };
    /**
     * Static, so getIVSPoint and other screens share the same header data as every instance of
     * this fragment.
     */
    static IVSConfig alarmCfg = new IVSConfig();
    ListView listView;
    /**
     * Rules in file order, kept index-aligned with rule_list; it is created on the first
     * onCreateView and emptied on each later one.
     */
    static ArrayList<AlarmRule> ivsAlarmRuleArray;
    /**
     * One map per rule for the adapter, rebuilt from ivsAlarmRuleArray whenever message 0 is
     * handled.
     */
    private List<Map<String,Object>> rule_list;
    int device_position;
    private AlarmRuleListAdapter adapter;
    SSUDPClient mClient;
    SSUDPFtp mftp;
    /**
     * Keeps the shown dialog in waitDlg so that waitStop, called from the upload callback, can
     * dismiss it.
     */
    protected void waitDialog(){
        waitDlg = new AlertDialog.Builder(getContext())
                .setTitle(null).setMessage("正在保存，请稍后...").setNegativeButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
    protected void waitStop(){
        if(waitDlg!=null){
            waitDlg.dismiss();
            waitDlg = null;
        }

    }
    /**
     * Sent only after the last upload in a save has reported code 1.
     */
    void updateAlarmConfig(){
        mClient.sendCommand(SSUDPConst.TAGID_CMD_UPDATE_ALARMCFG);
    }

    /**
     * Runs on the handler's thread: MSG_SAVE starts a save, 0 rebuilds every row, and 1 only
     * redraws the list.
     */
    void messageProcess(Message msg){
        Map<String,Object> map;
        switch (msg.what){
            case MSG_SAVE:
                if(!isuploading) {
                    isuploading = true;
                    // Each buffer is filled from its fields first, because the file is the header
                    // buffer followed by each rule's buffer back to back, which is the layout
                    // readAlarmConfigFile expects.
                    alarmCfg.member2byte();
                    for(int i=0;i<ivsAlarmRuleArray.size();i++)
                        ivsAlarmRuleArray.get(i).member2byte();
                    File saveFile = new File(FilePathManager.rtmsgCfgName);
                    try {
                        // The old file is removed so the new one holds only this save's bytes.
                        if (saveFile.isFile()) {
                            saveFile.delete();
                        }
                        saveFile.createNewFile();
                        FileOutputStream outstream = new FileOutputStream(saveFile);
                        outstream.write(alarmCfg.buffer);
                        for (int i = 0; i < ivsAlarmRuleArray.size(); i++) {
                            AlarmRule ar = ivsAlarmRuleArray.get(i);
                            outstream.write(ar.buffer);
                            // A rule's sound is queued only when it has a name that changed since
                            // the last load or save; oldSoundName is updated here so the next save
                            // skips it.
                            if (ar.soundName.length() > 0) {
                                if (!ar.oldSoundName.equals(ar.soundName)) {
                                    ar.oldSoundName = ar.soundName;
                                    uploadFileArray.add(ar.soundName);
                                }
                            }
                        }
                        outstream.close();
                        // The config file goes first; its progress callback then uploads the
                        // queued sounds. The dialog shows before the upload starts, since a short
                        // upload can end, and close the dialog, before this call returns.
                        waitDialog();
                        int result = mftp.uploadFile(FilePathManager.rtmsgCfgName, "/mnt/sdmmc/rtmsg/rtmsg.cfg", 1, mOnupProgress);
                        if (result != 0) {
                            waitStop();
                            while(uploadFileArray.size()>0)
                                uploadFileArray.remove(0);
                            isuploading = false;
                        }
                    }catch(IOException e){
                        // Nothing was saved, so the sounds queued so far count as unsent again.
                        for (int i = 0; i < ivsAlarmRuleArray.size(); i++) {
                            if (uploadFileArray.contains(ivsAlarmRuleArray.get(i).soundName))
                                ivsAlarmRuleArray.get(i).oldSoundName = " ";
                        }
                        while(uploadFileArray.size()>0)
                            uploadFileArray.remove(0);
                        isuploading = false;
                    }
                }
                break;
            // Rebuilds every row. The funmask bits are stored as masked values, not booleans: for
            // funmask 5, ruleenable is 1, soundenable is 4 and msgpush is 0.
            case 0:
                // The list is emptied in place because the adapter holds this same list object.
                while(rule_list.size()>0)
                    rule_list.remove(0);
                for(int i=0;i<ivsAlarmRuleArray.size();i++) {
                    map = new HashMap<String, Object>();
                    AlarmRule alarm = ivsAlarmRuleArray.get(i);
                    map.put("week", alarm.week_bit);
                    map.put("starttime", alarm.time_start);
                    map.put("endtime", alarm.time_end);
                    map.put("ivstype", alarm.alarm_mode);
                    map.put("soundrep",alarm.replay_cnt);
                    map.put("soundname",alarm.soundName);
                    map.put("ruleenable",alarm.funmask&1);
                    map.put("soundenable",alarm.funmask&4);
                    map.put("msgpush",alarm.funmask&2);
                    rule_list.add(map);
                }
                adapter.notifyDataSetChanged();
                break;
            // The caller has already removed the row, so the list only needs to redraw.
            case 1:
                adapter.notifyDataSetChanged();
                break;
        }
    }
    /**
     * Kept apart from 0 and 1, the other message codes that messageProcess handles.
     */
    public static final int MSG_SAVE=0x60;
    public Handler handler;
    /**
     * Returns the list held by alarmCfg itself, so changes the caller makes are written by the
     * next save.
     */
    public static ArrayList<Point> getIVSPoint(){
        return alarmCfg.ivs_region;
    }
    /**
     * Needs onCreateView to have run once, since the list is created there; the rows show the new
     * rule only after message 0, for example from onActivityResult.
     */
    public static void  addAlarmRule(AlarmRule alarm){
        ivsAlarmRuleArray.add(alarm);
    }
    public static  AlarmRule getAlarmRule(int index){
        return ivsAlarmRuleArray.get(index);
    }
    /**
     * The handler is created before the download starts because the download callback posts to it.
     * The static rule list is emptied so that rules from a previous device do not remain.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_safety_setting, container, false);
        // The arguments must carry device_position, which initFtp uses as an index into
        // SSUDPClientGroup.clientArrayList.
        device_position = this.getArguments().getInt("device_position");
        ((TextView)view.findViewById(R.id.alarmRuleAdd)).setOnClickListener(this);
        ((RelativeLayout)view.findViewById(R.id.alarmAreaSet)).setOnClickListener(this);
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        if(ivsAlarmRuleArray==null)
            ivsAlarmRuleArray = new ArrayList<AlarmRule>();
        else
            while (ivsAlarmRuleArray.size() > 0)
                ivsAlarmRuleArray.remove(0);
        initFtp(device_position);
        getAlarmConfigFile();

        rule_list = new ArrayList<Map<String, Object>>();
        listView = (ListView)view.findViewById(R.id.ruleListView);
        adapter = new AlarmRuleListAdapter(getActivity(),rule_list);
        listView.setAdapter(adapter);
        adapter.setEditButtonClickListener(mOnEditButtonClick);
        return view;
    }
    /**
     * Posts message 0 so the rebuild runs on the handler's thread, since this is called from the
     * FTP callback as well as from onActivityResult.
     */
    void updateRuleList(){
        handler.sendEmptyMessage(0);

    }
    void initFtp(int device_pos){
        mClient = SSUDPClientGroup.clientArrayList.get(device_pos);
        mftp = new SSUDPFtp(mClient);
    }
    /**
     * Downloads the device's config into the local rtmsgCfgName file; mOnProgress parses it once
     * the download completes.
     */
    void getAlarmConfigFile(){
        int result = mftp.downLoadFile(FilePathManager.rtmsgCfgName,"/mnt/sdmmc/rtmsg/rtmsg.cfg",0, mOnProgress);
        if(result != 0){
        }
    }

    /**
     * Empties only the rules; alarmCfg keeps its values.
     */
    void defaultIVSConfig(){
        while(ivsAlarmRuleArray.size()>0)
            ivsAlarmRuleArray.remove(0);
    }
    /**
     * Reads the header and then fixed-size rule records until a read comes back short. If the
     * header is short, it returns with no rules and alarmCfg unchanged. A partial trailing record
     * is dropped. Setting oldSoundName to soundName keeps sounds that are already on the device
     * out of the next upload.
     */
    void readAlarmConfigFile(){
        FileInputStream fp = null;
        while(ivsAlarmRuleArray.size()>0)
            ivsAlarmRuleArray.remove(0);

        try {
            fp = new FileInputStream(FilePathManager.rtmsgCfgName);
            try {
                if(fp.read(alarmCfg.buffer)==alarmCfg.buffer.length){
                    alarmCfg.byte2member();
                }else{
                    return;
                }
                while(true){
                    AlarmRule alarmrule = new AlarmRule(getContext());
                    if(fp.read(alarmrule.buffer)==alarmrule.buffer.length){
                        alarmrule.byte2member();
                        alarmrule.oldSoundName = alarmrule.soundName;
                        ivsAlarmRuleArray.add(alarmrule);
                    }else
                        break;
                }
            } catch (IOException e) {
            }
        } catch (FileNotFoundException e) {

        }
    }
    public void setSaveButtonClickListener(Device_Setting device_setting ){
        device_setting.setOnsaveDeviceInfoListener(mOnSaveDeviceInfo);
    }

    private Device_Setting.onSaveDeviceInfo mOnSaveDeviceInfo = new Device_Setting.onSaveDeviceInfo() {
        @Override
        public void saveDeviceInfo() {
        }
    };



    /**
     * Any result, from the area view or the rule dialog, rebuilds the rows from the static rule
     * list those screens share.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        updateRuleList();
    }
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.alarmAreaSet:
                intent = new Intent(getContext(), MonitorAreaRealView.class);
                intent.putExtra("device_position",device_position);
                startActivityForResult(intent, 0);
                break;
            case R.id.alarmRuleAdd:
                intent = new Intent(getContext(),AlarmRuleSetDlg.class);
                // The extra "device_position" carries -1 here and a rule index in the edit path,
                // so the same key serves both cases.
                intent.putExtra("device_position",-1);
                startActivityForResult(intent,0);
                break;
        }

    }
    /**
     * A btnIdx of 0 opens the rule dialog for that index. Any other value removes the same index
     * from both lists to keep them aligned. A removal reaches the device only with the next save.
     */
    private AlarmRuleListAdapter.OnEditButtonClickListener mOnEditButtonClick = new AlarmRuleListAdapter.OnEditButtonClickListener() {
        @Override
        public void OnEditButtonClick(int btnIdx, int index) {
            if(btnIdx==0){
                Intent intent = new Intent(getContext(),AlarmRuleSetDlg.class);
                intent.putExtra("device_position",index);
                startActivityForResult(intent,1);
            }else{
                ivsAlarmRuleArray.remove(index);
                rule_list.remove(index);
                handler.sendEmptyMessage(1);
            }
        }
    };


}
