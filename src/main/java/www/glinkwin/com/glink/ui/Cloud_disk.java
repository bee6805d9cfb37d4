/*
 * Shows the files of one device, chosen by the device_position extra, on two swipeable pages: the
 * remote list first and the local list second. Both fragments are built around one SSUDPFtp for
 * that client and get camera_name in their arguments. The ViewPager and the RadioGroup drive each
 * other, so a swipe checks the matching radio and restyles it, and a tap moves the pager. The
 * title bar and status bar take their color from ObveRa_2.titleColor.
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

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui_adapter.MyFragmentPageAdapter;

public class Cloud_disk extends FragmentActivity {
    private ArrayList<Fragment> mFragList;
    private RadioGroup rg;
    private RadioButton radio_cloud, radio_local;
    private ViewPager pager;
    private MyFragmentPageAdapter pageAdapter;
    private Fragment mFileFrag, mDownLoadMgr;
    private String camera_name;
    private int device_position;
    private TextView tv_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_disk);
        camera_name = getIntent().getStringExtra("camera_name");
        // Defaults to 0 when missing; setData uses it as an index into clientArrayList, so it must
        // lie within that list.
        device_position = getIntent().getIntExtra("device_position",0);
        initView();
    }

    private void initView() {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // Color.parseColor throws IllegalArgumentException if titleColor can't be parsed, which
        // would end onCreate.
        tintManager.setTintColor(Color.parseColor(ObveRa_2.titleColor));
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        FragmentManager fm = getSupportFragmentManager();
        rg = (RadioGroup) findViewById(R.id.radio_group);
        tv_back = (TextView) findViewById(R.id.tv_back);
        radio_cloud = (RadioButton) findViewById(R.id.radio_cloud);
        radio_local = (RadioButton) findViewById(R.id.radio_local);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cloud_disk.this.finish();
            }
        });
        // Must run before the adapter is built, because the adapter is given mFragList.
        setData();
        pageAdapter = new MyFragmentPageAdapter(fm, mFragList);
        pager = (ViewPager) findViewById(R.id.vPager);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The page index and the radio selection are kept in step both ways: swiping
                // checks the page's radio and updates the styling, and tapping a radio moves the
                // pager.
                if (position == 0) {
                    radio_cloud.setChecked(true);
                    rg.setBackgroundResource(R.drawable.radiobtn_cloud_file);
                    radio_cloud.setTextColor(0xff399dfa);
                    radio_local.setTextColor(Color.WHITE);
                } else {
                    radio_local.setChecked(true);
                    rg.setBackgroundResource(R.drawable.radiobtn_local_file);
                    radio_cloud.setTextColor(Color.WHITE);
                    radio_local.setTextColor(0xff399dfa);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The cloud radio maps to page 0 and any other radio to page 1, matching the order
                // in which setData adds the fragments.
                if (checkedId == radio_cloud.getId()) {
                    pager.setCurrentItem(0, true);
                } else {
                    pager.setCurrentItem(1, true);
                }
            }
        });
    }

    /**
     * Fills mFragList in page order: the remote list at index 0, the local list at index 1. The
     * null checks mean a fragment that already exists isn't added again.
     */
    private void setData() {
        if (mFragList == null) {
            mFragList = new ArrayList<Fragment>();
        }
        // A single FTP helper is passed to both fragments, so the remote and local pages work
        // through the same object.
        SSUDPFtp ssudpFtp = new SSUDPFtp(SSUDPClientGroup.clientArrayList.get(device_position));
        if(mFileFrag == null) {
            mFileFrag = new RemoteFileListMgr(SSUDPClientGroup.clientArrayList.get(device_position), ssudpFtp);
            Bundle bundle =new Bundle();
            bundle.putString("camera_name",camera_name);
            mFileFrag.setArguments(bundle);
            mFragList.add(mFileFrag);
        }
        if (mDownLoadMgr == null) {
            mDownLoadMgr = new LocalFileListMgr(SSUDPClientGroup.clientArrayList.get(device_position), ssudpFtp);
            Bundle bundle =new Bundle();
            bundle.putString("camera_name",camera_name);
            mDownLoadMgr.setArguments(bundle);
            mFragList.add(mDownLoadMgr);
        }

    }
}
