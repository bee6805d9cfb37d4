/*
 * Browses the device's storage below /mnt/sdmmc/usr and deletes or downloads files there. lsdir
 * streams entries to mGetFileName, which posts each as message 15 and the end as 16; only
 * myHandler adds to or empties list, which the adapter shows. Clicking a row changes pathName,
 * deep and pathLens and posts 9, which empties the list and lists the new path, while isFtping
 * blocks another listing. Download progress and completion arrive through mOnProgress and are
 * shown on downloadSelectRow.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui_adapter.FileListAdapter;
import www.glinkwin.com.glink.wifiapcamera.TimeSyn;

public class RemoteFileListMgr extends Fragment implements View.OnClickListener,FileListAdapter.CheckboxListener
{
	private View view;

	final private String TAG = "FileList_Mgr";
	private List<HashMap<String, Object>> list;
	private ListView listView;
	private FileListAdapter adapter;
	private CheckBox box;

	private ImageView img_download;
	private Button btn_download;
	private Button btn_videoCur;
	private boolean exit = false;
	private boolean isAllChecked = false;
	private Button switch_to_myDownloadMgr;
	private TimeSyn timeSyn;
	private TextView tv_back_to_camlist;

	private SSUDPClient mCLient;
	private SSUDPFtp ssudpFtp;
	
	
	private String pathName="/mnt/sdmmc/usr";	
	private String prevName="";	
	/**
	 * pathLens[d] is pathName's length at depth d, for cutting back on "..", so navigation holds
	 * up to 30 levels. From /mnt/sdmmc/usr (14 characters) into video: pathLens[0]=14, deep=1;
	 * ".." then keeps the first 14 characters.
	 */
	private int[] pathLens = new int[30];
	private int deep=0;
	private boolean isFtping = false;
	private String mDir;

	public RemoteFileListMgr(SSUDPClient client,SSUDPFtp ftp){
		mCLient = client;
		ssudpFtp = ftp;
	}
	
	// 远端路径去掉"/mnt/sdmmc/usr"前缀后映射到本地用户目录
	private String localPath(String name){
		// The prefix is 14 characters: pathName /mnt/sdmmc/usr/video and name a.avi give the user
		// path plus /video/a.avi. pathName never loses the prefix, because ".." never cuts below
		// pathLens[0].
		return FilePathManager.getInstance().getUsrPath(mCLient.clientCfg.strcid) + pathName.substring(14)+"/"+name;
	}
	
	/**
	 * Canonical comparison rejects a remote name whose "../" parts would land outside the local
	 * user directory; the appended separator keeps a sibling such as usr2 from matching.
	 */
	private boolean isInsideUsrPath(String path){
		try {
			String basePath = new File(FilePathManager.getInstance().getUsrPath(mCLient.clientCfg.strcid)).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.activity_filemgr_remote, container, false);
		view.findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
		
		list = new ArrayList<HashMap<String, Object>>();
		
		
		// Recording the root length makes ".." at depth 0 keep pathName at the root.
		pathLens[0]=pathName.length();

		initView();

		adapter = new FileListAdapter(getActivity(), list);
		adapter.setCheckboxListener(this);
		listView.setAdapter(adapter);
		adapter.setOnItemClickListener(mOnItemClick);
		
		ssudpFtp.lsdir(pathName,mGetFileName);
		return view;
		
	}
	
	private void initView()
	{
	
		listView = (ListView) view.findViewById(R.id.filelist);

		img_download = (ImageView) view.findViewById(R.id.img_download);
		img_download.setOnClickListener(this);
		ImageView img_delete = (ImageView) view.findViewById(R.id.img_delete);
		img_delete.setOnClickListener(this);
	}
		
	final private SSUDPFtp.getFileNameListener mGetFileName = new SSUDPFtp.getFileNameListener() {

		@Override
		public void getFileName(int code, SSUDPFtp.FileAttrib attrib) 
		{	
			// Each callback hands one entry to the UI thread; a null attrib signals the end of the
			// listing and allows navigation again.
			if(code == 0 && attrib!=null){

			// Flags are "yes"/"no" strings because this class compares them with
			// toString().equals.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("filename", attrib.name);
			map.put("deep", deep);
			if (attrib.isdir == 1) 
			{
				map.put("isdir", "yes");
			}
			else 
			{
				map.put("isdir", "no");
			}
			map.put("filesize", attrib.fsize);
			map.put("ctime", attrib.ctime);
			map.put("isChecked", "no");
			map.put("isDownloading", "no");
			map.put("process",0);
			// The map travels as msg.obj, so list is changed on the handler's thread rather than
			// in this callback.
			myHandler.obtainMessage(15, map).sendToTarget();
			}			
			if(attrib==null)
			{
				myHandler.sendEmptyMessage(16);
				isFtping =false;
			}
		}

	};

	final private FileListAdapter.OnItemClickListener mOnItemClick = new FileListAdapter.OnItemClickListener() 
	{	
		@Override
		public void OnItemClick(int position, String name)
		{
			// isFtping blocks a new navigation until the current listing has finished; a running
			// download blocks it too, since the file service lists nothing while it is busy.
			if(!isFtping)
			{
				if(ssudpFtp.isBusy()){
					Toast.makeText(getContext(), "文件服务忙!",Toast.LENGTH_LONG).show();
					return;
				}
				isFtping=true;
				if(name.equals("..")){
					if (deep > 0)
					{
						--deep;				
					}
					pathName=pathName.substring(0,pathLens[deep]);	
				}
				else{
					pathLens[deep]=pathName.length();
					++deep;
					prevName = name; 
					pathName +="/"+name;
				}
				// isFtping stays true until the new listing's closing null entry arrives.
				myHandler.sendEmptyMessage(9);
			}
		}
	};
	/** The row whose download runs; a relist drops it from the list, and its marks go nowhere. */
	private HashMap<String, Object> downloadSelectRow = new HashMap<String, Object>();
	private Handler myHandler = new Handler() 
	{		
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 8:
				downloadSelectRow.put("process", ftpprogress);
				adapter.notifyDataSetChanged();
				break;
			case 9:
				// Emptying in place keeps the list object the adapter was built with.
				while(list.size()>0)
				{
					list.remove(0);
				}
				adapter.notifyDataSetChanged();
				ssudpFtp.lsdir(pathName, mGetFileName);
				break;
			case 15:
				list.add((HashMap<String, Object>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 16:		
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	private int ftpprogress = 0;
	final private SSUDPFtp.OnProgressChangeListener mOnProgress = new SSUDPFtp.OnProgressChangeListener() {
		
		@Override
		public void OnProgressChange(int code, int ratio) {
			switch(code){
			case 0:
				// Posting only on change avoids a handler message for every repeated ratio.
				if(ftpprogress!=ratio){
					ftpprogress = ratio;
					myHandler.sendEmptyMessage(8);					
				}
				break;
			case 1:
			case -1:
				
				// The row whose download was started is unchecked, even after a relist changed
				// the rows.
				downloadSelectRow.put("isChecked", "no");
				myHandler.sendEmptyMessage(16);
			default:
			break;
			}
		}
	};
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.img_delete:
			// Checked files are deleted remotely and every file row is unchecked; directory rows
			// are untouched. The relist shows the result.
			for (int i = 0; i < list.size(); i++)
			{
				HashMap<String, Object> map = list.get(i);
				if (map.get("isdir").toString().equals("no"))
				{
					if (map.get("isChecked").toString().equals("yes"))
					{
						ssudpFtp.deleteFile(pathName + "/"
								+ map.get("filename").toString());// 删除文件
						
					}
					map.put("isChecked", "no");
				}
			}
			myHandler.sendEmptyMessage(9);
			break;
			
		case R.id.img_download:{ // 下载		
			if(ssudpFtp.isBusy()){
				Toast.makeText(getContext(), "文件服务忙!",Toast.LENGTH_LONG).show();
				break;
			}
			// Starts at most one download per tap: the first checked file whose local path passes
			// isInsideUsrPath. Other checked rows stay checked for later taps. The cast needs the
			// stored filesize to be a Long.
			for (int i = 0; i < list.size(); i++)
			{
				HashMap<String, Object> map = list.get(i);
				if (map.get("isdir").toString().equals("no"))
				{
					if (map.get("isChecked").toString().equals("yes"))
					{
						
						String local = localPath(map.get("filename").toString());
						if (!isInsideUsrPath(local))
						{
							continue;
						}
						// set first: a short file can finish before downLoadFile returns
						downloadSelectRow = map;
						ssudpFtp.downLoadFile(local 
								,pathName + "/" + map.get("filename").toString(), 
								(Long)map.get("filesize"),mOnProgress);
						break;
					}
				}
			}
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void sendStatu(boolean check,int i) 
	{	
		// The adapter passes a row index into list; only the check flag changes, and both buttons
		// read it later.
		HashMap<String,Object> map = list.get(i);
		if(check)
		{
			map.put("isChecked","yes");
		}
		else 
		{
			map.put("isChecked","no");
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		exit = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		exit = false;
	}
	
}
