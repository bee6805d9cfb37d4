/*
 * Opens the robot from the device grid and checks which screen its reported device information
 * picks: the plain view, the 360-degree view, or the door view when hasTx433 is set. openFromGrid
 * waits for one grid cell and a lensAngle above 0 before tapping, so the choice is made with that
 * information. The tests also check saved photos, the panoramic double tap, the jetway answer and
 * the door screen's drive, remote list and pan gesture.
 */
package www.glinkwin.com.glink.realvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AppTestBase;
import www.glinkwin.com.glink.SDJ.SmartDoorMainActivity;
import www.glinkwin.com.glink.ui.FilePathManager;

/** The camera and door screens that the device grid opens. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest extends AppTestBase {

    private void openFromGrid() throws Exception {
        saveRobot();
        launchGrid();
        final GridView grid = (GridView) screens.top().findViewById(R.id.camGridView);
        waitFor("grid", () -> grid.getChildCount() == 1);
        // A lensAngle above 0 is taken as the sign that the device information has arrived.
        waitFor("device information", () -> client().device.lensAngle > 0);
        grid.getChildAt(0).findViewById(R.id.image_backgroud).performClick();
        screens.pump();
    }

    private Bitmap savedPhoto() {
        File[] photos = new File(FilePathManager.getCamPhotoPath(CID)).listFiles();
        // Asserts exactly one photo, so it fails if the folder holds more than the one just taken.
        assertEquals(1, photos.length);
        return BitmapFactory.decodeFile(photos[0].getPath());
    }

    @Test
    public void plainLiveViewShowsTheCameraAndTakesAPhoto() throws Exception {
        openFromGrid();
        assertEquals(RealView.class, screens.top().getClass());
        waitFor("picture fitted to the width", () -> screens.top().findViewById(R.id.videoview).getLayoutParams().height == 180);
        screens.click(R.id.imageButtonPhoto);
        Bitmap b = savedPhoto();
        assertNotNull(b);
        assertEquals(320, b.getWidth());
    }

    @Test
    public void panoramicViewSwitchesModeOnDoubleTapAndTakesAPhoto() throws Exception {
        // Set before opening, so the grid opens RealView3D instead of RealView.
        robot.lensAngle = 360;
        openFromGrid();
        assertEquals(RealView3D.class, screens.top().getClass());
        final RealView3D view = (RealView3D) screens.top();
        final List<Integer> modes = new ArrayList<Integer>();
        final Handler shown = view.mView.UIhandler;
        // Wraps the view's UI handler to record each non-zero message code before passing the
        // message on, so the mode switch can be seen.
        view.mView.UIhandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 0)
                    modes.add(msg.what);
                shown.handleMessage(msg);
            }
        };
        // The taps come only once decoding runs at 320 wide.
        waitFor("decoding", () -> view.mView.mDecoder.videow == 320);
        // Two DOWN and UP pairs at one point and one time make the double tap; the first recorded
        // code must be SHOW_3D_MODE.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        screens.pump();
        assertEquals(SYWRealVideoViewSSUDP3DGL.SHOW_3D_MODE, (int) modes.get(0));
        screens.click(R.id.imageButtonPhoto);
        Bitmap b = savedPhoto();
        assertNotNull(b);
        // The panoramic photo must keep the clip's height of 180.
        assertEquals(180, b.getHeight());
    }

    @Test
    public void jetwayViewShowsTheDevicesAnswer() throws Exception {
        saveRobot();
        launchApp();
        waitFor("connected", () -> screens.top() instanceof SmartDoorMainActivity && client().isConnected);
        // Opened directly for position 0; the answer is seen as a toast that contains cid:
        // followed by the robot's id.
        open(RealView3DJetway.class, 0);
        waitFor("answer shown", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("cid:" + CID));
    }

    private String text(int id) {
        return ((TextView) screens.top().findViewById(id)).getText().toString();
    }

    @Test
    public void doorScreenDrivesTheDoorAndAddsAndDeletesRemotes() throws Exception {
        robot.hasTx433 = true;
        // One remote, an id and a name, is stored before the screen opens; it must appear as the
        // first segment, already checked.
        robot.remotes.add(new Object[] {0x123456, "车库"});
        openFromGrid();
        assertEquals(RealViewVsafeTX433.class, screens.top().getClass());
        RadioButton first = (RadioButton) ((android.view.ViewGroup) screens.top().findViewById(R.id.segmented5)).getChildAt(0);
        assertEquals("车库", first.getText().toString());
        assertTrue(first.isChecked());
        waitFor("door status", () -> text(R.id.textViewDoorSts).equals(app.getString(R.string.str_ble_door_closed)));
        assertEquals(app.getString(R.string.str_ble_acpower_ok), text(R.id.textViewACPower));

        screens.click(R.id.doorpanel_up);
        // the screen's status poll shows the door's state as it changes, with no new button
        waitFor("door opened shown", () -> robot.doorPos == 0x64 && text(R.id.textViewDoorSts).equals(app.getString(R.string.str_ble_door_opened)));

        // Adding asks for a name in a dialog; the new remote must reach the robot second in its
        // list.
        screens.click(R.id.imageButtonAdd);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(name).setText("大门");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.pump();
        waitFor("remote added", () -> robot.remotes.size() == 2 && "大门".equals(robot.remotes.get(1)[1]));

        // Deleting removes the checked first remote, so the added one is then alone in the robot's
        // list.
        screens.click(R.id.imageButtonDel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.pump();
        waitFor("remote deleted", () -> robot.remotes.size() == 1 && "大门".equals(robot.remotes.get(0)[1]));

        View video = ((android.view.ViewGroup) screens.top().findViewById(R.id.videoviewsmartdoor)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A 70-pixel drag to the right (x 50 to 120) across the video's first child must send a
        // pan command to the robot.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 55, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 120, 55, 0));
        waitFor("pan sent", () -> robot.received.contains(0x1d));
    }

    private static EditText findEdit(AlertDialog d) {
        // Searches the dialog's views breadth-first from the decor view and returns the first
        // EditText; throws AssertionError when there is none.
        View root = d.getWindow().getDecorView();
        List<View> views = new ArrayList<View>();
        views.add(root);
        while (!views.isEmpty()) {
            View v = views.remove(0);
            if (v instanceof EditText)
                return (EditText) v;
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no text field");
    }
}
