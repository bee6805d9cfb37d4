/*
 * Shows the about page using the layout chosen by the build variant in ObveRa_2.type, with the
 * same five-way choice as Setting; its back button closes the screen.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import www.doorway.com.imass.R;

public class aboutus extends Activity {
    private TextView btn_back;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ObveRa_2.type == ObveRa_2.YINGLONG) {
            setContentView(R.layout.aboutus_yinglong);
        } else if (ObveRa_2.type == ObveRa_2.OMKER) {
            setContentView(R.layout.aboutus_omker);
        } else if (ObveRa_2.type == ObveRa_2.SMARTDOOR) {
            setContentView(R.layout.aboutus);
        } else if (ObveRa_2.type == ObveRa_2.JETWAY) {
            setContentView(R.layout.aboutus_jetway);
        } else if (ObveRa_2.type == ObveRa_2.SDJ) {
            setContentView(R.layout.aboutus_vsafe);
        }

        // Every variant layout must hold a view with id back, since it is looked up and given a
        // listener unconditionally.
        btn_back = (TextView) findViewById(R.id.back);

        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
