package www.glinkwin.com.glink.ssudp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.device.DeviceServer;
import standin.device.Robot;
import standin.run.Host;
import www.doorway.com.imass.R;

/** The link job: the native stand-in connects to the device stand-in through SSUDPClientGroup. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private static final String CID = "SDJ1000000000001";
    private DeviceServer device;
    private Robot robot;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Host.wifiOnLoopback(ctx);
        device = new DeviceServer();
        robot = device.addRobot(CID, "robot", "12345");
        device.start(0);
        System.setProperty("ssudp.port", String.valueOf(device.port()));
    }

    @After
    public void tearDown() {
        SSUDPClientGroup group = SSUDPClientGroup.getInstance();
        while (group.clientCounts() > 0)
            group.deleteClient(SSUDPClientGroup.clientArrayList.get(0));
        device.stop();
    }

    private SSUDPClient add(String pwd) {
        SSUDPClientGroup group = SSUDPClientGroup.getInstance();
        group.add(ctx, "robot", CID, pwd, "0123456789abcdef0123", 0, 0);
        return SSUDPClientGroup.clientArrayList.get(group.clientCounts() - 1);
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void connectsReadsStatusAndGoesOfflineWhenTheDeviceStops() throws Exception {
        robot.setBattery(30);
        final SSUDPClient client = add("12345");
        waitFor("connected", () -> client.isConnected && client.device.linkStatus >= 9);
        assertEquals(ctx.getString(R.string.str_videoenable), client.getShowMsg(ctx));
        // the UUID acknowledgement makes the app read the status, which fills SDJDevice
        waitFor("status read", () -> client.sdjDevice.sts_battery == 2);
        assertEquals(1, client.sdjDevice.sts_power);

        device.stop();
        waitFor("offline", () -> client.device.linkStatus == SSUDPConst.APPLKSTS_OFFLINE);
        assertEquals(ctx.getString(R.string.str_linkoffline), client.getShowMsg(ctx));
    }

    @Test
    public void wrongPasswordShowsThePasswordError() throws Exception {
        final SSUDPClient client = add("54321");
        waitFor("refused", () -> client.device.linkStatus == SSUDPConst.APPLKSTS_PWDERR);
        assertEquals(ctx.getString(R.string.str_connect_pwd_err), client.getShowMsg(ctx));
    }
}
