/*
 * Shows a small menu for one device, identified by the device_position index it receives. It opens
 * playback, device settings, alarm messages or cloud disk for that same index. Each child screen
 * is started for a result, and when any returns, this menu passes the result code back to its
 * caller and closes. Tapping the panel only shows a hint toast, while touches no view consumes
 * close the menu.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;

public class SmartDoorFunctionDlg extends Activity implements View.OnClickListener {

    private int clientIndex;
    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartdoor_device_dlg);
        layout = (LinearLayout) findViewById(R.id.dlg_layout);
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The panel consumes its own taps, so they do not reach onTouchEvent; a duration
                // of 0 equals Toast.LENGTH_SHORT.
                Toast toast = Toast.makeText(getApplicationContext(),  "提示：点击窗口外部关闭窗口！", 0);
                toast.show();
            }
        });
        findViewById(R.id.imageViewPlayBack).setOnClickListener(this);
        findViewById(R.id.imageViewSetting).setOnClickListener(this);
        findViewById(R.id.imageViewAlarm).setOnClickListener(this);
        findViewById(R.id.imageViewFileDisk).setOnClickListener(this);
        // Defaults to 0 when the caller passes no index, so device 0 is then used.
        clientIndex = getIntent().getIntExtra("device_position", 0);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        case R.id.imageViewPlayBack:
            intent = new Intent(SmartDoorFunctionDlg.this, SYWMediaPlayer.class);
            intent.putExtra("device_position", clientIndex);
            startActivityForResult(intent, 0);
            break;
        case R.id.imageViewSetting:
            intent = new Intent(SmartDoorFunctionDlg.this, Device_Setting.class);
            intent.putExtra("device_position", clientIndex);
            startActivityForResult(intent, 0);
            break;
        case R.id.imageViewAlarm:
            intent = new Intent(SmartDoorFunctionDlg.this, PushMessageList.class);
            intent.putExtra("device_position", clientIndex);
            startActivityForResult(intent, 0x8000);
            break;
        case R.id.imageViewFileDisk:
            intent = new Intent(SmartDoorFunctionDlg.this, Cloud_disk.class);
            intent.putExtra("device_position", clientIndex);
            startActivityForResult(intent, 2);
            break;
        default:
            break;
        }
    }

    /**
     * The request code (0, 0x8000 or 2) is not checked. Whichever child returns, its resultCode is
     * forwarded and this menu finishes, so the caller gets one result per use of the menu.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }

    /**
     * Any touch that reaches the activity because no view consumed it ends the menu; returning
     * true marks it handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

}
