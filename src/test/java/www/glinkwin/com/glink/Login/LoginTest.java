/*
 * Checks the two login modes chosen from Setting, and the choice that turns them off. loginPopup
 * reaches the password popup from the main screen. nextStart clears the singletons, takes a new
 * Screens and launches until the splash is gone, so the loginMode saved in USERINFO decides the
 * next screen. The password and pattern tests each set a secret, check the refusals, then log in
 * at the next start.
 */
package www.glinkwin.com.glink.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.run.Screens;
import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;

/** Login protection: chosen in Setting, then asked for at the next start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    private View loginPopup() {
        launchApp();
        waitFor("main screen", () -> screens.top() instanceof SmartDoorMainActivity);
        screens.click(R.id.image_setting);
        screens.click(R.id.loginseting);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private void nextStart() throws Exception {
        newProcess();
        // Replaced, so that top() refers to the screens of this start.
        screens = new Screens();
        launchApp();
        waitFor("past the splash", () -> !(screens.top() instanceof www.glinkwin.com.glink.ui.Load));
    }

    private String loginMode() {
        // Falls back to login_no when the key has never been written.
        return app.getSharedPreferences("USERINFO", 0).getString("loginMode", "login_no");
    }

    @Test
    public void passwordIsCheckedWhenSetAndAskedForAtTheNextStart() throws Exception {
        View popup = loginPopup();
        popup.findViewById(R.id.pwd_save).performClick();
        // An empty save is refused with the password tip toast; mismatched entries then get the
        // two-password toast.
        assertEquals(app.getString(R.string.error_tip_password), ShadowToast.getTextOfLatestToast());
        ((EditText) popup.findViewById(R.id.enter_pwd)).setText("1234");
        ((EditText) popup.findViewById(R.id.confirm_pwd)).setText("4321");
        popup.findViewById(R.id.pwd_save).performClick();
        assertEquals(app.getString(R.string.error_tip_two_password), ShadowToast.getTextOfLatestToast());
        ((EditText) popup.findViewById(R.id.confirm_pwd)).setText(" 1234 ");
        popup.findViewById(R.id.pwd_save).performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("login_normal", loginMode());

        nextStart();
        assertTrue(screens.top() instanceof PasswdLogin);
        ((EditText) screens.top().findViewById(R.id.enter_pwd)).setText("0000");
        screens.click(R.id.login);
        assertEquals(app.getString(R.string.str_login_pwd_err), ShadowToast.getTextOfLatestToast());
        ((EditText) screens.top().findViewById(R.id.enter_pwd)).setText("1234");
        screens.click(R.id.login);
        assertTrue(screens.top() instanceof SmartDoorMainActivity);
    }

    /** Draws a pattern through the given dots (0-8, row by row). */
    private void draw(int... dots) {
        View v = screens.top().findViewById(R.id.lockPattern);
        // Treats the lock view as a centred 3x3 grid sized by its shorter side: for a 300x400 view
        // the cell is 100, so dot 5 lands at x 0 + 2.5 * 100 = 250 and y 50 + 1.5 * 100 = 200.
        float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = (v.getWidth() - 3 * cell) / 2 + (dots[i] % 3 + 0.5f) * cell;
            float y = (v.getHeight() - 3 * cell) / 2 + (dots[i] / 3 + 0.5f) * cell;
            // Only the first dot is ACTION_DOWN and every later one is ACTION_MOVE, all at one
            // time t; an ACTION_UP at the last dot ends the pattern.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length - 1)
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        screens.pump();
    }

    @Test
    public void patternIsDrawnTwiceAndAskedForAtTheNextStart() throws Exception {
        loginPopup().findViewById(R.id.picpwd_setting).performClick();
        screens.pump();
        assertTrue(screens.top() instanceof SetLockPattern);
        draw(0, 1, 2, 5, 8);
        // A second drawing that differs from the first is refused with a toast; a matching pair
        // drawn next is accepted and closes the screen.
        draw(0, 3, 6);
        assertEquals(app.getString(R.string.str_pattern_differ), ShadowToast.getTextOfLatestToast());
        draw(0, 1, 2, 5, 8);
        draw(0, 1, 2, 5, 8);
        assertFalse(screens.top() instanceof SetLockPattern);
        assertEquals("login_pattern", loginMode());

        nextStart();
        assertTrue(screens.top() instanceof LockPatternLogin);
        // A three-dot start of the saved pattern is refused; the full five dots lead to the main
        // screen.
        draw(0, 1, 2);
        assertEquals(app.getString(R.string.str_pattern_wrong), ShadowToast.getTextOfLatestToast());
        draw(0, 1, 2, 5, 8);
        assertTrue(screens.top() instanceof SmartDoorMainActivity);
    }

    @Test
    public void noLoginGoesStraightToTheMainScreen() throws Exception {
        // Starts from login_normal, so the cancel can be seen to set the mode back to login_no.
        app.getSharedPreferences("USERINFO", 0).edit().putString("loginMode", "login_normal").commit();
        // Opens Setting directly, not through the main screen.
        screens.launch(new android.content.Intent(app, www.glinkwin.com.glink.ui.Setting.class));
        screens.click(R.id.loginseting);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pwd_cancel).performClick();
        assertEquals("login_no", loginMode());
        nextStart();
        assertTrue(screens.top() instanceof SmartDoorMainActivity);
    }
}
