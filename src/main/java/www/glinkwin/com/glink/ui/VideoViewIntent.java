/*
 * Plays the video file whose path arrives in the fileName extra and keeps a SeekBar in step with
 * it, both in milliseconds. Once the player is prepared, the bar's maximum becomes the duration. A
 * self-reposting runnable then copies the current position into the bar every second until
 * onDestroy removes it. Dragging the bar seeks and resumes playback, and five buttons jump to
 * start or end, step 50 ms either way, or toggle play; tapping the video also toggles.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.VideoView;

import www.doorway.com.imass.R;

public class VideoViewIntent extends Activity implements View.OnClickListener {
    private VideoView vid;
    private SeekBar seekbar;
    private Button bt1, bt2, bt3, bt4, bt5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.videoview);
        bt1 = (Button) findViewById(R.id.toHead);
        bt2 = (Button) findViewById(R.id.ffleft);
        bt3 = (Button) findViewById(R.id.on_off);
        bt4 = (Button) findViewById(R.id.ffright);
        bt5 = (Button) findViewById(R.id.toEnd);
        bt1.setOnClickListener(this);
        bt2.setOnClickListener(this);
        bt3.setOnClickListener(this);
        bt4.setOnClickListener(this);
        bt5.setOnClickListener(this);
        vid = (VideoView) findViewById(R.id.video);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(seekbarChangeListener);
        String fileName = getIntent().getStringExtra("fileName");
        vid.setVideoPath(fileName);
        vid.requestFocus();
        vid.setOnClickListener(onClickListener);
        vid.setOnPreparedListener(preparedListener);
        // Playback is requested at once, but the seek bar range waits for onPrepared because the
        // duration is only known then.
        vid.start();
        super.onCreate(savedInstanceState);
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        // 当并可以开始播放的时候的回调函数
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Duration is in milliseconds, so a 90-second clip gives a bar range of 0 to 90000 and
            // progress maps one-to-one onto seekTo positions.
            int duration = vid.getDuration();
            // 在进度调上显示视频播放的总时间
            seekbar.setMax(duration);

            // 启动定时器刷新SeekBar播放进度
            seekbar.postDelayed(onEverySecond, 1000);
        }
    };

    /**
     * SeekBar拖动事件监听器
     */
    private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. Progress set by the refresh runnable arrives with fromUser
            // false, so it does not feed back into another seek.
            if (fromUser) {
                vid.seekTo(progress); // 视频快进到SeekBar的进度
                vid.start();          // 视频开始播放
                // 启动定时器刷新SeekBar进度
                seekbar.postDelayed(onEverySecond, 0);
            }
        }
    };

    /**
     * 定时器，用于刷新SeekBar的播放进度
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (seekbar != null) {
                // 设置SeekBar的当前播放时间
                seekbar.setProgress(vid.getCurrentPosition());
            }
            // 以固定延时循环调用该函数
            seekbar.postDelayed(onEverySecond, 1000);
        }
    };

    /**
     * 视屏view的点击事件
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(vid.isPlaying()) {
                vid.pause();     // 视频播放暂停
            } else {
                vid.start();     // 视频开始播放
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes every pending post of the refresh runnable so it stops rescheduling itself once
        // the screen is gone.
        seekbar.removeCallbacks(onEverySecond);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toHead:
                vid.seekTo(0);
                break;
            case R.id.ffleft:
                // Steps back 50 ms, for example from position 10000 to 9950.
                vid.seekTo(vid.getCurrentPosition() - 50);
                break;
            case R.id.on_off:
                if (vid.isPlaying()) {
                    vid.pause();
                } else {
                    vid.start();
                }
                break;
            case R.id.ffright:
                vid.seekTo(vid.getCurrentPosition() + 50);
                break;
            case R.id.toEnd:
                vid.seekTo(vid.getDuration());
                break;
        }
    }
}
