/*
 * Covers two flows end to end. The first is a voice call with the second of two saved robots,
 * measured by the bytes written to Robolectric's AudioTrack shadow and the bytes each robot
 * receives. The second is the door build's own update, pointed at a local HTTPS server through
 * system properties, down to the installer intent. Both tests undo the global state they change
 * (the audio listener, the build type and the properties) in finally blocks, so it does not leak
 * into other tests.
 */
package www.glinkwin.com.glink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import ObveRa.ObveRa_2;
import standin.device.Robot;
import standin.update.UpdateServer;
import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/** The voice call with a device, and the app's own update (door builds only). */
@RunWith(RobolectricTestRunner.class)
public class CallAndAppUpdateTest extends AppTestBase {

    @Test
    public void callPlaysTheDeviceAndSendsThePhoneUntilItEnds() throws Exception {
        final AtomicInteger played = new AtomicInteger();
        // Every buffer the app writes to any AudioTrack adds its length, so played counts the
        // bytes of device audio the phone plays.
        ShadowAudioTrack.OnAudioDataWrittenListener l = (track, audio, format) -> played.addAndGet(audio.length);
        ShadowAudioTrack.addAudioDataListener(l);
        try {
            // The second robot is added on the device side and in the database; after newProcess
            // the grid must list both robots and both links must connect.
            Robot second = device.addRobot("SDJ1000000000002", "second", "2222");
            saveRobot();
            DataBase.getInstance().addDevice(app, "SDJ1000000000002", "second", "2222");
            newProcess();
            launchGrid();
            final GridView grid = (GridView) screens.top().findViewById(R.id.camGridView);
            waitFor("both connected", () -> grid.getChildCount() == 2 && SSUDPClientGroup.clientArrayList.get(0).isConnected
                    && SSUDPClientGroup.clientArrayList.get(1).isConnected);
            // The call button in the second cell calls the second robot, so the first robot must
            // receive no voice bytes at all.
            grid.getChildAt(1).findViewById(R.id.voice_call).performClick();
            screens.pump();
            assertEquals(Voice_call.class, screens.top().getClass());
            waitFor("device heard", () -> played.get() > 8000);
            waitFor("phone heard", () -> second.voiceToken > 0 && second.voiceBytesIn > 8000);
            assertEquals("only the called device hears the phone", 0, robot.voiceBytesIn);
            screens.click(R.id.image_mute);
            // Muting shows at the robot as command 0x1B among the commands it has received.
            waitFor("speaker off", () -> second.received.contains(0x1B));
            int heard = second.voiceBytesIn;
            // Ending the call returns to the grid; the robot's byte count is sampled before and
            // after the first half second of running.
            screens.click(R.id.image_ring);
            assertEquals(CameraGridViewActivity.class, screens.top().getClass());
            // The first half second lets audio already in flight arrive; the count must then stay
            // the same over the second half second.
            screens.run(500);
            int after = second.voiceBytesIn;
            screens.run(500);
            assertEquals("the microphone stops with the call", after, second.voiceBytesIn);
            assertTrue(after >= heard);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(l);
        }
    }

    @Test
    public void doorBuildOffersTheNewerAppDownloadsItAndHandsItToTheInstaller() throws Exception {
        // The update page address goes in through a system property, and the trust-store
        // properties let the HTTPS connection accept the server's certificate from its own key
        // store.
        UpdateServer web = new UpdateServer(0, 301, 2 * 1024 * 1024);
        System.setProperty("appupdate.url", web.pageUrl());
        System.setProperty("javax.net.ssl.trustStore", web.keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", UpdateServer.STORE_PASSWORD);
        // Only the SMARTDOOR build type offers the update; finally sets it back to SDJ.
        ObveRa_2.type = ObveRa_2.SMARTDOOR;
        try {
            saveRobot();
            launchGrid();
            waitFor("offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The installer opens in another app, so the test waits for its intent to appear in
            // screens.otherApps.
            waitFor("installer", () -> !screens.otherApps.isEmpty());
            Intent install = screens.otherApps.get(0);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The saved APK must be exactly as long as the served one, which shows the download
            // ran to the end.
            assertEquals(web.apkLength(), new File(Environment.getExternalStorageDirectory(), "smartdoor.apk").length());
        } finally {
            ObveRa_2.type = ObveRa_2.SDJ;
            System.clearProperty("appupdate.url");
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            web.stop();
        }
    }
}
