/*
 * Shows the pattern grid under a login title and compares each finished stroke with the string
 * that SetLockPattern stored under USERINFO pattern_password. A match opens SmartDoorMainActivity
 * and finishes this screen. Any other stroke only shows a toast and leaves the grid ready for
 * another try.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;

/**
 * Unlocks the app with the pattern saved by SetLockPattern, then opens the main screen.
 */
public class LockPatternLogin extends Activity implements LockPatternView.OnPatternListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        ((TextView) findViewById(R.id.title)).setText(R.string.str_login);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the screen without unlocking anything.
                finish();
            }
        });
        ((TextView) findViewById(R.id.hint)).setText(R.string.str_pattern_draw);
        ((LockPatternView) findViewById(R.id.lockPattern)).setOnPatternListener(this);
    }

    @Override
    public void onPattern(String pattern) {
        // The saved value is null when no pattern was ever saved. The drawn pattern is never null,
        // so equals is then false and every stroke is refused.
        String saved = getSharedPreferences("USERINFO", MODE_PRIVATE).getString("pattern_password", null);
        if (pattern.equals(saved)) {
            // Finishing right after starting the main screen takes this login screen off the back
            // stack.
            startActivity(new Intent(this, SmartDoorMainActivity.class));
            finish();
        } else {
            Toast.makeText(this, R.string.str_pattern_wrong, Toast.LENGTH_SHORT).show();
        }
    }
}
