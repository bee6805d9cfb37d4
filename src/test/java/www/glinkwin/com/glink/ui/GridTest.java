/*
 * Checks the screen that lists every saved device as one grid cell. A second robot is saved next
 * to the first, the app restarts, and the grid waits until both cells report the video-enabled
 * link status. The tests then raise an alarm or a push on the robot and read the cell's name
 * colour, the client's device fields and the vibrator, or tap parts of a cell and check which
 * activity opens on top.
 */
package www.glinkwin.com.glink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.realvideo.RealView;
import www.glinkwin.com.glink.realvideo.RealView3DJetway;

/** The grid of all devices: one cell per device, its status and alarms, and where a tap goes. */
@RunWith(RobolectricTestRunner.class)
public class GridTest extends AppTestBase {

    /**
     * GridView.getChildAt gives null for a position that is not laid out yet, so callers poll
     * through waitFor rather than reading a cell once.
     */
    private View cell(int i) {
        return ((GridView) screens.top().findViewById(R.id.camGridView)).getChildAt(i);
    }

    private View cell() {
        return cell(0);
    }

    private String cellText(int i, int id) {
        return ((TextView) cell(i).findViewById(id)).getText().toString();
    }

    private String cellText(int id) {
        return cellText(0, id);
    }

    /** Two robots saved, then the grid started from its own launcher entry. */
    protected void openGrid() throws Exception {
        robot.alarmMsgId = 5; // messages the robot had before, all read
        device.addRobot("SDJ1000000000002", "second", "2222");
        saveRobot();
        DataBase.getInstance().addDevice(app, "SDJ1000000000002", "second", "2222");
        newProcess();
        launchGrid();
        String linked = app.getString(R.string.str_videoenable);
        // Both cells must be laid out and linked, and the client must have caught up to message id
        // 5, before any test acts. Without this, an alarm raised next could be counted among the
        // old read messages.
        waitFor("cells connected", () -> cell(1) != null && cellText(0, R.id.camera_sts).equals(linked)
                && cellText(1, R.id.camera_sts).equals(linked) && client().device.localMsgid == 5);
        assertEquals("second", cellText(1, R.id.device_name));
    }

    @Test
    public void cellShowsTheDeviceAndANewAlarmMarksIt() throws Exception {
        openGrid();
        assertEquals("robot", cellText(R.id.device_name));
        // The alarm is recorded on the robot and its message id goes from 5 to 6. Only sessions of
        // this robot are told a message waits, so the title expected below ends in "1]": one
        // unread past the five read ones.
        device.raiseAlarm(robot, "有人移动");
        waitFor("alarm count", () -> (app.getString(R.string.str_alarmtitle) + "1]").equals(client().device.strAlarmTitle));
        // 42 and 120 are the robot's default appVersion and lensAngle, seen through the device
        // info it reports.
        assertEquals("VER:42", client().device.version);
        assertEquals(120, client().device.lensAngle);
        waitFor("name turns red", () -> ((TextView) cell().findViewById(R.id.device_name)).getCurrentTextColor() == Color.RED);
        assertTrue(shadowOf((Vibrator) app.getSystemService(app.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void tapsOpenTheLiveViewAndTheDeviceMenuAndAPushOpensTheCall() throws Exception {
        openGrid();
        // The cell's image and its name strip lead to different screens: the image opens the live
        // view, and the name opens the device menu.
        cell().findViewById(R.id.image_backgroud).performClick();
        screens.pump();
        assertEquals(RealView.class, screens.top().getClass());
        screens.top().finish();
        screens.pump();
        cell().findViewById(R.id.layout_device_name).performClick();
        screens.pump();
        assertEquals(SmartDoorFunctionDlg.class, screens.top().getClass());
        screens.click(R.id.imageViewSetting);
        assertEquals(Device_Setting.class, screens.top().getClass());
        screens.top().finish();
        screens.pump();
        assertEquals(CameraGridViewActivity.class, screens.top().getClass());

        // A push goes only to the links of this robot, as a push notification with an empty body;
        // the grid must answer it by opening the call screen.
        device.push(robot);
        waitFor("call screen", () -> screens.top() instanceof RealView3DJetway);
    }
}
