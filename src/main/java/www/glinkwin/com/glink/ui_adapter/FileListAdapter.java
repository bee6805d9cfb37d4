/*
 * Binds a list of row maps to inflated file rows. Each row shows a name, an icon chosen by the
 * directory flag or the file extension, a time-and-size line for files, and either a checkbox or a
 * download progress view. getView reuses a ViewHolder kept in the row's tag and rebuilds the click
 * and checkbox listeners on every bind, so each listener captures the position now shown. Row
 * clicks reach the registered OnItemClickListener only for directory entries. Checkbox changes go
 * to the CheckboxListener with the row position, and both listeners come in through setters.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Utils.FTPUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.View.DownloadProcess;

public class FileListAdapter extends BaseAdapter{
	
	private Context context;
	
	private List<HashMap<String, Object>> list;
	
	/**
	 * Flag for the row currently being bound, overwritten at the start of every getView; the click
	 * listener reads "isdir" from the list again instead of this field.
	 */
	private boolean isdir;
	
	private FTPClient ftp = FTPUtils.getInstance().getftp();
	
	private LayoutInflater inflater;
	
	private boolean checked = false;
	
	private FileController fileController;
	
	/**
	 * Child views found once when a row is inflated, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	class ViewHolder{
		CheckBox box;
		TextView tv_filename;
		TextView tv_fcreate_time;
		TextView tv_process;
		
		DownloadProcess download_process;
		ImageView file_icon;
	};
  
	public FileListAdapter(Context context, List<HashMap<String, Object>> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		fileController = FileController.getInstance();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override 
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Extensions are matched exactly, dot included; only all-upper and all-lower forms are listed,
	 * so ".Mp4" matches neither list and gets the unknown icon.
	 */
	private final ArrayList<String> movFileEixt = new ArrayList<String>(Arrays.asList(
			".MKV", ".mkv",
			".MOV", ".mov",
			".AVI", ".avi",
			".MP4", ".mp4",
			".M4V", ".m4v",
			".3GP", ".3gp",
			".3GPP", ".3gpp",
			".3G2", ".3g2",
			".3GPP2", ".3gpp2",
			".WMV", ".wmv"));
	
	private final ArrayList<String> photoFileEixt = new ArrayList<String>(Arrays.asList(
			".JPG", ".jpg",
			".JPEG", ".jpeg",
			".GIF", ".gif",
			".PNG", ".png",
			".BMP", ".bmp",
			".WBMP", ".wbmp"
			));
	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
  			    ViewHolder holder;
                // Anything other than the string "yes" counts as a file; a missing "isdir" key
                // throws on toString.
                isdir = list.get(position).get("isdir").toString().equals("yes");
                if(view ==null) {
                	holder = new ViewHolder();
                    // Passing the parent with attach set to false lets the list add the row
                    // itself; the height is then fixed to a twelfth of the screen height, e.g.
                    // 1920 px gives 160 px rows.
                    view = inflater.inflate(R.layout.camera_fileitem, arg2, false);
                  //根据屏幕不同进行定位
                    view.setLayoutParams(new AbsListView.LayoutParams(
                  		  ViewGroup.LayoutParams.MATCH_PARENT,fileController.ScreenHeight(context)/12));
  			    	holder.tv_fcreate_time = (TextView) view.findViewById(R.id.tv_fcreate_time);
  			    	holder.tv_process = (TextView) view.findViewById(R.id.tv_process);
  			    	holder.download_process = (DownloadProcess) view.findViewById(R.id.process);
		    		holder.box = (CheckBox)view.findViewById(R.id.id_checkBox);
  				    holder.tv_filename = (TextView) view.findViewById(R.id.tv_filename);
  				    holder.file_icon = (ImageView) view.findViewById(R.id.file_icon);
                    view.setTag(holder);
                } else {
                	holder = (ViewHolder) view.getTag();
                }
                
                // A new listener per bind captures the final position, so a recycled view never
                // reports the row it showed before.
                View.OnClickListener lay_onclick = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(mOnItemClickListener != null) {
							if(list.get(position).get("isdir").toString().equals("yes")) {
								mOnItemClickListener.OnItemClick(position, list.get(position).get("filename").toString());
							}
						}
						
					}
				};
				view.setOnClickListener(lay_onclick);
	   	
				holder.box.setClickable(true);
				// The listener is attached before setChecked below, so restoring a state that
				// differs from the recycled box fires sendStatu; checkboxListener must therefore
				// be set before rows bind, since it is called without a null check.
				holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean checked) {
						checkboxListener.sendStatu(checked, position);
					}
				});
				if(list.get(position).get("isChecked").toString().equals("yes")) {
					holder.box.setChecked(true);
				} else {
					holder.box.setChecked(false);
				}

				String filename =  list.get(position).get("filename").toString();
				// Only top-level directories (deep 0) get their known names swapped for localized
				// labels; other names are shown as stored, and "deep" must hold an Integer for the
				// cast.
				if((Integer)(list.get(position).get("deep")) == 0 && isdir) {
					if(filename.equals("camphoto")) {
						filename = context.getString(R.string.str_disk_camphoto); 
					} else if(filename.equals("camvideo")) {
						filename = context.getString(R.string.str_disk_camvideo); 
					} else if(filename.equals("document")) {
						filename = context.getString(R.string.str_disk_document); 
					} else if(filename.equals("photo")) {
						filename = context.getString(R.string.str_disk_photo); 
					} else if(filename.equals("video")) {
						filename = context.getString(R.string.str_disk_movie); 
					}
				}
				holder.tv_filename.setText(filename);
				BitmapDrawable bd = null;
				if (isdir) {// 根据被选中的文件是否是文件夹，动态显示图标
				       // Among directories, only the one at position 0 gets the back icon; every
				       // other directory gets the folder icon.
				       if (position == 0) {
							bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fileback);
						} else {
							bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_icon);
						}
			    } else {
		        	// The extension runs from the last dot to the end, e.g. "clip.tar.mp4" gives
		        	// ".mp4"; a name without a dot, e.g. "README", leaves it null and falls to the
		        	// unknown icon.
		        	int idx = filename.lastIndexOf(".");
		        	String fileExit = null;
		        	if(idx >= 0) {
		        		fileExit = filename.substring(filename.lastIndexOf("."));
		        	}
		        	if(fileExit == null) {
		        		bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.unknow_icon);
		        	} else if(movFileEixt.contains(fileExit)) {
		        		bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.video_icon);
	        		} else if(photoFileEixt.contains(fileExit)) {
	        			bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.picture_icon);
	        		} else {
        				bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.unknow_icon);
	         		}
	        	}
			    // Every branch above assigns bd, so it is never null here.
			    holder.file_icon.setImageBitmap(bd.getBitmap());
				//对于文件，获取文件的创建时间
				if (isdir == false) {
					// "ctime" holds seconds and is scaled to milliseconds, e.g. "1600000000"
					// becomes 1600000000000.
					long ctime = Long.parseLong(list.get(position).get("ctime").toString())*1000;
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String date = sDateFormat.format(ctime);
					long filesize = (Long)(list.get(position).get("filesize"));
					// Integer division truncates: 1536 bytes shows "1KB", and 5000000 bytes gives
					// 4882 KB and then "4MB".
					if(filesize < 1024) {
						date = date + "  " + (filesize+"B");
					} else if(filesize >= 1024*1024) {
						date = date + "  " + (filesize/1024/1024 +"MB");
					} else {
						date = date + "  " + (filesize/1024+"KB");
					}
					holder.tv_fcreate_time.setText(date);
				} else {
					holder.tv_fcreate_time.setText(" ");
				}

				// 0 and 100 both mean idle, showing the checkbox; any other value, e.g. 42, hides
				// the checkbox and shows the bar plus "42%".
				int process = (Integer) list.get(position).get("process");
				if(process == 100|| process == 0) {
	                holder.download_process.setVisibility(View.INVISIBLE);
	                holder.box.setVisibility(View.VISIBLE);
	                holder.tv_process.setVisibility(View.INVISIBLE);
				} else {
					holder.box.setVisibility(View.INVISIBLE);
	                holder.download_process.setVisibility(View.VISIBLE);
	                holder.download_process.setProcess(process);
	                holder.tv_process.setVisibility(View.VISIBLE);
	                holder.tv_process.setText(process+"%");
				}
                        
                return view;
	}
	
	public interface OnItemClickListener{
		public void OnItemClick(int position, String filename);
	}
	
	private OnItemClickListener mOnItemClickListener;
	
	public void setOnItemClickListener(OnItemClickListener l){
		this.mOnItemClickListener = l;
	}
	
	public interface CheckboxListener{
		public void sendStatu(boolean checked, int position);
	}
	
	private CheckboxListener checkboxListener;
	public void setCheckboxListener(CheckboxListener mcheckboxListener) {
		this.checkboxListener = mcheckboxListener;
	}
}
