/*
 * Runs an update through the shared SSUDPUpdate instance and shows its progress. The order is
 * updateStart, then a Handler installed as mHandler, then updateNow. Status messages set the text,
 * and leaving the screen calls updateEnd and detaches the handler.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;

public class UpdateApp extends Activity {
    private TextView btn_back;
    private SSUDPUpdate mUpdate = SSUDPUpdate.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updateapp);
        btn_back = (TextView) findViewById(R.id.back);
        mUpdate.updateStart();

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUpdate.updateEnd();
                finish();
            }
        });
        final TextView textView = (TextView) findViewById(R.id.textViewUpdate);
        // Created in onCreate on the main thread, so handleMessage runs there and may change
        // textView. It is placed in mUpdate.mHandler before updateNow so messages sent once the
        // update starts can reach it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // Any other code leaves the text unchanged.
                case SSUDPUpdate.MSG_UPDATE_ERR:
                    textView.setText("升级失败");
                    break;
                case SSUDPUpdate.MSG_UPDATE_OK:
                    textView.setText("升级成功");
                    break;
                case SSUDPUpdate.MSG_UPDATE_RECVED_OK:
                    textView.setText("正在解压...");
                    break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }
        };
        mUpdate.mHandler = handler;
        mUpdate.updateNow();
    }

    @Override
    protected void onDestroy() {
        // Leaving by the system back key ends the update as the back button does.
        mUpdate.updateEnd();
        // Detached so the shared updater no longer holds or posts to this finished screen.
        mUpdate.mHandler = null;
        super.onDestroy();
    }

    private Handler handler;
}
