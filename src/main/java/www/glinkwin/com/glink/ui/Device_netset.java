/*
 * Reads a device's network configuration through DeviceConfig, lets the user edit the device CID,
 * device password, Wi-Fi SSID and Wi-Fi password, and writes them back. initView creates
 * DeviceConfig with a Handler whose messages go to messageProcess: what 1 fills the fields from
 * the config buffers, and what 2 closes the screen. A Wi-Fi scan feeds the spinner through two
 * index-aligned lists of SSIDs and BSSIDs. On save the fields and the chosen network's BSSID bytes
 * go to modifyConfig; on success setConfig is called and the device is added to the database
 * unless its CID is already in SSUDPClientGroup. onPause destroys the DeviceConfig.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class Device_netset extends Activity implements View.OnClickListener
{
	private TextView tv_back, tv_save;
	private EditText edit_ssid, edit_wifipwd, edit_cid, edit_pwd;

	private ImageView img_fresh;
	DeviceConfig deviceConfig;
	/* wifi相关 */
	private WifiManager wifiManager;
	/**
	 * Index-aligned with allItemsBSSID: entry i of each describes the same scan result, with index
	 * 0 holding a header row.
	 */
	private List<String> allItems;
	private List<String> allItemsBSSID;
	private ArrayAdapter<String> adapter;
	private Spinner wifiList;
	/**
	 * Set to true until the spinner's first selection callback has been swallowed.
	 */
	private boolean firstNoSelect = true;// 第一保持不选的状态

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_netset);
		WindowStyleUtils.setWindowStyle(Device_netset.this, false, ObveRa_2.titleColor);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.layoutTitle);
		rlTitle.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));

		initView();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The DeviceConfig is released whenever the activity leaves the foreground.
		deviceConfig.destroy();
	}

	private void initWifiList()
	{
		// 搜索wifi列表
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled())
		{
			wifiManager.setWifiEnabled(true);
		}

		// startScan is asynchronous, so getScanResults returns the results of the last completed
		// scan, which may predate this call.
		wifiManager.startScan();

		List<ScanResult> scanList = wifiManager.getScanResults();

		allItems = new ArrayList<String>();
		allItemsBSSID = new ArrayList<String>();
		// The header row keeps both lists paired, so scan result i lands at index i+1 in each.
		allItems.add("Wi-Fi");
		allItemsBSSID.add("88:88:88:88:88:88");
		for (int i = 0; i < scanList.size(); i++)
		{
			allItems.add(scanList.get(i).SSID);
			allItemsBSSID.add(scanList.get(i).BSSID);
		}

		adapter = new ArrayAdapter<String>(Device_netset.this, android.R.layout.simple_spinner_item, allItems);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		wifiList.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	// 把所选SSID对应的BSSID字符串(xx:xx:..)解析为6个字节
	private byte[] getBSSID(String SSID)
	{
		// Six zero bytes are returned when the SSID is not in the list; with duplicate SSIDs the
		// first matching entry wins.
		byte[] bssid = new byte[6];
		for (int i = 0; i < allItems.size(); i++)
		{
			if (allItems.get(i).equals(SSID) == true)
			{
				byte[] strbssid = allItemsBSSID.get(i).getBytes();
				int k = 0;
				// The inner loop reuses i; the break after it ends the outer search, so the
				// changed index is never used to keep matching.
				for ( i = 0; i < strbssid.length; i++)
				{
					if (strbssid[i] != ':')
					{
						// A digit becomes 0..9 by subtracting '0'; a lowercase hex letter becomes
						// 10..15 by subtracting 'W' (87), e.g. 'a' (97) gives 10. A converted
						// digit is then below '9', so the second test skips it.
						if (strbssid[i] <= '9')
						{
							strbssid[i] = (byte) (strbssid[i] - '0');
						}
						if (strbssid[i] > '9')
						{
							strbssid[i] = (byte) (strbssid[i] - 'W');
						}
						bssid[k] = strbssid[i];
						i++;
						if (i < strbssid.length)
						{
							// A colon right after a single digit leaves that digit's value as the
							// whole byte.
							if (strbssid[i] == ':')
							{
								k++;
								if (k == 6)
								{
									break;
								}
							} else
							{

								if (strbssid[i] <= '9')
								{
									strbssid[i] = (byte) (strbssid[i] - '0');
								}
								if (strbssid[i] > '9')
								{
									strbssid[i] = (byte) (strbssid[i] - 'W');
								}
								// The second digit shifts the first nibble up and ORs in its own,
								// e.g. "1a" gives (1<<4)|10 = 0x1A, then moves to the next byte; k
								// reaching 6 ends the parse.
								bssid[k] = (byte) (bssid[k] << 4);
								bssid[k] |= (strbssid[i] & 15);
								k++;
								if (k == 6)
								{
									break;
								}
							}
						} else
						{
							break;
						}
					}
				}
				break;
			}
		}
		return bssid;
	}

	private void initView()
	{

		wifiList = (Spinner) findViewById(R.id.edit_ssidlist);
		tv_back = (TextView) findViewById(R.id.back);
		tv_save = (TextView) findViewById(R.id.device_save);
		edit_ssid = (EditText) findViewById(R.id.edit_ssid);
		edit_wifipwd = (EditText) findViewById(R.id.edit_wifipwd);
		edit_cid = (EditText) findViewById(R.id.edit_cid);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		img_fresh = (ImageView) findViewById(R.id.image_fresh);
		edit_wifipwd.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		edit_cid.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		edit_pwd.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		edit_ssid.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		tv_back.setOnClickListener(this);
		tv_save.setOnClickListener(this);

		// 初始第一项不选
		firstNoSelect = true;
		// A Spinner calls onItemSelected once for position 0 when it is first laid out;
		// firstNoSelect swallows that call so edit_ssid keeps the value loaded from the device.
		wifiList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (firstNoSelect)
				{
					firstNoSelect = false;
				} else
				{
					edit_ssid.setText(allItems.get(position).toString());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};
		// The handler has to exist before DeviceConfig is built with it; getConfig is called
		// straight after.
		deviceConfig = new DeviceConfig(handler);
		deviceConfig.getConfig();

		initWifiList();
	}

	private void messageProcess(Message msg)
	{
		switch (msg.what)
		{
		case 1:
			// The CID is always taken as the first 16 bytes of the config buffer, while the other
			// fields use their recorded lengths and are skipped when that length is 0.
			String cidStr = new String(deviceConfig.cid, 0, 16);
			if (cidStr != null)
			{
				edit_cid.setText(cidStr);
			}
			if (deviceConfig.pwd_lens > 0)
			{
				String pwdStr = new String(deviceConfig.pwd, 0, deviceConfig.pwd_lens);
				edit_pwd.setText(pwdStr);
			}
			if (deviceConfig.wifi_ssid_lens > 0)
			{
				String ssidStr;
				try
				{
					// The SSID bytes are decoded as GBK, falling back to the platform default
					// charset if GBK is unsupported.
					ssidStr = new String(deviceConfig.wifi_ssid, 0, deviceConfig.wifi_ssid_lens, "GBK");
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					ssidStr = new String(deviceConfig.wifi_ssid, 0, deviceConfig.wifi_ssid_lens);
				}

				edit_ssid.setText(ssidStr);
			}
			if (deviceConfig.wifi_pwd_lens > 0)
			{
				String wifiPwdStr = new String(deviceConfig.wifi_pwd, 0, deviceConfig.wifi_pwd_lens);
				edit_wifipwd.setText(wifiPwdStr);
			}
			break;
		case 2:
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// 返回按钮
		case R.id.back:
			finish();
			break;
		case R.id.device_save:
			// The SSID is sent as bytes in the platform default charset, and the BSSID is looked
			// up by the typed SSID text, so an SSID not in the scan list sends six zero bytes.
			int ret = deviceConfig.modifyConfig(edit_cid.getText().toString(), edit_pwd.getText().toString(), edit_ssid.getText().toString().getBytes(), edit_wifipwd.getText()
					.toString(), getBSSID(edit_ssid.getText().toString()));

			// modifyConfig result: 1 accepts the input, -2 reports a password length error, and
			// any other value a general input error.
			if (1 == ret)
			{
				deviceConfig.setConfig();
				// The default name is "Cam" plus CID characters 11 to 15, e.g. CID
				// "ABCDEFGHIJKLMNOP" gives "CamLMNOP"; the CID must hold at least 16 characters.
				SaveDecice("Cam" + edit_cid.getText().toString().substring(11, 16), edit_cid.getText().toString(), edit_pwd.getText().toString());
			} else if (ret == -2)
			{
				Toast.makeText(Device_netset.this, "" + getString(R.string.str_userpwd_lens_err), Toast.LENGTH_LONG).show();
			} else
			{
				Toast.makeText(Device_netset.this, "" + getString(R.string.str_input_err), Toast.LENGTH_LONG).show();
			}

			break;
		}
	}

	// 保存成功时在数据库进行存储
	private void SaveDecice(String devicename, String cid, String pwd)
	{
		// The CID is cut to 16 characters and compared with each client's configured CID; a match
		// shows a toast and nothing is added.
		String strcid = cid.substring(0, 16);
		for (int i = 0; i < SSUDPClientGroup.getInstance().clientArrayList.size(); i++)
		{
			if (SSUDPClientGroup.getInstance().clientArrayList.get(i).clientCfg.strcid.equals(strcid) == true)
			{
				Toast.makeText(Device_netset.this, getString(R.string.str_cid_exist), Toast.LENGTH_LONG).show();
				return;
			}
		}
		DataBase.getInstance().addDevice(this, strcid, devicename, pwd);
	}

}
