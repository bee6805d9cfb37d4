/*
 * Gives each test a new app state. Before a test, the device server starts with one robot, and the
 * client is pointed at the port the server reports through the ssudp.port property. After it,
 * clients and singletons are cleared again and the server stops. Helpers save the robot, launch
 * the app or the grid, and run the screens until a condition holds, failing with its label
 * otherwise.
 */
package www.glinkwin.com.glink;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.device.DeviceServer;
import standin.device.Robot;
import standin.run.Host;
import standin.run.Screens;
import www.glinkwin.com.glink.SYWBle.SYWBle;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.CameraGridViewActivity;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.Load;

/**
 * A fresh app process on a phone whose Wi-Fi is this machine's loopback, with the device
 * stand-in holding one robot.
 */
public abstract class AppTestBase {
    public static final String CID = "SDJ1000000000001";
    public static final String PWD = "12345";
    protected Application app;
    protected DeviceServer device;
    protected Robot robot;
    protected Screens screens = new Screens();

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.phone(app);
        // Clears first, so that clients or singletons left in static fields by an earlier test in
        // the same JVM do not carry into this one.
        newProcess();
        device = new DeviceServer();
        robot = device.addRobot(CID, "robot", PWD);
        device.start(0);
        // Read only after start(0), because the port is what the running server reports.
        System.setProperty("ssudp.port", String.valueOf(device.port()));
        FilePathManager.initGlobalPath("SmartDoorBH");
    }

    @After
    public void stopDevice() throws Exception {
        newProcess();
        device.stop();
    }

    /** Ends the clients and forgets the app's singletons, as when the app process ends. */
    protected void newProcess() throws Exception {
        if (SSUDPClientGroup.isvalued()) {
            SSUDPClientGroup group = SSUDPClientGroup.getInstance();
            // Deletes the first client until none remain; the loop ends only if deleteClient
            // removes the client from the group's count.
            while (group.clientCounts() > 0)
                group.deleteClient(SSUDPClientGroup.clientArrayList.get(0));
        }
        for (Class<?> c : new Class<?>[] {SSUDPClientGroup.class, DataBase.class, SYWBle.class}) {
            // Reflection sets the static field named singleton to null in each class, so the next
            // getInstance builds a new one; a class without that field makes getDeclaredField
            // throw NoSuchFieldException.
            Field f = c.getDeclaredField("singleton");
            f.setAccessible(true);
            f.set(null, null);
        }
        SYWBle.isExit = true;
    }

    /** Saves the robot in the app, as the user did before this start. */
    protected void saveRobot() throws Exception {
        DataBase.getInstance().addDevice(app, CID, "robot", PWD);
        // Clearing the state after the save makes the next launch load the robot from storage
        // rather than from the instance still in memory.
        newProcess();
    }

    protected void launchApp() {
        screens.launch(Screens.launcherEntry(app, Load.class.getName()));
    }

    /** Starts the device grid from its own launcher entry. */
    protected void launchGrid() {
        screens.launch(Screens.launcherEntry(app, CameraGridViewActivity.class.getName()));
    }

    protected SSUDPClient client() {
        // Assumes at least one client exists; with none, get(0) throws IndexOutOfBoundsException.
        return SSUDPClientGroup.clientArrayList.get(0);
    }

    protected void waitFor(String what, BooleanSupplier done) {
        assertTrue(what, screens.runUntil(10000, done));
    }

    protected void open(Class<?> activity, int position) {
        // Opens the screen directly, with the device_position extra set to position, without
        // passing through the grid.
        screens.launch(new Intent(app, activity).putExtra("device_position", position));
    }
}
