/*
 * Exercises Device_Setting after opening it from the robot's page once the link is up and the
 * firmware version is known. The tests cover saving the name and password and logging in again,
 * removing the robot, editing alarm rules and the monitoring area on the safety page, and an older
 * firmware triggering an update. Most checks read back what the robot stored: its config file
 * holds a 192-byte area block followed by one 160-byte block per rule, decoded with the app's
 * IVSConfig and AlarmRule. Where storage matters, newProcess plus deviceInit reloads the devices
 * from the database.
 */
package www.glinkwin.com.glink.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.AlarmConfig.IVSConfig;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.realvideo.MonitorAreaRealView;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

/** The device settings: name and password, removal, alarm rules, monitoring area, firmware. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends AppTestBase {

    private View page() {
        return ((ViewPager) screens.top().findViewById(R.id.vPager)).getChildAt(0);
    }

    private void openSettings() throws Exception {
        saveRobot();
        launchApp();
        // The settings screen shows the firmware version, so the wait also needs the version
        // string read from the robot.
        waitFor("connected", () -> screens.top() instanceof SmartDoorMainActivity && page() != null && client().isConnected
                && client().device.version.startsWith("VER"));
        page().findViewById(R.id.imageButtonSet).performClick();
        screens.pump();
        assertTrue(screens.top() instanceof Device_Setting);
    }

    private String text(int id) {
        return ((TextView) screens.top().findViewById(id)).getText().toString();
    }

    @Test
    public void basicPageSavesNameAndPasswordAndTheLinkLogsInAgain() throws Exception {
        openSettings();
        assertEquals("robot", text(R.id.device_name));
        assertEquals(CID, text(R.id.device_cid));
        assertEquals(PWD, text(R.id.device_pwd));
        assertEquals("VER:42", text(R.id.textViewVersion));
        ((EditText) screens.top().findViewById(R.id.device_name)).setText("kitchen");
        ((EditText) screens.top().findViewById(R.id.device_pwd)).setText("99999");
        screens.click(R.id.tv_save);
        assertTrue(screens.top() instanceof SmartDoorMainActivity);
        // The client logs in again with the new password, but the robot still has the old one, so
        // the link first ends in APPLKSTS_PWDERR.
        waitFor("robot refuses the new password", () -> client().device.linkStatus == SSUDPConst.APPLKSTS_PWDERR);
        // Once the robot takes the same password, the retrying link must connect again without any
        // user action.
        robot.password = "99999";
        waitFor("logged in again", () -> client().isConnected && client().device.linkStatus >= 9);

        // After a restart the database must bring back the new name and password.
        newProcess();
        DataBase.getInstance().deviceInit(app);
        assertEquals("kitchen", client().device.name);
        assertEquals("99999", client().clientCfg.strpwd);
    }

    @Test
    public void removeAsksFirstThenDropsTheRobotsPage() throws Exception {
        openSettings();
        screens.click(R.id.device_remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.pump();
        assertTrue(screens.top() instanceof SmartDoorMainActivity);
        assertEquals(0, SSUDPClientGroup.getInstance().clientCounts());
        assertEquals(0, ((ViewPager) screens.top().findViewById(R.id.vPager)).getAdapter().getCount());
        // The removal is also stored, so reloading from the database gives no clients.
        newProcess();
        DataBase.getInstance().deviceInit(app);
        assertEquals(0, SSUDPClientGroup.getInstance().clientCounts());
    }

    private ListView rules() {
        return (ListView) screens.top().findViewById(R.id.ruleListView);
    }

    private void openSafetyPage() throws Exception {
        openSettings();
        ((ViewPager) screens.top().findViewById(R.id.vPager)).setCurrentItem(1);
        screens.pump();
        // The robot starts with one rule, and the page is ready once the adapter holds it.
        waitFor("rules read from the robot", () -> rules().getAdapter() != null && rules().getAdapter().getCount() == 1);
    }

    private byte[] robotFile(String path) throws Exception {
        return Files.readAllBytes(new File(robot.storeDir(), path).toPath());
    }

    @Test
    public void alarmRulesAreListedAddedDeletedAndSavedWithTheirSounds() throws Exception {
        openSafetyPage();
        screens.click(R.id.alarmRuleAdd);
        assertTrue(screens.top() instanceof AlarmRuleSetDlg);
        // Week1 and Week7 set bits 0 and 6, so week_bit becomes 0x01 | 0x40 = 0x41.
        screens.click(R.id.imageButtonWeek1);
        screens.click(R.id.imageButtonWeek7);
        Spinner sound = (Spinner) screens.top().findViewById(R.id.spinnerSound);
        sound.setSelection(2); // ding, beep, siren
        screens.click(R.id.buttonSave);
        assertTrue(screens.top() instanceof Device_Setting);
        screens.pump();
        assertEquals(2, rules().getAdapter().getCount());
        // Deleting row 0 removes the robot's original rule, leaving only the new one that is
        // checked below.
        rules().getChildAt(0).findViewById(R.id.textViewDelete).performClick();
        screens.pump();
        assertEquals(1, rules().getAdapter().getCount());

        screens.click(R.id.tv_save);
        // Saving sends the config and then asks the robot to reload it once.
        waitFor("robot told to reload", () -> robot.alarmConfigLoads == 1);
        byte[] cfg = robotFile("rtmsg/rtmsg.cfg");
        // One rule is left, so the file is 192 + 160 = 352 bytes and the rule's block starts at
        // offset 192.
        assertEquals(192 + 160, cfg.length);
        AlarmRule rule = new AlarmRule(app);
        System.arraycopy(cfg, 192, rule.buffer, 0, 160);
        assertTrue(rule.byte2member());
        assertEquals(0x41, rule.week_bit);
        assertEquals("siren.pcm", rule.soundName);
        // The chosen sound is sent with the rule, and the robot's copy must match the phone's file
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(FilePathManager.soundPath, "siren.pcm").toPath()), robotFile("sound/siren.pcm"));
    }

    @Test
    public void rulesAreSavedWhenThePhonesSoundsAreGone() throws Exception {
        openSafetyPage();
        screens.click(R.id.alarmRuleAdd);
        ((Spinner) screens.top().findViewById(R.id.spinnerSound)).setSelection(2); // siren
        screens.click(R.id.buttonSave);
        // Deleting the phone's sound files makes the siren impossible to send.
        for (File f : new File(FilePathManager.soundPath).listFiles())
            f.delete();
        // the rules go up, the siren can't follow
        screens.click(R.id.tv_save);
        waitFor("save ended", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Both rules are still written (192 + 2 * 160 = 512 bytes), but the robot is not told to
        // reload.
        assertEquals(192 + 2 * 160, robotFile("rtmsg/rtmsg.cfg").length);
        assertEquals(0, robot.alarmConfigLoads);

        // With no sounds left a rule can still be added, and the next save both writes three rules
        // and triggers a reload.
        screens.click(R.id.alarmRuleAdd); // no sound left to choose
        screens.click(R.id.buttonSave);
        assertTrue(screens.top() instanceof Device_Setting);
        screens.pump();
        assertEquals(3, rules().getAdapter().getCount());
        screens.click(R.id.tv_save);
        waitFor("robot told to reload", () -> robot.alarmConfigLoads == 1);
        assertEquals(192 + 3 * 160, robotFile("rtmsg/rtmsg.cfg").length);
    }

    @Test
    public void monitoringAreaIsDraggedOverTheVideoAndSavedToTheRobot() throws Exception {
        openSafetyPage();
        screens.click(R.id.alarmAreaSet);
        assertTrue(screens.top() instanceof MonitorAreaRealView);
        screens.screenshot(new File(System.getProperty("java.io.tmpdir"), "area.png").getPath());
        View area = screens.top().findViewById(R.id.bodyDetection);
        // the robot's region starts at (160, 90) in 1280x720; drag that corner right and down
        float x = 160f * area.getWidth() / 1280, y = 90f * area.getHeight() / 720;
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + area.getWidth() / 8f, y + area.getHeight() / 8f, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + area.getWidth() / 8f, y + area.getHeight() / 8f, 0));
        screens.click(R.id.back);
        assertTrue(screens.top() instanceof Device_Setting);
        List<Point> corners = new ArrayList<Point>(Device_safety_setting.getIVSPoint());
        // The dragged corner moves from (160, 90) to about (320, 180); rounding through view
        // pixels allows a difference of 2.
        assertTrue(Math.abs(corners.get(0).x - (160 + 160)) <= 2 && Math.abs(corners.get(0).y - (90 + 90)) <= 2);
        // The opposite corner (1280 - 160, 720 - 90) is not touched.
        assertEquals(new Point(1120, 630), corners.get(2));

        screens.click(R.id.tv_save);
        waitFor("robot told to reload", () -> robot.alarmConfigLoads == 1);
        IVSConfig saved = new IVSConfig();
        // The area block is the first 192 bytes of the robot's config file.
        System.arraycopy(robotFile("rtmsg/rtmsg.cfg"), 0, saved.buffer, 0, 192);
        saved.byte2member();
        assertEquals(corners, saved.ivs_region);
    }

    @Test
    public void olderFirmwareOpensTheUpdateWhichSendsTheImage() throws Exception {
        // The robot reports 41 while the app compares against 42, so opening the app leads
        // straight to UpdateApp.
        robot.appVersion = 41;
        saveRobot();
        launchApp();
        waitFor("update screen", () -> screens.top() instanceof UpdateApp);
        waitFor("robot's answer shown", () -> !text(R.id.textViewUpdate).equals(app.getString(R.string.str_updating)));
        // Commands 0x70 and 0x71 show that the update was started and the image was sent.
        assertTrue(robot.received.contains(0x70) && robot.received.contains(0x71));
        // the robot checks the image against the MD5 in its name; this build's placeholder image differs
        assertEquals("升级失败", text(R.id.textViewUpdate));
        // The failed check leaves the robot's version at 41.
        assertEquals(41, robot.appVersion);
    }
}
