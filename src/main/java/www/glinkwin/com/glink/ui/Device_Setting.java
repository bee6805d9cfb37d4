/*
 * Hosts two settings pages, basic and safety, in a ViewPager and restyles the radio-group tab bar
 * to match the selected page. Both fragments receive the device_position passed in the intent. The
 * save button acts on the current page: on page 0 it calls the registered onSaveDeviceInfo
 * listener and closes the activity, while on page 1 it posts MSG_SAVE to the safety fragment's
 * handler and the activity stays open. A listener must be set through setOnsaveDeviceInfoListener
 * before save is pressed on page 0.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;

public class Device_Setting extends FragmentActivity {
	private Fragment mBasicFrag, mAlarmFrag, mSafetyFrag;
	private MyFragmentPageAdapter pageAdapter;
	private ViewPager pager;
	private ArrayList<Fragment> mFragList;
	private RadioGroup rg;
	private TextView tv_back, tv_save;
	private RadioButton radio_basic,radio_alarm,radio_safety;
	/**
	 * 0 while the basic page is shown, 1 for the safety page; updated in onPageSelected and read
	 * by the save button.
	 */
	private int seting_select = 0;
	private int device_position;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting);
		WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
		
		findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
		// Defaults to 0 when the intent carries no position.
		device_position = getIntent().getIntExtra("device_position", 0);
		initView();

	}

	private void initView() {
		FragmentManager fm = getSupportFragmentManager();

		rg = (RadioGroup) findViewById(R.id.radio_group);
		radio_basic = (RadioButton) findViewById(R.id.radio_basic);
		radio_safety = (RadioButton) findViewById(R.id.radio_safety);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_save = (TextView) findViewById(R.id.tv_save);
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_save.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(seting_select==0){
					listener.saveDeviceInfo();
					finish();
				}else{
					((Device_safety_setting) mSafetyFrag).handler.sendEmptyMessage(Device_safety_setting.MSG_SAVE);
				}
			}
		});
		
		// Must run before the adapter is built, since the adapter is handed mFragList.
		setData();
		pageAdapter = new MyFragmentPageAdapter(fm, mFragList);
		pager = (ViewPager) findViewById(R.id.vPager);
		pager.setAdapter(pageAdapter);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int arg0) {
				// The selected tab's text turns blue (0xff399dfa) and the other white, and each
				// page has its own background drawable.
				if(arg0==0){			
					rg.setBackgroundResource(R.drawable.device_basic_setting);
					seting_select=0;
					radio_basic.setTextColor(0xff399dfa);
					radio_safety.setTextColor(0xffffffff);
				}else if(arg0==1){	
					rg.setBackgroundResource(R.drawable.device_safety_setting);
					seting_select=1;
					radio_safety.setTextColor(0xff399dfa);
					radio_basic.setTextColor(0xffffffff);
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}
	

	
	/**
	 * The null checks keep a repeated call from adding fragments twice; adding basic then safety
	 * makes them pages 0 and 1, the indices onPageSelected and the save button rely on.
	 */
	private void setData() {
		if (mFragList == null) {
			mFragList = new ArrayList<Fragment>();
		}

		if (mBasicFrag == null) {
			mBasicFrag = new Device_basic_setting();
			Bundle bundle = new Bundle();
			bundle.putInt("device_position", device_position);
			mBasicFrag.setArguments(bundle);
			mFragList.add(mBasicFrag);
		}


		if (mSafetyFrag == null) {
			mSafetyFrag = new Device_safety_setting();
			Bundle bundle = new Bundle();
			bundle.putInt("device_position", device_position);
			mSafetyFrag.setArguments(bundle);
			mFragList.add(mSafetyFrag);
		}
	
	}
	/**
	 * Set through setOnsaveDeviceInfoListener; used only by the save button on page 0.
	 */
	private onSaveDeviceInfo listener;
	public interface onSaveDeviceInfo{
		public void saveDeviceInfo();
	}
	public void setOnsaveDeviceInfoListener(onSaveDeviceInfo l ){
			listener = l;
	}
}
