/*
 * Drives the robot's live view against the device server. openLiveView saves the robot, waits for
 * the main screen with its pager and a connected client, opens RealViewSDJ for position 0 and
 * waits until the video area is 180 high. press holds a view with a DOWN at a fractional point,
 * lets the screens run, then sends UP at the same point. The tests check commands the robot
 * received, its state, the audio player's volume and the photo and AVI files written.
 */
package www.glinkwin.com.glink.SDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import standin.device.Robot;
import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.ui.FilePathManager;

/** The live view of the robot: video, the drive and clean buttons, listen and talk, photo, record. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends AppTestBase {

    private void openLiveView() throws Exception {
        saveRobot();
        launchApp();
        // All three must hold before the live view opens: the main screen, its pager built, and
        // the first client connected.
        waitFor("connected", () -> screens.top() instanceof SmartDoorMainActivity
                && SmartDoorMainActivity.class.cast(screens.top()).findViewById(R.id.vPager) != null
                && client().isConnected);
        open(RealViewSDJ.class, 0);
        waitFor("video decoded: the area fits the clip's 320x180", () -> videoArea().getLayoutParams().height == 180);
    }

    private View videoArea() {
        return screens.top().findViewById(R.id.videoviewsmartdoor);
    }

    private void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
        screens.pump();
    }

    /** Presses a button for the given time; the pad's cells are picked by where it is pressed. */
    private void press(int id, float fx, float fy, long millis) {
        View v = screens.top().findViewById(id);
        // The fractions scale the view's size; fx 0.5 with fy 0.15 presses the upper middle of the
        // up pad, and 0.85 presses near the bottom.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() * fx, v.getHeight() * fy);
        screens.run(millis);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() * fx, v.getHeight() * fy);
    }

    private void press(int id) {
        press(id, 0.5f, 0.5f, 0);
    }

    @Test
    public void liveVideoStartsAndIsDecoded() throws Exception {
        openLiveView();
        assertTrue(robot.received.contains(0x15));
        // the screen stays on while the live view shows, and only then
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());
        screens.home();
        assertFalse(screenOn.isHeld());
        screens.backToApp();
        assertTrue(screenOn.isHeld());
    }

    @Test
    public void buttonsDriveCleanStopAndDockTheRobot() throws Exception {
        openLiveView();
        // A 450 hold on forward has to raise robot.y to at least 2, and a 120 hold on left has to
        // leave direction at 3.
        press(R.id.doorpanel_up, 0.5f, 0.15f, 450);
        waitFor("drove forward", () -> robot.y >= 2);
        press(R.id.doorpanel_left, 0.15f, 0.5f, 120);
        waitFor("turned left", () -> robot.direction == 3);
        press(R.id.imageButtonClear);
        waitFor("cleaning", () -> robot.phase == Robot.CLEANING);
        press(R.id.doorpanel_stop, 0.5f, 0.85f, 0);
        waitFor("stopped", () -> robot.phase == Robot.IDLE);
        press(R.id.imageButtonCharge);
        // Either phase passes, since the robot may already have reached the dock and begun
        // charging when the check runs.
        waitFor("going to the dock", () -> robot.phase == Robot.DOCKING || robot.phase == Robot.CHARGING);
    }

    @Test
    public void listenPlaysTheRobotsSoundAndTalkSendsThePhones() throws Exception {
        openLiveView();
        press(R.id.imageButtonPlayback);
        assertTrue(robot.received.contains(0x19));
        // the player measures each frame it plays: the robot's tone is far louder than its start
        waitFor("robot's sound played", () -> AudioPlay.audioPlayVol > 500000);
        press(R.id.imageButtonMic);
        waitFor("phone's sound reached the robot", () -> robot.voiceToken > 0 && robot.voiceBytesIn > 8000);
    }

    @Test
    public void photoSavesThePictureAndRecordWritesAnAviFromAKeyFrame() throws Exception {
        openLiveView();
        press(R.id.imageButtonPhoto);
        // The photo is looked for straight after the press, with no wait, so it must be written by
        // the time the press returns.
        File[] photos = new File(FilePathManager.getCamPhotoPath(CID)).listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().startsWith("photo") && photos[0].getName().endsWith(".jpg"));
        Bitmap b = BitmapFactory.decodeFile(photos[0].getPath());
        assertNotNull(b);
        assertEquals(320, b.getWidth());
        assertEquals(180, b.getHeight());
        Set<Integer> colours = new HashSet<Integer>();
        for (int x = 0; x < b.getWidth(); x += 8)
            colours.add(b.getPixel(x, 90) & 0xe0e0e0);
        assertTrue("the test pattern's colours", colours.size() > 4);

        press(R.id.imageButtonRecord);
        // Recording runs for 2500 between the two presses on the same button.
        screens.run(2500);
        press(R.id.imageButtonRecord);
        File[] videos = new File(FilePathManager.getCamVideoPath(CID)).listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().startsWith("rec") && videos[0].getName().endsWith(".avi"));
        byte[] head = new byte[516];
        try (FileInputStream in = new FileInputStream(videos[0])) {
            // Reads the first 516 bytes: the four from offset 512 must spell 00db, and a file over
            // 8000 bytes shows frames were written after it.
            assertEquals(516, in.read(head));
        }
        assertEquals("00db", new String(head, 512, 4, "US-ASCII"));
        assertTrue(videos[0].length() > 8000);
    }
}
