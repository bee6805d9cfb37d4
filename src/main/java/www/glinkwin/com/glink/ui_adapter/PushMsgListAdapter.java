/*
 * Shows the push messages of one device id as rows. Each row has the message text plus its
 * formatted time, in red when unread and gray when read, a cover picture from the photo folder, a
 * play button when a video name is present, and a progress bar when "isdownload" is true. Taps do
 * not change the list here. Delete marks the database record and posts MSG_DELETE with the
 * position, while play posts MSG_PLAYVIDEO or MSG_DOWNLOAD depending on whether the expected clip
 * is already on disk. The Handler passed to the constructor acts on those messages.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.PushMessageList;

public class PushMsgListAdapter extends BaseAdapter {
	private List<Map<String, Object>> mDatas;
	private Context mContext; 
	private LayoutInflater mInflater;
	private FileController fileController;
	/**
	 * Device id used to locate the photo and video folders and to key the database update on
	 * delete.
	 */
	private String cid;
	private Handler mHandler;
	
	public PushMsgListAdapter(Context context, List<Map<String, Object>> datas, String strcid, Handler handler){
		this.mDatas = datas;
		this.mContext = context;
		cid = strcid;
		mInflater = LayoutInflater.from(mContext);	
		fileController = FileController.getInstance();
		mHandler = handler;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pushmsg_listitem, parent,
					false);
			// Row height is derived from screen width, e.g. 1080 px gives 1080*72/128 = 607, plus
			// 60 = 667 px.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					fileController.ScreenWidth(mContext)*72/128+60));
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			holder.frame_face = (FrameLayout) convertView
					.findViewById(R.id.frame_face);
			holder.image_play = (ImageView) convertView
					.findViewById(R.id.image_play);
			holder.camera_msg = (TextView) convertView
					.findViewById(R.id.textViewMsgText);
			convertView.setTag(holder);
			// The maximum is set once at inflation; binding below only toggles the bar's
			// visibility.
			holder.progressBar.setMax(100);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// "date" must parse as an int of seconds; the 1000L factor makes the product a long, so
		// values such as 1600000000 don't overflow.
		long ctime = Integer.parseInt(mDatas.get(position).get("date").toString())*1000L;
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(ctime);
		holder.camera_msg.setText(mDatas.get(position).get("msgText").toString() + "  " + date);
		// Only 0 counts as unread; any other integer is shown as read.
		int isread = Integer.parseInt(mDatas.get(position).get("read").toString());
		if(isread == 0) {
			holder.camera_msg.setTextColor(Color.RED);
		} else {
			holder.camera_msg.setTextColor(Color.GRAY);
		}
		boolean isdown = false;
		// The flag is optional, and an absent key means no download is running.
		if(mDatas.get(position).get("isdownload") != null) {
			isdown = (Boolean)mDatas.get(position).get("isdownload");
		}
		// Both keys must be present because toString is called on them; an empty video name hides
		// the play button below.
		String imageName = mDatas.get(position).get("imageName").toString();
		String videoName = mDatas.get(position).get("videoName").toString();
		
		if(videoName == null || videoName.length() < 1) {
			holder.image_play.setVisibility(View.INVISIBLE);
		} else {
			holder.image_play.setVisibility(View.VISIBLE);
		}
		
		// With an empty image name the background is cleared, so a recycled row does not keep
		// the previous row's picture.
		if (imageName != null && imageName.length()>0) {
			Bitmap bitmap = BitmapUtils.getDeviceCover(FilePathManager.getCamPhotoPath(cid)
							+ "/" + imageName);
			if (bitmap != null) {
				holder.frame_face.setBackgroundDrawable(new BitmapDrawable(bitmap));
				BitmapUtils.ReleaseImgResource(holder.frame_face);
			} else {
				holder.frame_face.setBackgroundDrawable(null);
			}
		} else {
			holder.frame_face.setBackgroundDrawable(null);
		}
		
		// Looked up on every bind rather than kept in the holder, and given a fresh listener that
		// captures the current position.
		TextView tv = (TextView) convertView.findViewById(R.id.textViewMsgTextDelete);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The record is found by device id and the message's date string, and flagged with
				// isdel=1 rather than removed.
				DataBase.getInstance().updatePushMsg(cid, mDatas.get(position).get("date").toString(), "isdel=1");
				if(mHandler != null) {
					Message msg = Message.obtain();
					// The handler, not the adapter, removes the row from the list.
					msg.what = PushMessageList.MSG_DELETE;
					msg.arg1 = position;
					mHandler.sendMessage(msg);
				}
			}
		});
		
		if(isdown == true) {
			holder.progressBar.setVisibility(View.VISIBLE);
		} else {
			holder.progressBar.setVisibility(View.INVISIBLE);
		}
		holder.image_play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the null check uses the stored name; the path is rebuilt from the video
				// folder, the localized alarm label, the formatted time and ".avi".
				String videoName = mDatas.get(position).get("videoName").toString();
				long ctime = Integer.parseInt(mDatas.get(position).get("date").toString())*1000L;
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(ctime);
				if (videoName != null ) {
					videoName = FilePathManager.getCamVideoPath(cid)
							+ "/" + mContext.getString(R.string.str_alarm) + "-" + date + ".avi";
					File file = new File(videoName);
					// A clip already on disk is played, otherwise downloaded; the handler is used
					// without a null check here, unlike the delete path.
					if(file.exists()) {
						Message msg = Message.obtain();
						msg.what = PushMessageList.MSG_PLAYVIDEO;
						msg.arg1 = position;
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.what = PushMessageList.MSG_DOWNLOAD;
						msg.arg1 = position;
						mHandler.sendMessage(msg);
					}
				}
			}
		});
		return convertView;
	}

	/**
	 * Views found once at inflation and reused when a row is recycled.
	 */
	class ViewHolder {
		LinearLayout device_setting;
		LinearLayout monitor_info;
		LinearLayout voice_call;
		LinearLayout cloud_disk;
		FrameLayout frame_face;
		TextView camera_name;
		TextView camera_msg;
		TextView camera_sts;
		ImageView image_play;
		ProgressBar progressBar;
	}

	/**
	 * Reads the connection flag of the client at index in the shared client list; index must be
	 * valid for that list.
	 */
	private boolean isConnect(int index) {
		return SSUDPClientGroup.clientArrayList.get(index).isConnected;
	}

}
