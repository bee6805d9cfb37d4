/*
 * Drives the grid's per-device menu. openMenu saves the robot, waits for the one grid cell and its
 * link, taps the device name and then the chosen item. The tests seed alarms or files on the robot
 * side and follow the app through three areas: alarm messages and their clip player, the cloud
 * disk's device and phone lists, and time-based playback. They check both the screens and the
 * files written on either side. chunk builds raw clip chunks, so a clip with sound can be written
 * straight to disk for the player.
 */
package www.glinkwin.com.glink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.device.Camera;
import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.database.DataBase;

/** The device menu of the grid: alarm messages and their clips, the cloud disk, playback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest extends AppTestBase {

    private void openMenu(int item) throws Exception {
        saveRobot();
        launchGrid();
        final GridView grid = (GridView) screens.top().findViewById(R.id.camGridView);
        // Both the grid cell and a connected link are needed before the menu opens, because every
        // menu item talks to the robot.
        waitFor("grid", () -> grid.getChildCount() == 1 && SSUDPConnected());
        grid.getChildAt(0).findViewById(R.id.layout_device_name).performClick();
        screens.pump();
        screens.click(item);
    }

    private boolean SSUDPConnected() {
        return client().isConnected;
    }

    private ListView list(int id) {
        return (ListView) screens.top().findViewById(id);
    }

    @Test
    public void alarmMessagesAreListedWithSnapshotsAndTheirClipsPlay() throws Exception {
        // Two alarms are raised; the list shows the newer one first, which is why row 0 starts
        // with the second text.
        device.raiseAlarm(robot, "有人移动");
        device.raiseAlarm(robot, "门口有人");
        openMenu(R.id.imageViewAlarm);
        assertTrue(screens.top() instanceof PushMessageList);
        final ListView msgs = list(R.id.msgListView);
        // The messages and the first snapshot arrive separately, so both are awaited together.
        waitFor("messages and snapshots", () -> msgs.getAdapter().getCount() == 2
                && new File(FilePathManager.getCamPhotoPath(CID), "alarm1.jpg").exists());
        TextView text = (TextView) msgs.getChildAt(0).findViewById(R.id.textViewMsgText);
        assertTrue(text.getText().toString().startsWith("门口有人"));
        // The top message is drawn in red.
        assertEquals(Color.RED, text.getCurrentTextColor());

        // Deleting a row must shrink both the adapter and the stored push messages to one.
        msgs.getChildAt(0).findViewById(R.id.textViewMsgTextDelete).performClick();
        screens.pump();
        assertEquals(1, msgs.getAdapter().getCount());
        assertEquals(1, DataBase.getInstance().getPushMsgList(CID).size());
        // A short run lets the delete's work settle before the clip is requested.
        screens.run(300);

        msgs.getChildAt(0).findViewById(R.id.image_play).performClick();
        waitFor("clip downloaded and playing", () -> screens.top() instanceof AviFilePlayer);
        // The downloaded clip is the only file in the camera's video folder, and its name starts
        // with "报警-".
        File[] clips = new File(FilePathManager.getCamVideoPath(CID)).listFiles();
        assertEquals(1, clips.length);
        assertTrue(clips[0].getName().startsWith("报警-"));
        waitFor("frames decoded", () -> playedTo("00:01"));
        // each chunk of the clip holds the picture alone, after its id and length
        byte[] avi = Files.readAllBytes(clips[0].toPath());
        // The 512-byte header is followed by the first chunk: its id at offset 512, its length at
        // 516 and the picture from 520.
        assertEquals("00db", new String(avi, 512, 4, "US-ASCII"));
        // The picture data starts with an H.264 start code of either three bytes (0 0 1) or four
        // bytes (0 0 0 1).
        assertTrue(avi[520] == 0 && avi[521] == 0 && (avi[522] == 1 || avi[522] == 0 && avi[523] == 1));

        // away and back: the screen stays on again and play goes on
        screens.home();
        screens.backToApp();
        // After coming back the wake lock is held again, so the screen stays on while the clip
        // plays.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        screens.click(R.id.imageButtonPlayPause);
        waitFor("played on", () -> playedTo("00:02"));
    }

    private boolean playedTo(String time) {
        return ((TextView) screens.top().findViewById(R.id.currentPlayerSeconds)).getText().toString().contains(time);
    }

    @Test
    public void clipWithSoundPlaysAtItsOwnPace() throws Exception {
        // four seconds of the camera, each picture followed by its 40 ms of sound in two chunks
        ByteArrayOutputStream avi = new ByteArrayOutputStream();
        // A 512-byte zero header comes before the first chunk, as the player expects.
        avi.write(new byte[512]);
        List<byte[]> frames = Camera.frames();
        // 100 pictures at 40 ms each make four seconds; the list of camera frames is reused in a
        // loop, with key frames tagged "00db" and the rest "00dc".
        for (int i = 0; i < 100; i++) {
            byte[] au = frames.get(i % frames.size());
            avi.write(chunk(Camera.isKeyFrame(au) ? "00db" : "00dc", au));
            avi.write(chunk("01wb", new byte[320]));
            avi.write(chunk("01wb", new byte[320]));
        }
        File clip = new File(FilePathManager.getCamVideoPath(CID), "sound.avi");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), avi.toByteArray());
        screens.launch(new Intent(app, AviFilePlayer.class).putExtra("fileName", clip.getPath()));
        waitFor("first second played", () -> playedTo("00:01"));
        // Real time is measured from 00:01 to 00:03. Two seconds of clip must take between 1.5 and
        // 2.6 seconds, so a player that ignores the sound's pace or runs as fast as it can fails.
        long start = System.currentTimeMillis();
        assertTrue(screens.runUntil(8000, () -> playedTo("00:03")));
        long took = System.currentTimeMillis() - start;
        assertTrue("two seconds played in " + took + " ms", took > 1500 && took < 2600);
    }

    /**
     * Builds one chunk: a 4-byte id, the data length written by JCType.int2byte at offset 4, then
     * the data, so 320 bytes of sound give a 328-byte chunk.
     */
    private static byte[] chunk(String id, byte[] data) {
        byte[] c = new byte[8 + data.length];
        System.arraycopy(id.getBytes(), 0, c, 0, 4);
        JCType.int2byte(data.length, c, 4);
        System.arraycopy(data, 0, c, 8, data.length);
        return c;
    }

    /**
     * Returns the visible row whose file name matches, or null while the list has not shown it
     * yet.
     */
    private View row(ListView l, String name) {
        for (int i = 0; i < l.getChildCount(); i++) {
            if (((TextView) l.getChildAt(i).findViewById(R.id.tv_filename)).getText().toString().equals(name))
                return l.getChildAt(i);
        }
        return null;
    }

    @Test
    public void cloudDiskBrowsesDownloadsAndDeletesThenShowsTheLocalFiles() throws Exception {
        device.raiseAlarm(robot, "有人移动");
        device.raiseAlarm(robot, "门口有人");
        openMenu(R.id.imageViewFileDisk);
        assertTrue(screens.top() instanceof Cloud_disk);
        final String photos = app.getString(R.string.str_disk_camphoto);
        final ListView remote = list(R.id.filelist);
        // The device's folders load asynchronously, so the row is polled for before it is tapped.
        waitFor("device folders", () -> row(remote, photos) != null);
        row(remote, photos).performClick();
        waitFor("pictures folder", () -> row(remote, "alarm1.jpg") != null && row(remote, "alarm2.jpg") != null);
        // Inside a folder the first row is "..", which leads back up.
        assertEquals("..", ((TextView) remote.getChildAt(0).findViewById(R.id.tv_filename)).getText().toString());
        screens.run(300); // the listing ends; the file service takes no new work before

        ((CheckBox) row(remote, "alarm1.jpg").findViewById(R.id.id_checkBox)).setChecked(true);
        // Only the checked row is downloaded; completion is seen as a local file as long as the
        // robot's copy and an unchecked row.
        screens.click(R.id.img_download);
        final File local = new File(FilePathManager.getCamPhotoPath(CID), "alarm1.jpg");
        // the finished download unchecks its row
        waitFor("downloaded", () -> local.length() == new File(robot.storeDir(), "usr/camphoto/alarm1.jpg").length()
                && !((CheckBox) row(remote, "alarm1.jpg").findViewById(R.id.id_checkBox)).isChecked());

        ((CheckBox) row(remote, "alarm2.jpg").findViewById(R.id.id_checkBox)).setChecked(true);
        // Deleting the checked file must remove it from the robot's store and from the list, while
        // alarm1.jpg stays.
        screens.click(R.id.img_delete);
        waitFor("deleted on the device", () -> !new File(robot.storeDir(), "usr/camphoto/alarm2.jpg").exists()
                && row(remote, "alarm1.jpg") != null && row(remote, "alarm2.jpg") == null);

        ((ViewPager) screens.top().findViewById(R.id.vPager)).setCurrentItem(1);
        screens.pump();
        // The second page of the ViewPager lists the files on the phone, where the downloaded
        // picture now is.
        ListView mine = (ListView) ((ViewPager) screens.top().findViewById(R.id.vPager)).getChildAt(1).findViewById(R.id.filelist);
        row(mine, photos).performClick();
        screens.pump();
        row(mine, "alarm1.jpg").performClick();
        screens.pump();
        // Opening a local picture hands it to another app through an ACTION_VIEW intent carrying
        // the file's path.
        Intent viewer = screens.otherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(local.getPath(), viewer.getData().getPath());
        // back to the device's files by its tab, after the swipe to the phone's
        screens.click(R.id.radio_cloud);
        assertEquals(0, ((ViewPager) screens.top().findViewById(R.id.vPager)).getCurrentItem());
    }

    @Test
    public void cloudDiskBrowsesAndDeletesUnderChineseNames() throws Exception {
        // A folder and a file with Chinese names are put straight into the robot's store, to check
        // that listing and deleting keep the names intact.
        File folder = new File(robot.storeDir(), "usr/照片");
        folder.mkdirs();
        Files.write(new File(folder, "门口.jpg").toPath(), new byte[100]);
        openMenu(R.id.imageViewFileDisk);
        final ListView remote = list(R.id.filelist);
        waitFor("device folders", () -> row(remote, "照片") != null);
        row(remote, "照片").performClick();
        waitFor("its file", () -> row(remote, "门口.jpg") != null);
        // As in the other cloud-disk test, the listing has to end before new work is sent.
        screens.run(300);
        ((CheckBox) row(remote, "门口.jpg").findViewById(R.id.id_checkBox)).setChecked(true);
        screens.click(R.id.img_delete);
        waitFor("deleted on the device", () -> !new File(folder, "门口.jpg").exists());
    }

    @Test
    public void playbackShowsTheRecordingsOnTheTimelineAndPlaysTheChosenTime() throws Exception {
        device.raiseAlarm(robot, "有人移动");
        openMenu(R.id.imageViewPlayBack);
        assertTrue(screens.top() instanceof SYWMediaPlayer);
        final TextView status = (TextView) screens.top().findViewById(R.id.textViewStatus);
        waitFor("recordings marked", () -> status.getText().toString().equals(app.getString(R.string.str_playback_choose)));
        View timeline = screens.top().findViewById(R.id.slideboard);
        // the timeline starts half an hour (5 ticks of 6 minutes) before the recording; put it under the cursor
        float unit = timeline.getWidth() / 25f, dx = timeline.getWidth() / 2f - 5 * unit;
        // A down, move and up sequence is one drag. For a 1000-pixel timeline, unit is 40 and dx
        // is 500 - 200 = 300 pixels, which brings the recording's start under the centre cursor.
        long t = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
        // the frames show their time: the recording's first second, then its last
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The recording's start is in seconds, so it is multiplied by 1000 for Date. The last
        // frame is 3 seconds later, and both are formatted in the default time zone, as the status
        // shows them.
        final String first = format.format(new java.util.Date(robot.recordings.get(0).start * 1000L));
        final String last = format.format(new java.util.Date((robot.recordings.get(0).start + 3) * 1000L));
        waitFor("first frames shown", () -> status.getText().toString().equals(first));
        waitFor("played to the last second", () -> status.getText().toString().equals(last));
        // the view's renderer shows only decoded pictures
        View video = ((android.view.ViewGroup) screens.top().findViewById(R.id.videoview)).getChildAt(0);
        // Reflection reads the view's private glRender field to check that its showEnable flag is
        // on.
        java.lang.reflect.Field renderer = video.getClass().getDeclaredField("glRender");
        renderer.setAccessible(true);
        assertTrue(((www.glinkwin.com.glink.opengles.SYWGLFrameRenderer) renderer.get(video)).showEnable);
    }
}
