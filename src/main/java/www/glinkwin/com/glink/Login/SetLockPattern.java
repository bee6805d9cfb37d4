/*
 * Uses the same layout and LockPatternView as LockPatternLogin, but as a two-step setup. The field
 * first holds the first stroke between callbacks. A second stroke that matches it is written to
 * USERINFO together with loginMode; a second stroke that differs resets setup to the first step.
 * Leaving by back discards a pending first pattern.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;

/**
 * Sets the login pattern: the user draws it twice; a match is saved in USERINFO as
 * pattern_password and makes the pattern the login mode.
 */
public class SetLockPattern extends Activity implements LockPatternView.OnPatternListener {
    private String first;
    private TextView hint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        ((TextView) findViewById(R.id.title)).setText(R.string.str_pattern_set);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        hint = (TextView) findViewById(R.id.hint);
        hint.setText(R.string.str_pattern_draw);
        ((LockPatternView) findViewById(R.id.lockPattern)).setOnPatternListener(this);
    }

    @Override
    public void onPattern(String pattern) {
        // A null first means this stroke is the first drawing; otherwise this stroke is the
        // confirmation. Any non-empty stroke is accepted, even one of a single dot.
        if (first == null) {
            first = pattern;
            hint.setText(R.string.str_pattern_again);
        } else if (!first.equals(pattern)) {
            // Clearing first makes the next stroke start over as a new first pattern instead of
            // another confirmation.
            first = null;
            hint.setText(R.string.str_pattern_draw);
            Toast.makeText(this, R.string.str_pattern_differ, Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences.Editor e = getSharedPreferences("USERINFO", MODE_PRIVATE).edit();
            e.putString("pattern_password", pattern);
            e.putString("loginMode", "login_pattern");
            // commit writes before returning, so both values are stored before this screen
            // finishes.
            e.commit();
            Toast.makeText(this, R.string.str_pattern_saved, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
