/*
 * Shows a settings menu whose layout comes from the build variant in ObveRa_2.type and routes its
 * three entries. Network settings and about each open their own screen, while login settings opens
 * a centred popup. From the popup the user can save a typed password, go to pattern setup, turn
 * the login check off, or just close it. Choices are written to the USERINFO shared preferences
 * under loginMode and normal_password.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Login.SetLockPattern;

/**
 * Settings screen whose layout depends on the build variant in ObveRa_2.type; it opens the
 * network and about screens.
 */
public class Setting extends Activity implements View.OnClickListener {
    private TextView tv_back;
    /**
     * Popup built by ShowLoginType. Every button handler inside it closes this instance, and those
     * handlers can only run after showAtLocation has made it visible.
     */
    private PopupWindow mpop;
    /**
     * These input and button fields always point at the views of the most recent popup, because
     * ShowLoginType rebinds them each time it inflates a fresh layout.
     */
    private EditText password;
    private EditText confirmpwd;
    private TextView tv_savepwd;
    private TextView tv_setpicpwd;
    private TextView tv_cancelpwd;
    private TextView tv_cancel;

    private int accounttype;

    /**
     * Each variant layout must contain views with the ids back, aboutus, netseting and
     * loginseting, since initView looks all of them up and attaches listeners.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ObveRa_2.type == ObveRa_2.YINGLONG) {
            setContentView(R.layout.activity_setting_yinglong);
        } else if (ObveRa_2.type == ObveRa_2.OMKER) {
            setContentView(R.layout.activity_setting_omker);
        } else if (ObveRa_2.type == ObveRa_2.SMARTDOOR) {
            setContentView(R.layout.activity_setting);
        } else if (ObveRa_2.type == ObveRa_2.JETWAY) {
            setContentView(R.layout.activity_setting_omker);
        } else if (ObveRa_2.type == ObveRa_2.SDJ) {
            setContentView(R.layout.activity_setting_vsafe);
        }
        initView();
    }

    private void initView() {
        // Fades this screen in, then tints the status bar with the variant's titleColor.
        // Color.parseColor needs a valid colour string such as #RRGGBB and throws
        // IllegalArgumentException otherwise.
        this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor(ObveRa_2.titleColor));
        tv_back = (TextView) findViewById(R.id.back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // The three menu rows share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.aboutus).setOnClickListener(this);
        findViewById(R.id.netseting).setOnClickListener(this);
        findViewById(R.id.loginseting).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.netseting:
                Intent intent = new Intent(Setting.this, Device_netset.class);
                startActivity(intent);
                break;
            case R.id.aboutus:
                Intent intent2 = new Intent(Setting.this, aboutus.class);
                startActivity(intent2);
                break;
            case R.id.loginseting:
                ShowLoginType();
                break;
            default:
                break;
        }
    }

    /**
     * Inflates a new login_type layout on every call and recolours its bar and buttons with the
     * title colour. It then wires the four buttons and shows the layout as a focusable popup.
     */
    private void ShowLoginType() {
        View vi = LayoutInflater.from(getBaseContext()).inflate(
                R.layout.login_type, null, true);
        password = (EditText) vi.findViewById(R.id.enter_pwd);
        confirmpwd = (EditText) vi.findViewById(R.id.confirm_pwd);
        tv_savepwd = (TextView) vi.findViewById(R.id.pwd_save);
        tv_setpicpwd = (TextView) vi.findViewById(R.id.picpwd_setting);
        tv_cancelpwd = (TextView) vi.findViewById(R.id.pwd_cancel);
        tv_cancel = (TextView) vi.findViewById(R.id.cancel);
        RelativeLayout layout = (RelativeLayout) vi
                .findViewById(R.id.pwdsettingbar);
        layout.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        tv_savepwd.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        tv_setpicpwd.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        tv_cancelpwd.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        tv_cancel.setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        tv_savepwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Checks run in order: empty password, empty confirmation, then mismatch. Each
                // shows its own toast and leaves the popup open. Both values are trimmed first, so
                // a field of only spaces counts as empty and " abc" matches "abc".
                if (password.getText().toString().trim().equals("")) {
                    Toast.makeText(Setting.this,
                            R.string.error_tip_password, Toast.LENGTH_SHORT)
                            .show();
                    password.setFocusable(true);
                } else if (confirmpwd.getText().toString().trim().equals("")) {
                    Toast.makeText(Setting.this,
                            R.string.error_tip_confirm_password,
                            Toast.LENGTH_SHORT).show();
                    confirmpwd.setFocusable(true);
                } else if (!password.getText().toString().trim()
                        .equals(confirmpwd.getText().toString().trim())) {
                    Toast.makeText(Setting.this,
                            R.string.error_tip_two_password, Toast.LENGTH_SHORT)
                            .show();
                    confirmpwd.setFocusable(true);
                } else {
                    // Reached only when both trimmed entries match. The trimmed value is stored
                    // and loginMode becomes login_normal; commit writes synchronously before the
                    // popup closes.
                    SharedPreferences userinfo = getSharedPreferences("USERINFO",
                            MODE_PRIVATE);
                    SharedPreferences.Editor infoedit = userinfo.edit();
                    infoedit.putString("normal_password", confirmpwd.getText()
                            .toString().trim());
                    infoedit.putString("loginMode", "login_normal");
                    infoedit.commit();
                    mpop.dismiss();
                }
            }
        });
        tv_setpicpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Hands pattern setup to SetLockPattern; loginMode is not changed here.
                Intent intent = new Intent(Setting.this, SetLockPattern.class);
                startActivity(intent);
                mpop.dismiss();
            }
        });
        tv_cancelpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Turns the login check off by setting loginMode to login_no; any stored
                // normal_password is kept.
                SharedPreferences userinfo = getSharedPreferences("USERINFO",
                        MODE_PRIVATE);
                SharedPreferences.Editor infoedit = userinfo.edit();
                infoedit.putString("loginMode", "login_no");
                infoedit.commit();
                mpop.dismiss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mpop.dismiss();
            }
        });
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for width and height. Passing true makes the
        // popup focusable, so its EditTexts can take keyboard input.
        mpop = new PopupWindow(vi, -2, -2, true);
        mpop.setContentView(vi);
        mpop.setFocusable(true);
        mpop.setOutsideTouchable(true);
        // An empty background is set so that touches outside the popup can dismiss it. On older
        // platform versions, PopupWindow only does this when a background is present.
        mpop.setBackgroundDrawable(new BitmapDrawable());
        // The popup is anchored to this screen's window; its own content has no window yet.
        mpop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
