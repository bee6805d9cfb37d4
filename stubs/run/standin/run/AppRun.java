package standin.run;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.device.DeviceServer;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.Load;

/**
 * README's run: starts the device stand-in on loopback, opens the launcher entry that run.activity
 * names (default Load, the app's own) under Robolectric (the Android host here), runs it in
 * real time for run.seconds, then writes a PNG of the screen in front (run.png, default
 * target/screen.png) and prints the texts it shows. run.robots lists the device stand-in's robots
 * as cid:name:password, comma-separated; the app starts with them saved.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.phone(app);
        DeviceServer device = new DeviceServer();
        List<String[]> saved = new ArrayList<String[]>();
        for (String r : System.getProperty("run.robots", "SDJ1000000000001:扫地机:12345").split(",")) {
            String[] f = r.split(":", 3);
            device.addRobot(f[0], f[1], f[2]);
            saved.add(f);
        }
        device.start(Integer.parseInt(System.getProperty("ssudp.port", "18000")));
        System.setProperty("ssudp.port", String.valueOf(device.port()));

        // the robots are saved in the app, as after adding them
        FilePathManager.initGlobalPath("SmartDoorBH");
        for (String[] f : saved)
            DataBase.getInstance().addDevice(app, f[0], f[1], f[2]);

        Screens screens = new Screens();
        screens.launch(Screens.launcherEntry(app, System.getProperty("run.activity", Load.class.getName())));
        screens.run(Long.parseLong(System.getProperty("run.seconds", "8")) * 1000);

        String png = System.getProperty("run.png", "target/screen.png");
        screens.screenshot(png);
        System.out.println("screen: " + screens.top().getClass().getName() + " -> " + png);
        for (String t : screens.visibleTexts())
            System.out.println("  " + t);
        device.stop();
    }
}
