/*
 * Checks a Bluetooth garage door saved next to the robot. openDoor stores both devices, clears the
 * in-memory state, switches on a door that expects the given password and taps its grid cell once
 * the cell's status reads as found. One test sees the door's state and its opening; the other uses
 * a wrong password and sees the error and no movement.
 */
package www.glinkwin.com.glink.BleDoor;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.run.BleDoorStandIn;
import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.database.DataBase;

/** A Bluetooth garage door saved beside the robot: found by the grid's scan, keyed and driven. */
@RunWith(RobolectricTestRunner.class)
public class BleDoorTest extends AppTestBase {
    static final String DOOR = "BH10000000000001";
    private BleDoorStandIn door;

    @After
    public void doorOff() {
        // Runs after every test, a failed one included, so the door does not outlive the test that
        // switched it on.
        if (door != null)
            door.switchOff();
    }

    private String text(int id) {
        return ((TextView) screens.top().findViewById(id)).getText().toString();
    }

    /** The user taps the door's cell once the grid shows that the door is in reach. */
    private void openDoor(String doorPassword) throws Exception {
        saveRobot();
        // The app stores 6789 for the door, so the password handed to the door below decides
        // whether keying succeeds: 6789 matches and 1111 does not.
        DataBase.getInstance().addDevice(app, DOOR, "garage", "6789");
        newProcess();
        door = new BleDoorStandIn(DOOR, "00:11:22:33:44:55", doorPassword);
        launchGrid();
        final GridView grid = (GridView) screens.top().findViewById(R.id.camGridView);
        // Two cells are expected, the robot's then the door's; the door's status must contain the
        // found-device text before its cell is tapped.
        waitFor("door in reach", () -> grid.getChildCount() == 2 && ((TextView) grid.getChildAt(1).findViewById(R.id.camera_sts))
                .getText().toString().contains(app.getString(R.string.str_blefinddevice)));
        grid.getChildAt(1).findViewById(R.id.image_backgroud).performClick();
        screens.pump();
        assertEquals(BleDoor.class, screens.top().getClass());
    }

    @Test
    public void doorShowsItsStateAndOpens() throws Exception {
        openDoor("6789");
        waitFor("door state", () -> text(R.id.textViewDoorSts).equals(app.getString(R.string.str_ble_door_closed)));
        assertEquals(app.getString(R.string.str_ble_acpower_ok), text(R.id.textViewACPower));
        assertEquals(app.getString(R.string.str_ble_battery_ok), text(R.id.textViewBattSts));
        screens.click(R.id.doorpanel_up);
        waitFor("door opening", () -> text(R.id.textViewDoorSts).equals(app.getString(R.string.str_ble_door_opening)));
        waitFor("door open", () -> text(R.id.textViewDoorSts).equals(app.getString(R.string.str_ble_door_opened)));
    }

    @Test
    public void wrongPasswordIsShownAndTheDoorStaysShut() throws Exception {
        openDoor("1111");
        waitFor("password refused", () -> text(R.id.textViewACPower).equals(app.getString(R.string.str_connect_pwd_err)));
        // After the refusal, a press of up followed by 1500 of running must leave the door at
        // position 0 and its status blank.
        screens.run(500);
        screens.click(R.id.doorpanel_up);
        screens.run(1500);
        assertEquals(0, door.pos);
        assertEquals(" ", text(R.id.textViewDoorSts));
    }
}
