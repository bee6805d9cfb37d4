/*
 * Checks the robot's page in the main screen against the device server. startOnTheRobotsPage saves
 * the robot, launches the app and waits until the pager's first page shows its battery icon. The
 * tests change the robot's battery and read the clock it was sent, set and read back the weekly
 * schedule through SDJClearTask, and compare the live and previous maps in SDJClearMap with the
 * cells the robot sent.
 */
package www.glinkwin.com.glink.SDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

import standin.device.Robot;
import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/** The robot's page jobs: status and clock, the cleaning schedule, the live and previous maps. */
@RunWith(RobolectricTestRunner.class)
public class RobotTest extends AppTestBase {

    private View page() {
        // Page 0 is the robot's page; getChildAt gives null until the pager has built it, which
        // the wait below allows for.
        return ((ViewPager) screens.top().findViewById(R.id.vPager)).getChildAt(0);
    }

    private void startOnTheRobotsPage() throws Exception {
        saveRobot();
        launchApp();
        waitFor("robot's page", () -> screens.top() instanceof SmartDoorMainActivity && page() != null
                && page().findViewById(R.id.imageViewBattery).getVisibility() == View.VISIBLE);
    }

    private void tapOnPage(int id) {
        page().findViewById(id).performClick();
        screens.pump();
    }

    @Test
    public void statusShowsTheBatteryAsItChangesAndConnectingSetsTheClock() throws Exception {
        // Set before launch, so the first status shows the lowest band: 5 gives battno, and the
        // later 60 gives battmid.
        robot.setBattery(5);
        startOnTheRobotsPage();
        ImageView battery = (ImageView) page().findViewById(R.id.imageViewBattery);
        assertEquals(R.drawable.battno, shadowOf(battery.getDrawable()).getCreatedFromResId());
        robot.setBattery(60); // charged while the page stays open
        waitFor("new battery band shown", () -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.battmid);
        waitFor("clock set", () -> robot.clock != null);
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The clock sent on connecting must be within one minute of now, with clock[0] the hour
        // and clock[1] the minute.
        assertTrue(Math.abs(minutes - (robot.clock[0] * 60 + robot.clock[1])) <= 1);
        // Calendar counts Sunday as 1, so Monday's 2 becomes (2 + 5) % 7 = 0 and Sunday's 1
        // becomes 6.
        assertEquals((now.get(Calendar.DAY_OF_WEEK) + 5) % 7, robot.clock[3]); // Monday is 0
    }

    private String text(int id) {
        return ((TextView) screens.top().findViewById(id)).getText().toString();
    }

    private boolean on(int id) {
        return ((Switch) screens.top().findViewById(id)).isChecked();
    }

    @Test
    public void scheduleShowsTheRobotsDaysAndSavesAChangedDay() throws Exception {
        // Starts from the packet for seven default days, then edits its bytes: byte 4 holds the
        // day bits (0x05 sets bits 0 and 2), and each day has an hour and minute pair from byte 5,
        // so Monday is 5 and 6 and Wednesday 9 and 10.
        byte[] set = SDJCtrl.weekMemberToBytes(new java.util.ArrayList<SDJWeek>(java.util.Collections.nCopies(7, new SDJWeek())));
        set[4] = 0x05; // Monday 9:30 and Wednesday 18:05
        set[5] = 9;
        set[6] = 30;
        set[9] = 18;
        set[10] = 5;
        // Sent to the robot before launch, so the schedule screen must show it from the robot's
        // status.
        robot.control(set);
        startOnTheRobotsPage();
        tapOnPage(R.id.imageButtonCtrl);
        assertTrue(screens.top() instanceof SDJClearTask);
        assertTrue(on(R.id.switchWeek1));
        assertFalse(on(R.id.switchWeek2));
        assertTrue(on(R.id.switchWeek3));
        assertEquals("9:30", text(R.id.textWeekT1));
        assertEquals("18:05", text(R.id.textWeekT3));

        screens.click(R.id.textWeekT2);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Tapping Tuesday's time opens a TimePickerDialog; confirming 7:45 updates the label, and
        // the robot gets it at save.
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("7:45", text(R.id.textWeekT2));
        ((Switch) screens.top().findViewById(R.id.switchWeek2)).setChecked(true);
        screens.click(R.id.save);
        // A mask of 7 is Monday, Tuesday and Wednesday on; Wednesday's hour of 18 must survive
        // saving Tuesday.
        waitFor("schedule stored", () -> robot.weekMask == 7 && robot.hour[1] == 7 && robot.minute[1] == 45);
        assertEquals(18, robot.hour[2]);

        // the next status shows it
        screens.click(R.id.back);
        // Reopened twice: after the first opening the test waits for the status read into
        // sdjDevice, and only the second opening is checked, so its fields follow that status.
        tapOnPage(R.id.imageButtonCtrl);
        waitFor("status read", () -> client().sdjDevice.sts_week_mask == 7);
        screens.click(R.id.back);
        tapOnPage(R.id.imageButtonCtrl);
        assertTrue(on(R.id.switchWeek2));
        assertEquals("7:45", text(R.id.textWeekT2));
    }

    @Test
    public void mapsShowTheLiveTrackAndThePreviousRun() throws Exception {
        // Twenty ticks of 100 before the app starts give the robot a previous run; byte 6 of each
        // previous-map packet is its cell count, summed here.
        device.tickMillis = 100;
        robot.startCleaning(1);
        for (int i = 0; i < 20; i++)
            robot.tick();
        robot.stop();
        int cells = 0;
        for (byte[] p : robot.previousMapPackets())
            cells += p[6];
        final int previous = cells;
        startOnTheRobotsPage();
        robot.startCleaning(1);
        tapOnPage(R.id.imageButtonNav);
        assertTrue(screens.top() instanceof SDJClearMap);
        final MapView live = (MapView) screens.top().findViewById(R.id.mapview);
        final MapView old = (MapView) screens.top().findViewById(R.id.mapviewOld);
        assertTrue(previous > 15); // more than one packet
        waitFor("previous run drawn", () -> old.cellArrayList.size() == previous);
        final int seen = live.cellArrayList.size();
        waitFor("live track grows", () -> live.cellArrayList.size() > seen + 5);
        // The first live cell has index 0, the start of the run begun just before the map opened.
        assertEquals(0, live.cellArrayList.get(0).index);
        assertTrue(live.getWidth() > 0 && live.getHeight() > 0 && old.getHeight() > 0);
        screens.screenshot(new File(System.getProperty("java.io.tmpdir"), "map.png").getPath());

        // away and back: the live map is still drawn anew as the track grows
        screens.home();
        screens.backToApp();
        // The flag is cleared after returning, so only a redraw after that point counts.
        shadowOf(live).clearWasInvalidated();
        waitFor("live map redrawn", () -> shadowOf(live).wasInvalidated());

        // a robot added meanwhile sends its previous run: it stays off this robot's map
        Robot other = device.addRobot("SDJ1000000000002", "other", "2222");
        other.startCleaning(1);
        for (int i = 0; i < 30; i++)
            other.tick();
        other.stop();
        DataBase.getInstance().addDevice(app, "SDJ1000000000002", "other", "2222");
        // Index 1 relies on the new device's client being added after the first robot's.
        final SSUDPClient second = SSUDPClientGroup.clientArrayList.get(1);
        waitFor("other robot connected", () -> second.isConnected);
        // The request goes out on the second client only; the old map must still hold exactly the
        // first robot's cell count.
        second.sendExtIntCommand(0x03000000);
        screens.run(1000);
        assertEquals(previous, old.cellArrayList.size());
    }
}
