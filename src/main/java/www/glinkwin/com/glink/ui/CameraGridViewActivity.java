package www.glinkwin.com.glink.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import www.glinkwin.com.glink.database.DataBase;

/**
 * Shows the grid of all devices (CameraGridViewList) and nothing else. Started from its own
 * launcher entry, it loads the saved devices as Load does.
 */
public class CameraGridViewActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The paths and the device list are set up before the grid fragment reads them.
        FilePathManager.initGlobalPath("SmartDoorBH");
        DataBase.getInstance().deviceInit(this);
        // Only on a fresh start. After a recreate the fragment manager restores the grid, and
        // adding it again would stack two.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CameraGridViewList()).commit();
    }
}
