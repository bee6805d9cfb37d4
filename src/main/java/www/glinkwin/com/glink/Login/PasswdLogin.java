/*
 * Checks a typed password against USERINFO normal_password. On a match it opens
 * SmartDoorMainActivity and finishes, so this screen leaves the back stack. One click handler
 * serves both the back button and the login button by view id, and a wrong entry only shows a
 * toast.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;

/**
 * Unlocks the app with the password saved in Setting (USERINFO normal_password), then opens the
 * main screen.
 */
public class PasswdLogin extends Activity implements View.OnClickListener {
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passwd_login);
        WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        password = (EditText) findViewById(R.id.enter_pwd);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.login:
                String saved = getSharedPreferences("USERINFO", MODE_PRIVATE).getString("normal_password", null);
                // The input is trimmed before comparing, so spaces at either end are ignored; the
                // saved value is not trimmed. With nothing saved, saved is null and every entry is
                // refused.
                if (password.getText().toString().trim().equals(saved)) {
                    startActivity(new Intent(this, SmartDoorMainActivity.class));
                    finish();
                } else {
                    Toast.makeText(this, R.string.str_login_pwd_err, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
