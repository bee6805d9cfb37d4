package standin.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The part of Android's activity manager that Robolectric leaves out: activities that the app
 * starts are created and shown on top, finished ones are removed and their result goes back to
 * the one below. The main looper runs in step with real time, so the app's network threads and
 * its handlers meet as on a phone, and the screen in front is drawn as a display would.
 */
public class Screens {
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<Entry>();
    /** What the app asked other apps to show, oldest first. */
    public final List<Intent> otherApps = new ArrayList<Intent>();

    /** Starts an activity as the launcher would. */
    public Activity launch(Intent intent) {
        start(new ShadowActivity.IntentForResult(intent, -1));
        return top();
    }

    /** The launcher's entry for the package's MAIN/LAUNCHER activity of that class name. */
    public static Intent launcherEntry(Context context, String activity) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo r : context.getPackageManager().queryIntentActivities(main, 0))
            if (r.activityInfo.name.equals(activity))
                return new Intent(main).setPackage(null).setClassName(r.activityInfo.packageName, activity)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        throw new IllegalArgumentException("no launcher entry: " + activity);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public int depth() {
        return stack.size();
    }

    private Bitmap display;

    /** Draws the screen in front, as the display does every frame. */
    public Bitmap draw() {
        View v = top().getWindow().getDecorView();
        int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
        if (display == null || display.getWidth() != w || display.getHeight() != h)
            display = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        display.eraseColor(0);
        v.draw(new Canvas(display));
        return display;
    }

    /** Lets the main looper and the app's threads run for the given real time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        pump();
    }

    /** Runs in real time until the condition holds, at most timeoutMillis; true when it holds. */
    public boolean runUntil(long timeoutMillis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            run(50);
        }
        return true;
    }

    /** Taps a view of the screen in front and lets the app act on it. */
    public void click(int id) {
        top().findViewById(id).performClick();
        pump();
    }

    /**
     * Runs what is due on the main looper, then starts and finishes activities as asked and draws
     * the screen in front.
     */
    public void pump() {
        for (int guard = 0; guard < 20; guard++) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            ShadowActivity.IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                if (next.intent.getComponent() == null)
                    otherApps.add(next.intent); // the system's viewer or installer, not this app
                else
                    start(next);
                continue;
            }
            if (top != null && top.isFinishing()) {
                finishTop();
                continue;
            }
            if (top != null)
                draw();
            return;
        }
    }

    @SuppressWarnings("unchecked")
    private void start(ShadowActivity.IntentForResult next) {
        Activity below = top();
        if (below != null)
            stack.get(stack.size() - 1).controller.pause();
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + next.intent.getComponent(), e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next.intent).setup();
        stack.add(new Entry(c, next.requestCode));
        if (below != null && !below.isFinishing())
            stack.get(stack.size() - 2).controller.stop();
    }

    private void finishTop() {
        Entry done = stack.remove(stack.size() - 1);
        Activity finished = done.controller.get();
        done.controller.pause();
        if (!stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            if (done.requestCode >= 0)
                shadowOf(below.controller.get()).callOnActivityResult(done.requestCode,
                        shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            if (!below.controller.get().isFinishing())
                below.controller.restart().resume();
        }
        done.controller.stop().destroy();
    }

    /** The user presses the home key: the screen in front goes to the background. */
    public void home() {
        stack.get(stack.size() - 1).controller.pause().stop();
        pump();
    }

    /** The user opens the app again after home: the screen in front shows again. */
    public void backToApp() {
        stack.get(stack.size() - 1).controller.restart().resume();
        pump();
    }

    /** Writes a PNG of the screen in front. */
    public void screenshot(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts that the screen in front shows, in layout order. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<String>();
        collect(top().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
