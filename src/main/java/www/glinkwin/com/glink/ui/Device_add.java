/*
 * Lets the user add a device by its 16-character CID, typed in, read from a QR code or picked from
 * a list of devices found on the network. When discovery opens, a background thread scans every
 * 500 ms and posts each new CID as message 119 to the UI handler, which appends it to the list; a
 * row's button copies its CID into the CID field. Saving checks the inputs, skips CIDs already
 * held by SSUDPClientGroup, stores the device through DataBase and closes the activity. The scan
 * ends when the activity pauses, after which discovery is closed.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.QRCodeScan.CaptureActivity;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class Device_add extends Activity implements View.OnClickListener {

	private TextView tv_back, tv_save;
	private EditText edit_name, edit_cid, edit_pwd;
	private ImageView img_scan, img_fresh;
	String devicename, strcid, strpwd;
	private MyAdapter adapter;
	private ArrayList<String> cidArray;
	private ListView mListView;
	
	/**
	 * Cleared in onPause; the scan thread checks it once per pass and closes discovery after
	 * leaving its loop.
	 */
	private boolean run;
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add);
		WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
		initView();
		((RelativeLayout)findViewById(R.id.layoutTitle)).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		
		cidArray = new ArrayList<String>();
		// Reused for every result; only its first 16 characters are taken as the CID.
		final byte[] cid = new byte[32];
		// When discoverOpen returns -1 no scan thread starts and the list stays empty.
		if(-1 !=	SSUDPClient.discoverOpen(this) ){
			new Thread(){
				public void run(){
					run = true;
					while(run){
						SSUDPClient.discoverScan();
						if(0==SSUDPClient.discoverResult(cid)){
							String strcid =  (new String(cid)).substring(0,16);
							
							// cidArray is read and written only by this thread and keeps each CID
							// from being posted twice.
							if(!cidArray.contains(strcid)){
								cidArray.add(strcid);
								Message msg = Message.obtain();
								Bundle b = new Bundle();
								b.putString("CID_NAME", strcid);
								msg.setData(b);
								msg.what = 119;
								handler.sendMessage(msg);
							}
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					SSUDPClient.discoverClose();
				}
			}.start();
		}
	}
	
	private void messageProcess(Message msg) {
		Bundle b = msg.getData();
		switch (msg.what) {
		case 119:
			adapter.addDevice(b.getString("CID_NAME"), true);
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Nothing sets run again on resume, so scanning happens once per onCreate.
		run = false;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	private void initView() {
		img_scan = (ImageView) findViewById(R.id.imageViewqrcode);
		tv_back = (TextView) findViewById(R.id.back);
		tv_save = (TextView) findViewById(R.id.device_save);

		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_cid = (EditText) findViewById(R.id.edit_cid);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		img_fresh = (ImageView) findViewById(R.id.image_fresh);

		// HideReturnsTransformationMethod shows the password as typed instead of masking it.
		edit_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		img_scan.setOnClickListener(this);
		tv_back.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		mListView = (ListView)findViewById(R.id.scanListView);
		adapter = new MyAdapter(this);
		mListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;

		case R.id.device_save:
			strpwd = edit_pwd.getText().toString();
			strcid = edit_cid.getText().toString();
			devicename = edit_name.getText().toString();
			// Upper-casing comes before the checks: the CID needs exactly 16 characters, the
			// password at least 5 and the name at least one.
			strcid = strcid.toUpperCase();
			if (strcid.length() != 16) {
				Toast.makeText(this, getString(R.string.str_cid_lens_err), Toast.LENGTH_LONG).show();
			} else if (strpwd.length() < 5) {
				Toast.makeText(this, getString(R.string.str_userpwd_lens_err), Toast.LENGTH_LONG).show();
			} else if (devicename.length() < 1) {
				Toast.makeText(this, getString(R.string.str_devicename_null), Toast.LENGTH_LONG).show();
			} else {
				strcid = strcid.substring(0, 16);
				SaveDecice(devicename, strcid, strpwd);
				
				// The activity closes even when SaveDecice found the CID already present and only
				// showed a toast.
				this.finish();
			}
			break;
		case R.id.imageViewqrcode:
			Intent intent = new Intent(this, CaptureActivity.class);
			// 0x55 is matched in onActivityResult, which also expects result code 0xAA from the
			// scanner.
			startActivityForResult(intent, 0x55);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("camera add", "onActivityResult");
		if (requestCode == 0x55 && resultCode == 0xAA) {
			String StrQR = data.getExtras().getString("QRCODE");
			// Only codes of exactly 33 characters are used, and only their first 16 go into the
			// CID field.
			if (StrQR.length() == 33) {
				StrQR = StrQR.substring(0, 16);
				edit_cid.setText(StrQR);
			}
		}
	}

	/** 保存设备 **/
	private void SaveDecice(String devicename, String strcid, String strpwd) {

		final String s = strcid.substring(0, 16);
		// A match against any registered client's clientCfg.strcid shows a toast and skips the
		// database insert.
		for( int i =0; i<SSUDPClientGroup.clientArrayList.size();i++){
			 if(SSUDPClientGroup.clientArrayList.get(i).clientCfg.strcid.equals(s)){
				 Toast.makeText(this, getString(R.string.str_cid_exist), Toast.LENGTH_LONG).show();
				 return;
			 }
		}
		DataBase.getInstance().addDevice(this, s, devicename, strpwd);
	}

	
	/**
	 * Backs the list of discovered CIDs; getItem and getItemId both return the position, not the
	 * string.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		public ArrayList<String> arr;
		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			arr = new ArrayList<String>();
		}

		public void deleteDevice(String name){
			for(int i=0;i<arr.size();i++){
				if(arr.get(i).equals(name))
				{
					arr.remove(i);
					break;
				}
			}
		}
		/**
		 * isble is not used; names are appended in arrival order without a duplicate check.
		 */
		public void addDevice(String name, boolean isble) {
			arr.add(name);		
		}
		@Override
		public int getCount() {
			return arr.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			// Rows are recycled, so the text and the click listener are set again on every call.
			if (view == null) {
				view = inflater.inflate(R.layout.ble_add_list, null);
			}
			TextView edit = (TextView) view.findViewById(R.id.cid_name);
			edit.setText(arr.get(position));
			
			ImageButton del = (ImageButton) view.findViewById(R.id.add_cid);
			
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (arr.size() > 0)
						;
				}
			});
			
			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// position is captured when the row is bound, so the button copies that row's
					// CID into the CID field.
					edit_cid.setText(arr.get(position));
				}
			});
			
			return view;
		}
	}
}
