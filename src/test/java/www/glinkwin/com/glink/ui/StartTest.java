/*
 * Checks the app's start from its launcher entry with one robot saved at 50 percent battery. The
 * Load screen comes first and is replaced by the main screen, whose pager holds one page per saved
 * robot. A shared helper waits for that page to show its battery icon before each test acts. The
 * tests read the page's name, link status, battery icon and unpacked sounds, open each screen that
 * a button leads to and return from it, and press back twice to check the exit path.
 */
package www.glinkwin.com.glink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.SDJ.RealViewSDJ;
import www.glinkwin.com.glink.SDJ.SDJClearMap;
import www.glinkwin.com.glink.SDJ.SDJClearTask;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;

/** The start: Load's splash, then one page per saved robot on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    /**
     * The pager lays out its pages after the activity starts, so this is null until the first page
     * exists; the wait below checks for that.
     */
    private View page() {
        ViewPager pager = (ViewPager) screens.top().findViewById(R.id.vPager);
        return pager.getChildAt(0);
    }

    private void startWithTheRobotSaved() throws Exception {
        // 50 percent falls in the band above 40 and up to 75, so the robot's status reports level
        // 1, the mid battery icon checked later.
        robot.setBattery(50);
        saveRobot();
        launchApp();
        // Load must be on top right after launch, before the wait lets the main screen replace it.
        assertTrue(screens.top() instanceof Load);
        waitFor("main screen", () -> screens.top() instanceof SmartDoorMainActivity
                && page() != null && page().findViewById(R.id.imageViewBattery).getVisibility() == View.VISIBLE);
    }

    @Test
    public void loadOpensThePageOfTheSavedRobotWithItsStatusAndBattery() throws Exception {
        startWithTheRobotSaved();
        ViewPager pager = (ViewPager) screens.top().findViewById(R.id.vPager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("robot", ((TextView) page().findViewById(R.id.name)).getText().toString());
        assertEquals(app.getString(R.string.str_videoenable), ((TextView) page().findViewById(R.id.linksts)).getText().toString());
        ImageView battery = (ImageView) page().findViewById(R.id.imageViewBattery);
        assertEquals(R.drawable.battmid, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // the first start unpacks the alarm sounds
        assertEquals(3, LocalFileListMgr.getFileList(FilePathManager.soundPath, ".pcm", false).size());
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        startWithTheRobotSaved();
        // Each row pairs a button on the robot's page with the activity class it must open. After
        // each check the screen is finished and the screens are run so that the main screen is
        // back on top before the next click.
        Object[][] buttons = {{R.id.imageButtonCtrl, SDJClearTask.class}, {R.id.imageButtonNav, SDJClearMap.class},
                {R.id.imageButtonVideo, RealViewSDJ.class}, {R.id.imageButtonSet, Device_Setting.class}};
        for (Object[] b : buttons) {
            page().findViewById((Integer) b[0]).performClick();
            screens.pump();
            assertEquals(b[1], screens.top().getClass());
            screens.top().finish();
            screens.run(200);
        }
        screens.click(R.id.device_add);
        assertEquals(Device_add.class, screens.top().getClass());
        screens.top().finish();
        screens.run(200);
        // The net settings entry only appears after the settings button is pressed, so the two
        // clicks go in this order.
        screens.click(R.id.image_setting);
        screens.click(R.id.netseting);
        assertEquals(Device_netset.class, screens.top().getClass());
        screens.top().finish();
        screens.pump();
        screens.click(R.id.aboutus);
        assertEquals(aboutus.class, screens.top().getClass());
    }

    @Test
    public void backTwiceStopsVideoAndExits() throws Exception {
        startWithTheRobotSaved();
        SmartDoorMainActivity main = (SmartDoorMainActivity) screens.top();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // A one-element array lets the anonymous SecurityManager store the exit status. -1 means
        // System.exit was never called.
        final int[] exitStatus = {-1};
        SecurityManager before = System.getSecurityManager();
        // checkExit records the status and throws, so the app's System.exit stops at this point
        // instead of ending the test JVM. Because checkPermission is left empty, every other
        // permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (SecurityException e) {
            // the exit that the app asked for
        } finally {
            // The previous manager is put back even if the key press throws something else, so
            // later tests run without this one.
            System.setSecurityManager(before);
        }
        assertEquals(0, exitStatus[0]);
        assertTrue(main.isFinishing());
        // 0x17 is the frame type the robot must receive from the app when leaving stops the video.
        // It arrives over the link after the exit, so it is polled for.
        waitFor("video stop reached the robot", () -> robot.received.contains(0x17));
    }
}
