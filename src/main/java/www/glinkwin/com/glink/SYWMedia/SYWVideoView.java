/*
 * Decodes queued video frames on a background thread and shows them through an OpenGL ES 2
 * renderer. Callers push encoded frames through inFrameBuffer into frameBuffer. The thread started
 * by play() from the constructor takes each frame, drops frames until a key frame arrives, and
 * feeds it to mDecoder piece by piece. When a picture is complete it posts message 0 to the
 * internal handler, which copies the Y, U and V planes into the renderer. Both threads lock
 * mDecoder, and the volatile isExit set by destroy() ends the loop. After the loop ends the thread
 * releases the decoder and sends MSG_STOP to the listener given to setHandler.
 */
package www.glinkwin.com.glink.SYWMedia;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.RandomAccessFile;

import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWGLFrameRenderer;

public class SYWVideoView extends GLSurfaceView {

    private SYWGLFrameRenderer glRender;

    FFmpeg mDecoder;
    SurfaceHolder holder;

    /**
     * Volatile because destroy() writes it on one thread while the decode thread and the handler
     * read it.
     */
    volatile boolean isExit = false;
    /**
     * Frame queue fed by inFrameBuffer from the network side and drained by the decode thread,
     * which frees each frame after use.
     */
    public SYWFrameBuffer frameBuffer = new SYWFrameBuffer(1024 * 160, 6);
    private boolean resetDecoder = true;
    private int video_w = 0, video_h = 0;
    private RandomAccessFile fp = null;
    private int frameCnt = 0;
    private int framePos = 0;

    private boolean isDecodering = false, isPlaying = false;


    /**
     * While true, the decode thread frees every frame that is not a video key frame. It is set by
     * play() and decoderInit(), and again whenever the decoder returns -1, so decoding restarts
     * cleanly from the next key frame.
     */
    private boolean findidr;

    public int mScreenWidth;
    public int mScreenHeight;
    private Handler mHandler;
    public static final int MSG_PLAYING = 1;
    public static final int MSG_PAUSE = 2;
    public static final int MSG_STOP = 3;
    public static final int MSG_ERR = 4;
    public static final int MSG_NEW_FRAME = 5;
    public static final int MSG_VIDEO_SIZE_CHANGE = 6;
    public static final int MSG_SHOW_FRAME = 7;


    public SYWVideoView(Context context, DisplayMetrics dm) {
        super(context);
        setEGLContextClientVersion(2);
        glRender = new SYWGLFrameRenderer(this, dm.widthPixels, dm.heightPixels);
        // The renderer and the decoder both start at 1280x960 until the decoder reports the
        // stream's real size.
        glRender.update(1280, 960);
        setRenderer(glRender);
        mDecoder = new FFmpeg(1280, 960, true);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        // No size message goes out here because setHandler cannot have been called yet, so
        // mHandler is still null.
        viewAdjust(mScreenWidth, mScreenHeight);
        holder = getHolder();
        holder.addCallback(this);
        // Runs on the thread that built the view. decoderFrame posts message 0 from the decode
        // thread when a picture is ready, and this moves the plane upload off that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // After destroy() the decoder may already be torn down, so its planes are
                        // not read.
                        // The decode thread holds mDecoder while it decodes or destroys it.
                        synchronized (mDecoder) {
                            if(!isExit) {
                                glRender.update(mDecoder.y_frame, mDecoder.u_frame, mDecoder.v_frame);
                                glRender.showEnable = true;
                            }
                        }
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        play();
    }

    public void setHandler(Handler handle) {
        mHandler = handle;
    }


    /**
     * Scales the decoder's video size to fit the screen's shorter side: the height in landscape (w
     * > h), the width otherwise. For example, w=1920, h=1080 and a 1280x960 video give scale
     * 1080/960 = 1.125, so the listener gets 1440x1080 as arg1/arg2.
     */
    public void viewAdjust(int w, int h) {
        if (!isExit) {
            glRender.update(mDecoder.videow, mDecoder.videoh);
            mScreenWidth = w;
            mScreenHeight = h;
            int neww, newh;
            double scale;
            if (w > h)
                scale = (double) h / (double) mDecoder.videoh;
            else
                scale = (double) w / (double) mDecoder.videow;
            neww = (int) (mDecoder.videow * scale);
            newh = (int) (mDecoder.videoh * scale);

            if (mHandler != null) {
                Message msg = Message.obtain();
                msg.what = MSG_VIDEO_SIZE_CHANGE;
                msg.arg1 = neww;
                msg.arg2 = newh;
                mHandler.sendMessage(msg);
            }

        }
    }

