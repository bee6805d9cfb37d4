/*
 * Connects an SYWNetMedia to the device chosen by the intent's device_position and routes its
 * messages, and those of an SYWVideoView, through one main-thread Handler. onResume asks for the
 * file list; each listed recording arrives as a message and is kept in records, and the completion
 * message marks the recordings on the Slideboard timeline. Lifting the finger from the timeline
 * maps the cursor minute to a recording and asks for frames from that second, in batches, each
 * finished batch prompting the next. Received frames go straight to the video view, which reports
 * frame times and video size back through the same handler.
 */
package www.glinkwin.com.glink.SYWMedia;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.View.Slideboard;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/**
 * Plays the recordings on a device's SD card by time: the recorded stretches are marked on a
 * timeline, and the time under its cursor when the finger lifts is played from the device.
 */
public class SYWMediaPlayer extends Activity {
    /** Frames asked for at a time; the next batch is asked for when one has come in. */
    private static final int FRAMES_PER_READ = 5;
    private SYWNetMedia netMedia;
    private SYWVideoView videoView;
    private Slideboard timeline;
    private TextView status;
    /** The device's recordings: file id, first and last second. */
    private final List<long[]> records = new ArrayList<long[]>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SYWNetMedia.MSG_READ_FILE_LIST_DATA:
                    Bundle b = msg.getData();
                    records.add(new long[] {b.getLong("fileid"), b.getLong("mindate"), b.getLong("maxdate")});
                    break;
                case SYWNetMedia.MSG_READ_FILE_LIST_COMPLETE:
                    // The completion message only triggers drawing. records keeps its entries
                    // until the next onResume clears it.
                    showRecords();
                    break;
                case SYWNetMedia.MSG_READ_FILE_LIST_ERR:
                case SYWNetMedia.MSG_READ_FRAMES_ERR:
                    status.setText(R.string.str_playback_err);
                    break;
                case SYWNetMedia.MSG_READ_FRAMES_COMPLETE:
                    // Asking for the next batch only when one has finished paces reading to the
                    // arrival of frames.
                    netMedia.readVideoFramesContinue();
                    break;
                case SYWNetMedia.MSG_READ_FRAMES_EOF:
                    status.setText(R.string.str_playback_end);
                    break;
                case SYWVideoView.MSG_SHOW_FRAME:
                    // arg1 carries the frame time in seconds as an unsigned 32-bit value. The mask
                    // keeps large values positive before they are multiplied into milliseconds;
                    // for example, arg1 = -1 becomes 4294967295 seconds.
                    status.setText(timeFormat.format(new Date((msg.arg1 & 0xffffffffL) * 1000)));
                    break;
                case SYWVideoView.MSG_VIDEO_SIZE_CHANGE:
                    RelativeLayout area = (RelativeLayout) findViewById(R.id.videoview);
                    ViewGroup.LayoutParams lp = area.getLayoutParams();
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    lp.width = dm.widthPixels;
                    // Full screen width with the video's aspect ratio, taking arg1 as width and
                    // arg2 as height. A 1080 px screen with 1280x720 video gives 1080*720/1280 =
                    // 607. Math.max avoids dividing by zero.
                    lp.height = dm.widthPixels * msg.arg2 / Math.max(1, msg.arg1);
                    area.setLayoutParams(lp);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        status = (TextView) findViewById(R.id.textViewStatus);
        timeline = (Slideboard) findViewById(R.id.slideboard);
        timeline.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event to Slideboard's own touch handling as well.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    play(timeline.getCursorMinutes());
                return false;
            }
        });
        // The position defaults to 0, and clientArrayList must hold an entry at that index.
        netMedia = new SYWNetMedia(SSUDPClientGroup.clientArrayList.get(getIntent().getIntExtra("device_position", 0)));
        // The handler is set before any request is made, so every reply has somewhere to go.
        netMedia.handler = handler;
        videoView = new SYWVideoView(this, getResources().getDisplayMetrics());
        videoView.setHandler(handler);
        ((RelativeLayout) findViewById(R.id.videoview)).addView(videoView, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        netMedia.setStreamFrameRecvedListener(new SYWNetMedia.streamFrameRecvedListener() {
            @Override
            public void streamFrameRecved(byte[] buffer, int offset, int length, long date, int type) {
                videoView.inFrameBuffer(buffer, offset, length, date, type);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        netMedia.resume();
        // Clearing before the new list request keeps entries from an earlier visit from being
        // doubled when the list is sent again.
        records.clear();
        netMedia.readFileList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The same netMedia object is resumed in onResume after this destroy.
        netMedia.destroy();
    }

    @Override
    protected void onDestroy() {
        videoView.destroy();
        super.onDestroy();
    }

    private static int minuteOfDay(long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        // Uses the local time zone. For example, 14:05 gives 845.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** Marks the recordings of the latest day on the timeline, which starts half an hour before them. */
    private void showRecords() {
        if (records.isEmpty()) {
            status.setText(R.string.str_playback_none);
            return;
        }
        // The last record received decides the day: its first second minus its minute of day. For
        // a start at 14:05:30 this gives 00:00:30 of that day, because the seconds within the
        // minute remain.
        long day = records.get(records.size() - 1)[1] - minuteOfDay(records.get(records.size() - 1)[1]) * 60L;
        List<int[]> spans = new ArrayList<int[]>();
        // Starts at 1440 so that any record's minute lowers it.
        int first = 24 * 60;
        for (long[] r : records) {
            // Records that start before that day are skipped.
            if (r[1] < day)
                continue;
            spans.add(span(r));
            first = Math.min(first, minuteOfDay(r[1]));
        }
        // The timeline starts 30 minutes before the earliest recording, but not before midnight.
        // An earliest start at 08:10 (490) gives 460; one at 00:10 gives 0.
        timeline.setTimeStart(Math.max(0, first - 30));
        timeline.setRecords(spans);
        status.setText(R.string.str_playback_choose);
    }

    /** The minutes that a recording covers on the timeline: at least the one it starts in. */
    private static int[] span(long[] r) {
        // A recording from 10:00:00 to 10:00:40 is minute 600 at both ends and becomes [600, 601].
        // A recording past midnight ends at a smaller minute, so it also becomes [start, start+1].
        return new int[] {minuteOfDay(r[1]), Math.max(minuteOfDay(r[2]), minuteOfDay(r[1]) + 1)};
    }

    /** Plays the recording at this time of the latest day, from its start when the minute is its first. */
    private void play(int minute) {
        for (long[] r : records) {
            // The first record, in list order, whose span holds the minute is played; both span
            // ends count.
            if (minute >= span(r)[0] && minute <= span(r)[1]) {
                // The record's day start plus the chosen minute, in seconds. For a record from
                // 10:05:20, minute 607 gives 10:07:20 because the start's seconds carry over, and
                // minute 605 gives its first second.
                long date = Math.max(r[1], r[1] - minuteOfDay(r[1]) * 60L + minute * 60L);
                // The file id and the start second are sent as 32-bit ints.
                netMedia.readVideoFrames((int) r[0], (int) date, FRAMES_PER_READ);
                return;
            }
        }
        // No recording covers the chosen minute.
        status.setText(R.string.str_playback_none);
    }
}
