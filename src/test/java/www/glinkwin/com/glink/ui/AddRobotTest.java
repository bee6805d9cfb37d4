/*
 * Drives the add-robot flows from the main screen: typing an id, picking one from the LAN scan,
 * scanning a QR code in the camera preview, and configuring Wi-Fi through the robot's hotspot.
 * Small helpers type into and read fields of whatever activity is on top, and count or inspect the
 * main ViewPager's pages. Each flow ends by checking what SSUDPClientGroup holds and, where a page
 * is added, waiting until that page shows the connected message.
 */
package www.glinkwin.com.glink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.run.Host;
import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.QRCodeScan.CaptureActivity;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/** Adding a robot: by its id, by LAN scan, by QR code, and putting it on Wi-Fi from its hotspot. */
@RunWith(RobolectricTestRunner.class)
public class AddRobotTest extends AppTestBase {

    private void startOnMainScreen() {
        launchApp();
        waitFor("main screen", () -> screens.top() instanceof SmartDoorMainActivity);
    }

    private void type(int id, String text) {
        ((EditText) screens.top().findViewById(id)).setText(text);
    }

    private String field(int id) {
        return ((TextView) screens.top().findViewById(id)).getText().toString();
    }

    /**
     * Reads the link-status text of the ViewPager's first child, so this only tracks the robot
     * while it has the first page.
     */
    private boolean firstPageConnected() {
        return app.getString(R.string.str_videoenable).equals(
                ((TextView) ((ViewPager) screens.top().findViewById(R.id.vPager)).getChildAt(0).findViewById(R.id.linksts)).getText().toString());
    }

    private int pages() {
        return ((ViewPager) screens.top().findViewById(R.id.vPager)).getAdapter().getCount();
    }

    @Test
    public void typedIdIsCheckedThenTheNewPageConnects() {
        startOnMainScreen();
        assertEquals(0, pages());
        screens.click(R.id.device_add);
        type(R.id.edit_name, "robot");
        // Dropping the first character makes the id one character too short, so saving is refused
        // with the length error and Device_add stays on top.
        type(R.id.edit_cid, CID.substring(1).toLowerCase());
        type(R.id.edit_pwd, PWD);
        screens.click(R.id.device_save);
        assertEquals(app.getString(R.string.str_cid_lens_err), ShadowToast.getTextOfLatestToast());
        assertTrue(screens.top() instanceof Device_add);

        // The full id is accepted even in lower case; the stored strcid is then compared with CID
        // as it is.
        type(R.id.edit_cid, CID.toLowerCase());
        screens.click(R.id.device_save);
        assertTrue(screens.top() instanceof SmartDoorMainActivity);
        assertEquals(1, pages());
        assertEquals(CID, SSUDPClientGroup.clientArrayList.get(0).clientCfg.strcid);
        waitFor("new page connected", this::firstPageConnected);

        // A second add with the same id, under another name, must be refused as existing and leave
        // the group at one client.
        screens.click(R.id.device_add);
        type(R.id.edit_name, "again");
        type(R.id.edit_cid, CID);
        type(R.id.edit_pwd, PWD);
        screens.click(R.id.device_save);
        assertEquals(app.getString(R.string.str_cid_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, SSUDPClientGroup.getInstance().clientCounts());
    }

    @Test
    public void lanScanListsTheRobotAndItsButtonCopiesTheId() {
        startOnMainScreen();
        screens.click(R.id.device_add);
        final ListView list = (ListView) screens.top().findViewById(R.id.scanListView);
        // The LAN scan fills the list asynchronously, so the test waits for exactly one row before
        // reading its id.
        waitFor("robot found on the LAN", () -> list.getChildCount() == 1);
        assertEquals(CID, ((TextView) list.getChildAt(0).findViewById(R.id.cid_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.add_cid).performClick();
        assertEquals(CID, field(R.id.edit_cid));
    }

    @Test
    public void qrCodeInThePreviewGivesTheId() throws Exception {
        startOnMainScreen();
        screens.click(R.id.device_add);
        screens.click(R.id.imageViewqrcode);
        assertTrue(screens.top() instanceof CaptureActivity);
        // Reflection reads the activity's private camera field, so a frame can be pushed through
        // Robolectric's camera shadow.
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(screens.top());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // the label on the robot: its id, then 17 more characters
        BitMatrix qr = new QRCodeWriter().encode(CID + "-ABCDEFGH12345678", BarcodeFormat.QR_CODE, size.height, size.height);
        // An NV21 frame is a full luma plane followed by a half-size interleaved chroma plane, so
        // it takes width*height*3/2 bytes; for example 640x480 gives 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // A value of 128 leaves the chroma neutral, so only the luma plane carries the code.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                nv21[y * size.width + x] = x < qr.getWidth() && qr.get(x, y) ? 0 : (byte) 255;
        // The preview callback runs the decoder; pump then lets its result close CaptureActivity
        // and return to Device_add with the id filled in.
        shadowOf(camera).invokePreviewCallback(nv21);
        screens.pump();
        assertTrue(screens.top() instanceof Device_add);
        assertEquals(CID, field(R.id.edit_cid));
    }

    @Test
    public void networkSetUpReadsAndWritesTheRobotsConfigThenAddsItsPage() {
        startOnMainScreen();
        screens.click(R.id.image_setting);
        screens.click(R.id.netseting);
        assertTrue(screens.top() instanceof Device_netset);
        // The id and password are read from the robot over its hotspot, so the fields fill in
        // later and the test polls for them.
        waitFor("config read from the hotspot", () -> CID.equals(field(R.id.edit_cid)));
        assertEquals(PWD, field(R.id.edit_pwd));
        type(R.id.edit_ssid, Host.HOME_SSID);
        type(R.id.edit_wifipwd, "家里-secret");
        screens.click(R.id.device_save);
        // The password as read back from the robot fails the length check, so nothing is sent yet.
        assertEquals(app.getString(R.string.str_userpwd_lens_err), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_pwd, "123456789012345678901234567890123"); // 33, one more than the robot keeps
        screens.click(R.id.device_save);
        assertEquals(app.getString(R.string.str_input_err), ShadowToast.getTextOfLatestToast());

        type(R.id.edit_pwd, "87654321");
        screens.click(R.id.device_save);
        // Leaving Device_netset marks the write as done; the robot must now hold the new Wi-Fi
        // name, Wi-Fi password and device password.
        waitFor("written and acknowledged", () -> !(screens.top() instanceof Device_netset));
        assertEquals(Host.HOME_SSID, robot.wifiSsid);
        assertEquals("家里-secret", robot.wifiPassword);
        assertEquals("87654321", robot.password);
        // The new client is named "Cam" plus the id from index 11 on; a 16-character id such as
        // "SDJ1000000000002" would give "Cam00002".
        assertEquals("Cam" + CID.substring(11), SSUDPClientGroup.clientArrayList.get(0).device.name);

        // Back on the main screen there is now one page for the configured robot, and it has to
        // reach the connected state.
        screens.click(R.id.back);
        assertTrue(screens.top() instanceof SmartDoorMainActivity);
        assertEquals(1, pages());
        waitFor("new page connected", this::firstPageConnected);
    }
}
