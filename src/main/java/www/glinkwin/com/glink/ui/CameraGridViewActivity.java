package www.glinkwin.com.glink.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the grid of all devices (CameraGridViewList) and nothing else.
 */
public class CameraGridViewActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CameraGridViewList()).commit();
    }
}