    /**
     * Only raises flags. The decode thread notices isExit on its next pass, destroys the decoder
     * under the lock and then sends MSG_STOP.
     */
    public void destroy() {
        glRender.showEnable = false;
        isExit = true;
    }

    void decoderInit() {
        video_w = 0;
        video_h = 0;
        findidr = true;
    }

    void resetDecoder() {
        resetDecoder = true;
    }

    private void sendmsg(int msg) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(msg);
        }
    }

    /**
     * date travels with the frame and later reaches the listener as MSG_SHOW_FRAME's arg1; the
     * return value is whatever frameBuffer.in reports.
     */
    public boolean inFrameBuffer(byte[] inbuf, int offset, int lens, long date, int type) {

        return frameBuffer.in(inbuf, offset, lens, date, type);

    }

    private int play() {
        findidr = true;
        sendmsg(MSG_PLAYING);
        new Thread() {
            @Override
            public void run() {
                isDecodering = true;
                isPlaying = true;
                // Runs until destroy() sets isExit; isPlaying is set true before the loop and
                // nothing clears it.
                for (; !isExit && isPlaying; ) {
                    // A null frame means the queue is empty, and the thread then sleeps 20 ms
                    // before polling again.
                    SYWFrameBuffer.Frame f = frameBuffer.get();
                    if (f != null) {

                        // skip frames until a key frame arrives
                        if (findidr) {
                            if (f.type != SYWMediaRecord.AVI_FRAME_TYPE_VKEYFRAME) {
                                // Each frame taken with get() is released with free() on every
                                // path, including this skip.
                                frameBuffer.free();
                                continue;
                            }
                            findidr = false;
                        }

                        decoderFrame(f.buffer, f.data_lens);

                        if (mHandler != null) {
                            Message msg = Message.obtain();
                            msg.what = MSG_SHOW_FRAME;
                            // The timestamp is cut to its low 32 bits to fit arg1.
                            msg.arg1 = (int)f.date;
                            mHandler.sendMessage(msg);
                        }


                        frameBuffer.free();

                    } else {
                        delayms(20);
                    }
                }
                isDecodering = false;
                // The decoder is destroyed under the same lock the handler takes, so the handler
                // never reads planes while they are being freed.
                synchronized (mDecoder) {
                    mDecoder.destroy();
                }
                sendmsg(MSG_STOP);
            }
        }.start();
        return 0;
    }


    private Handler handler;
    /**
     * The first complete picture triggers one viewAdjust, so the listener learns the size even if
     * the decoder never flags a size change.
     */
    private boolean firstChange = true;

    /**
     * Calls decoder2yuvframe repeatedly, resuming at the offset it returns, until the whole buffer
     * is consumed. For example, a return of 0x01000800 means a picture is ready and decoding
     * continues at offset 0x800 (2048). After the loop the method paces output to at most one call
     * per 40 ms.
     */
    private int decoderFrame(byte[] buffer, int lens) {
        // high byte of the result carries status flags, low 24 bits the next offset
        int offset = 0;
        while (offset != lens) {
            synchronized (mDecoder) {
                offset = mDecoder.decoder2yuvframe(buffer, offset, lens);
            }
            // -1 is checked before masking, because its bits (0xffffffff) would otherwise read as
            // a flag byte and a bogus offset.
            if(offset == -1) {
                findidr = true;
                break;
            }
            else if ((offset & 0xff000000) == 0x02000000)//size change
                viewAdjust(mScreenWidth, mScreenHeight);
            else if ((offset & 0xff000000) == 0x01000000) {//show frame
                if(firstChange) {
                    firstChange =false;
                    viewAdjust(mScreenWidth, mScreenHeight);
                }
                if (handler != null)
                    handler.sendEmptyMessage(0);
            }
            offset &= 0x00ffffff;
        }


        // If the previous frame finished 15 ms ago, this sleeps the remaining 25 ms. On the first
        // call currentTime is 0, so dt is huge and nothing sleeps.
        long current = System.currentTimeMillis();
        long dt = current - currentTime;
        currentTime = current;
        if (dt < 40)
            delayms((int) (40 - dt));

        return 0;
    }
    long currentTime = 0;

    /**
     * An interrupt is printed and ignored, so the sleep simply ends early.
     */
    private void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
