/*
 * Shows one device's push-message list and keeps it in step with the device. onCreate picks the
 * client from the "device_position" extra, fills the list from the database and starts fetching
 * the remote rtmsg.lst. mOnProgress receives every transfer's result: on its first success it
 * parses that file into the database and reloads the list, then it fetches missing snapshot photos
 * one per callback. The adapter and SYWNetMedia post to the shared handler, and messageProcess
 * turns those messages into refreshes, deletions, one-at-a-time video downloads and playback.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.SYWMedia.SYWNetMedia;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ssudp.SSUDPRTMSG;
import www.glinkwin.com.glink.ui_adapter.PushMsgListAdapter;

public class PushMessageList extends Activity implements View.OnClickListener{

	private ListView listView;
	private List<Map<String,Object>> msg_list;
	private PushMsgListAdapter adapter;//自定义适配器
	private int clientIndex;
	SYWNetMedia netMedia;
	SSUDPClient mClient;
	SSUDPFtp mftp;
	String listFileName;
	public static final int MSG_DOWNLOAD=0x60;
	public static final int MSG_DELETE=0x61;
	public static final int MSG_PLAYVIDEO=0x62;
	
	Handler handler;
	
	
	boolean isdownloading=false;
	String camPhotoPath;
	String camVideoPath;
	int playerIndex;
	int downloadIndex=0;
	private boolean islist=true;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushmsglist);
		findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
		clientIndex=getIntent().getIntExtra("device_position", 0);
		mClient = SSUDPClientGroup.clientArrayList.get(clientIndex);
		camPhotoPath = FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid);
		camVideoPath = FilePathManager.getCamVideoPath(mClient.clientCfg.strcid);
		mftp=new SSUDPFtp(mClient);
		// When the device reports a newer message id than the stored one, opening this screen
		// counts as seeing it: the local id catches up, the alarm title is cleared and the id is
		// saved to the device row.
		if(mClient.device.remoteMsgid!=mClient.device.localMsgid){
			mClient.device.localMsgid=mClient.device.remoteMsgid;
			mClient.device.strAlarmTitle="";
			DataBase.getInstance().updateDevice(mClient.clientCfg.strcid, String.format("msgid=%d", mClient.device.remoteMsgid));
		}
		
			downloadIndex=0;
			islist=true;
			handler=new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					
					messageProcess(msg);
					super.handleMessage(msg);
					
				}
			};
			netMedia=new SYWNetMedia(mClient);
			netMedia.handler=handler;
			TextView textView = (TextView) this.findViewById(R.id.textViewBack);
			textView.setOnClickListener(this);

			/*
			 *ListView数据，从数据库读取
			 *Map中的键 相当于 列名称,比如imageName表示图片名称
			 */
			msg_list = DataBase.getInstance().getPushMsgList(mClient.clientCfg.strcid);
			listView=(ListView) findViewById(R.id.msgListView);
			adapter=new PushMsgListAdapter(this,msg_list,mClient.clientCfg.strcid,handler);
			listView.setAdapter(adapter);
			
			listFileName = FilePathManager.getRtmsgPath(mClient.clientCfg.strcid)+"/rtmsg.lst";
			// Local target first, remote path second; the outcome arrives later through
			// mOnProgress, so a nonzero return only logs and the database list stays shown.
			if(mftp.downLoadFile(listFileName, "/mnt/sdmmc/rtmsg/rtmsg.lst",0,mOnProgress) !=0)
			{
				Log.e("PushMessageList", "downLoadFile err");
			}
			handler.sendEmptyMessage(0);
			
			
	}
	/**
	 * Every download in this class passes this same listener, so it hears about the list file and
	 * each photo; only codes 1 and -1 do anything.
	 */
	private SSUDPFtp.OnProgressChangeListener mOnProgress = new SSUDPFtp.OnProgressChangeListener() {
		
		@Override
		public void OnProgressChange(int code, int ratio) {
			switch(code){
			case -1:
			case 1:
			{
				// islist is true until the first success, which is the rtmsg.lst fetch; clearing
				// it stops later photo completions from re-parsing. Message 2 rebuilds the adapter
				// because msg_list is now a new object.
				if(code==1&&islist)
				{
					downloadIndex=0;
					islist=false;
					rtmsglstFileToDatabase();
					msg_list = DataBase.getInstance().getPushMsgList(mClient.clientCfg.strcid);
					handler.sendEmptyMessage(2);		
				}
				handler.sendEmptyMessage(0);
				
		// Resumes the photo scan where the last callback stopped. With three rows, where row 0's
		// photo exists and row 1's is missing: row 0 is skipped, row 1's fetch starts, the index
		// becomes 2 and the loop breaks. That fetch's completion re-enters here at row 2; a fetch
		// that fails to start falls through to the next row.
		while(downloadIndex<msg_list.size()){
					
					
					Map<String, Object> info = msg_list.get(downloadIndex);
					String imageName = info.get("imageName").toString();
					
					
					File file = new File(camPhotoPath+"/"+imageName);
					// A name whose canonical path leaves the photo directory, such as one
					// containing "../", is skipped.
					if(!file.exists() && isInsideDir(new File(camPhotoPath), file))
					{			
						
							if(mftp.downLoadFile(camPhotoPath+"/"+imageName, "/mnt/sdmmc/usr/camphoto/"+imageName,0,mOnProgress) ==0)
							{
						
								downloadIndex++;
								Log.e("PushMessageList", "downLoadFile:"+imageName);
								break;
							}
					}
					downloadIndex++;
				}
			}
			default:
				break;
			}
		}
	};
	

	
	
	void messageProcess(Message msg)
	{
		switch(msg.what)
		{
		case 0:
			adapter.notifyDataSetChanged();
			break;
		case 2:
			adapter=new PushMsgListAdapter(this,msg_list,mClient.clientCfg.strcid,handler);
			listView.setAdapter(adapter);
			break;
			
		// Only one video download runs at a time; later requests are ignored until message
		// MSG_DOWNLOAD_FRAMES_OK or MSG_DOWNLOAD_FRAMES_ERROR clears isdownloading.
		case MSG_DOWNLOAD:
			if(isdownloading==false)
			{
				isdownloading=true;
				playerIndex=msg.arg1;
			
				Map<String,Object> info = msg_list.get(msg.arg1);
				info.put("isdownload", true);
				
				// date is in seconds; multiplying by 1000L yields long milliseconds, so a value
				// like 1600000000 cannot overflow int. MSG_PLAYVIDEO rebuilds this exact file
				// name, so both formats must stay identical.
				long mtime=Integer.parseInt(info.get("date").toString())*1000L;
				SimpleDateFormat sDateFormat   =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(mtime); 
				adapter.notifyDataSetChanged();
				netMedia.downloadVideoFrames(Integer.parseInt(info.get("filedate").toString()),Integer.parseInt(info.get("date").toString()),750,camVideoPath+"/报警-"+date+".avi");
			}
			
			break;
		case MSG_DELETE:
		{
			
			Toast.makeText(getApplicationContext(),"已删除!",Toast.LENGTH_SHORT).show();
			
			// Removes the row from the shown list only; arg1 must still match the row the adapter
			// reported.
			msg_list.remove(msg.arg1);
			
			adapter.notifyDataSetChanged();
		}
			break;
			
		case MSG_PLAYVIDEO:
			Map<String,Object> info = msg_list.get(msg.arg1);
			
			long mtime=Integer.parseInt(info.get("date").toString())*1000L;
			SimpleDateFormat sDateFormat   =   new   SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
			String date = sDateFormat.format(mtime); 
			// The row is marked read in memory and in the database, keyed by its date string, even
			// when no video exists yet; the player starts only if the file is on disk.
			info.put("read", "1");
			DataBase.getInstance().updatePushMsg(mClient.clientCfg.strcid, info.get("date").toString(),"read=1");
			adapter.notifyDataSetChanged();
			
			File file = new File(camVideoPath+"/报警-"+date+".avi");
			if(file.exists()){
				Intent intent = new Intent(this, AviFilePlayer.class);
				intent.putExtra("fileName",camVideoPath+"/报警-"+date+".avi");
				startActivity(intent);
			}
			break;
			
			//下载结束: 成功则播放, 失败则提示
		case SYWNetMedia.MSG_DOWNLOAD_FRAMES_OK:
		case SYWNetMedia.MSG_DOWNLOAD_FRAMES_ERROR:
			isdownloading=false;
			// Every row's isdownload mark is cleared, not just playerIndex's.
			for(int i=0;i<msg_list.size();i++)
			{
				Map<String,Object> infos = msg_list.get(i);
				infos.put("isdownload", false);
			}
			adapter.notifyDataSetChanged();
			if(msg.what==SYWNetMedia.MSG_DOWNLOAD_FRAMES_OK){
	
				// Playback goes through MSG_PLAYVIDEO with the remembered row, so the file name is
				// derived the same way as when it was written.
				Message msgs = Message.obtain();					
				msgs.what = MSG_PLAYVIDEO;
				msgs.arg1 =playerIndex;
				handler.sendMessage(msgs);
				
			}else{
				Toast.makeText(getApplicationContext(),"下载失败!,文件已过期",Toast.LENGTH_SHORT).show();
				
			}
			
			break;
			
		default:
			break;
		}
		
	}
	/**
	 * Reads fixed-size records the length of rtmsg.buffer, decoding and inserting each; the first
	 * short read ends the loop, so a trailing partial record is dropped. A missing file or read
	 * error just stops, and 0 is returned in every case.
	 */
	int rtmsglstFileToDatabase()
	{
		FileInputStream fp;
		try {
			fp = new FileInputStream(listFileName);
			try {
				SSUDPRTMSG rtmsg = new SSUDPRTMSG();
				while (rtmsg.buffer.length == fp.read(rtmsg.buffer)) 
				{
					
					rtmsg.buffer2member();
					
					
					insert2Database(rtmsg);	
				}
				fp.close();
			} catch (IOException e) {

			}
		} catch (FileNotFoundException e) {
			
		}
		
		return 0;
	}
	
	/**
	 * Canonical paths resolve ".." before comparing; the appended separator keeps a base of
	 * /x/photo from accepting /x/photo2/a.jpg. An IOException counts as outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	int insert2Database(SSUDPRTMSG rtmsg) {

			DataBase.getInstance().pushMsgInsert(mClient.clientCfg.strcid, rtmsg.file_date, 0, 0, 0, rtmsg.type, rtmsg.date, rtmsg.video_offset, rtmsg.msgtext,
					rtmsg.imageName,rtmsg.videoName);
		
		return 0;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.textViewBack:
			setResult(32768);
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		netMedia.destroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		netMedia.resume();
	}
}
