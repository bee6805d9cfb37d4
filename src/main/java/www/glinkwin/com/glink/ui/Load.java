/*
 * Launch screen. It loads the native "ssudp" library when the class initializes and picks a splash
 * layout by ObveRa_2.type. It then sets storage paths under "SmartDoorBH" and runs the device
 * database setup. After a delay it opens the main screen or a login screen, chosen by the stored
 * login mode, and finishes itself.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Login.LockPatternLogin;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.database.DataBase;

public class Load extends Activity {


    static {

        // Runs once, when the class is first initialized, so the native code is loaded before
        // onCreate.
        System.loadLibrary("ssudp");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if( ObveRa_2.type == ObveRa_2.YINGLONG)
            setContentView(R.layout.activity_yinglong_load);
        else if( ObveRa_2.type == ObveRa_2.OMKER)
            setContentView(R.layout.activity_omker_load);
        else if (ObveRa_2.type == ObveRa_2.SMARTDOOR)
            setContentView(R.layout.activity_load);
        else if (ObveRa_2.type == ObveRa_2.JETWAY)
            setContentView(R.layout.activity_load_jetway);
        else if (ObveRa_2.type == ObveRa_2.SDJ)
            setContentView(R.layout.activity_vsafe_load);
        // The static paths are set before the database step and before any later screen reads
        // them.
        FilePathManager.getInstance();
        FilePathManager.initGlobalPath("SmartDoorBH");
        // The delay is 3000 ms only when deviceInit returns true; otherwise the next screen is
        // posted with no delay and opens after onCreate returns.
        int delayms = 0;
        if(DataBase.getInstance().deviceInit(this)){

            delayms = 3000;
        }
        Handler x = new Handler();
        x.postDelayed(new splashhandler(), delayms);
    }

    /**
     * Routes by the "loginMode" value in the USERINFO preferences; JETWAY always skips login. An
     * unknown value goes to the main screen, as login_no does. Each branch finishes Load so that
     * Back does not return to the splash screen.
     */
    class splashhandler implements Runnable{
        public void run() {


                            SharedPreferences sp = getSharedPreferences("USERINFO",
                                    MODE_PRIVATE);
                            // the stored login mode decides which page is opened first
                            String loginMode = sp.getString("loginMode", "login_no");
                            if(ObveRa_2.type == ObveRa_2.JETWAY)
                            {
                                loginMode = "login_no";
                            }

                            if (loginMode.equals("login_no")) {
                                Intent mainIntent = new Intent(Load.this,
                                        SmartDoorMainActivity.class);
                                Load.this.startActivity(mainIntent);
                                Load.this.finish();

                            } else if (loginMode.equals("login_normal")) {
                                Intent mainIntent = new Intent(Load.this,
                                        PasswdLogin.class);
                                Load.this.startActivity(mainIntent);
                                Load.this.finish();
                            } else if (loginMode.equals("login_pattern")) {
                                Intent mainIntent = new Intent(Load.this,
                                        LockPatternLogin.class);
                                Load.this.startActivity(mainIntent);
                                Load.this.finish();
                            } else {
                                startActivity(new Intent(getApplication(),
                                        SmartDoorMainActivity.class));
                                Load.this.finish();

                            }

        }
    }
}
