/*
 * Opens a full-screen live video of the device at the intent's device_position and lays a
 * BodyDetection editor over it. The editor gets the shared IVS point list, scaled against
 * IVS_WIDTH by IVS_HEIGHT. finish reads the points back in the same scale and writes them into the
 * same Point objects, so the back button and the system back key both commit the edit.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AlarmConfig.IVSConfig;
import www.glinkwin.com.glink.View.BodyDetection;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.Device_safety_setting;

/**
 * The monitoring area over the device's live video: the four corners of the detection region are
 * dragged on the picture and, on leaving, written back to the alarm configuration in 1280x720
 * units. The safety page's Save sends them to the device.
 */
public class MonitorAreaRealView extends Activity {
    private BodyDetection area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_monitor_area);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // With no extra the first device is used; the index must be inside clientArrayList.
        int position = getIntent().getIntExtra("device_position", 0);
        SYWRealVideoViewSSUDP2DGL video = new SYWRealVideoViewSSUDP2DGL(this, new Handler(),
                SSUDPClientGroup.getInstance().clientArrayList.get(position), dm.widthPixels, dm.heightPixels, true, false);
        ((RelativeLayout) findViewById(R.id.videoview)).addView(video, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The editor is a layout view drawn over the video added at index 0.
        area = (BodyDetection) findViewById(R.id.bodyDetection);
        area.setPoints(Device_safety_setting.getIVSPoint(), IVSConfig.IVS_WIDTH, IVSConfig.IVS_HEIGHT);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Overriding finish, not a lifecycle callback, catches both the back button and the system
     * back key, whose default handling calls finish.
     */
    @Override
    public void finish() {
        List<Point> corners = area.getPoints(IVSConfig.IVS_WIDTH, IVSConfig.IVS_HEIGHT);
        ArrayList<Point> region = Device_safety_setting.getIVSPoint();
        // A null result writes nothing; the loop runs over region's size, so corners needs at
        // least that many points.
        for (int i = 0; corners != null && i < region.size(); i++)
            region.get(i).set(corners.get(i).x, corners.get(i).y);
        super.finish();
    }
}
