/*
 * Checks the client's link against the robot that the base class provides. The add helper
 * registers a client in the shared SSUDPClientGroup and returns the newest entry of its static
 * list. Each test then polls that client's connection fields and compares the status text that
 * getShowMsg builds with the app's strings.
 */
package www.glinkwin.com.glink.ssudp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;

/** The link job: the native stand-in connects to the device stand-in through SSUDPClientGroup. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppTestBase {

    private SSUDPClient add(String pwd) {
        SSUDPClientGroup group = SSUDPClientGroup.getInstance();
        group.add(app, "robot", CID, pwd, "0123456789abcdef0123", 0, 0);
        // The newest client sits at index clientCounts() - 1, so with one client added this reads
        // index 0; the index is only right if add appends to clientArrayList.
        return SSUDPClientGroup.clientArrayList.get(group.clientCounts() - 1);
    }

    @Test
    public void connectsReadsStatusAndGoesOfflineWhenTheDeviceStops() {
        robot.setBattery(30);
        final SSUDPClient client = add(PWD);
        // The wait needs both the connected flag and a linkStatus of at least 9 before the
        // connected message is expected.
        waitFor("connected", () -> client.isConnected && client.device.linkStatus >= 9);
        assertEquals(app.getString(R.string.str_videoenable), client.getShowMsg(app));
        // the UUID acknowledgement makes the app read the status, which fills SDJDevice
        waitFor("status read", () -> client.sdjDevice.sts_battery == 2);
        assertEquals(1, client.sdjDevice.sts_power);

        // Once the device side stops answering, the client has to fall back to APPLKSTS_OFFLINE by
        // itself, so the test polls instead of checking at once.
        device.stop();
        waitFor("offline", () -> client.device.linkStatus == SSUDPConst.APPLKSTS_OFFLINE);
        assertEquals(app.getString(R.string.str_linkoffline), client.getShowMsg(app));
    }

    @Test
    public void wrongPasswordShowsThePasswordError() {
        // This password differs from PWD, so the login is refused and the status ends at
        // APPLKSTS_PWDERR.
        final SSUDPClient client = add("54321");
        waitFor("refused", () -> client.device.linkStatus == SSUDPConst.APPLKSTS_PWDERR);
        assertEquals(app.getString(R.string.str_connect_pwd_err), client.getShowMsg(app));
    }
}
