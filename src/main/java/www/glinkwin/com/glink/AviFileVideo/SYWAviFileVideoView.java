/*
 * GLSurfaceView that plays video chunks from an AVI file at a fixed 25 frames per second. The
 * constructor opens the file, counts video chunks to get the frame total, and sets up an FFmpeg
 * decoder and a GL renderer. play starts a thread that reads one chunk at a time with readStream,
 * decodes it in decoderFrame and paces the output; pause clears isPlaying and waits for that
 * thread to end. Reading, counting and seeking share the single file pointer fp and the framePos
 * counter, so seekToFrame needs the decode thread stopped first. AviFilePlayer does this through
 * pause.
 */
package www.glinkwin.com.glink.AviFileVideo;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWGLFrameRenderer;

public class SYWAviFileVideoView extends GLSurfaceView {

	public static  final int MSG_PLAYING = 1;
	public static final  int MSG_PAUSE = 2;
	public static final  int MSG_STOP = 3;
	public static final int MSG_ERR = 4 ;
	public static final int MSG_NEW_FRAME = 5 ;
	public static final int MSG_VIDEO_SIZE_CHANGE = 6;
	
	volatile boolean isExit = false;
	/**
	 * Used for both time conversion and pacing: 25 fps is 40 ms per frame.
	 */
	private final int fps = 25 ;
	private boolean resetDecoder = true;
	private int video_w = 0, video_h = 0;
	boolean findKeyFrame = true;
	private RandomAccessFile fp = null;
	private int frameCnt = 0;
	/**
	 * readStream adds one for each video chunk it reads, so counting and seeking move it as well.
	 */
	private int framePos = 0;
	/**
	 * True while the decode loop runs; pause polls it to know when the thread has ended.
	 */
	private volatile boolean isDecodering = false;
	private volatile boolean isPlaying = false;
	private Handler mHandler;
	long currentTime = 0;
	/**
	 * Internal handler that passes decoded planes to the renderer, separate from the activity's
	 * mHandler.
	 */
	private Handler handler;

	public int mScreenWidth, mScreenHeight;

	private SYWGLFrameRenderer glRender;

	public void setHandler(Handler handle) {
		mHandler = handle;
	}

	/**
	 * Fits the video to the screen's shorter side. Example: 1280x960 on 1920x1080 gives scale
	 * 1080/960 = 1.125, so 1440x1080; on 1080x1920 it gives 1080/1280 = 0.84375, so 1080x810.
	 * After destroy, the method does nothing.
	 */
	public void viewAdjust(int w, int h) {
		if (!isExit) {
			glRender.update(mDecoder.videow, mDecoder.videoh);
			mScreenWidth = w;
			mScreenHeight = h;
			double scale;
			if (w > h)
				scale = (double) h / (double) mDecoder.videoh;
			else
				scale = (double) w / (double) mDecoder.videow;
			int neww = (int) ((double) mDecoder.videow * scale);
			int newh = (int) ((double) mDecoder.videoh * scale);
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
	 * The method sleeps 300 ms so the decode thread, which polls isExit, has time to see the flag,
	 * then closes the file.
	 */
	public void destroy() {
		// Turns off drawing before the decode thread is asked to stop.
		glRender.showEnable = false;
		isExit = true;
		{
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			if (fp != null)
				fp.close();
		} catch (IOException e) {
		}
	}

	/**
	 * One chunk buffer, reused by every read.
	 */
	private Stream stream;

	public class Stream {
		private Stream() {
		}

		/**
		 * 1 MiB, the same limit readStream puts on a chunk's length.
		 */
		public byte[] buffer = new byte[1024 * 1024];
		public byte type;
		public int length = 0;
	}

	/**
	 * If the file cannot be opened, fp stays null and play and seekToFrame return -1; the method
	 * itself always returns 0. Data reading starts at byte offset 512.
	 */
	private int fileInit(String filePath) {
		stream = new Stream();
		try {
			fp = new RandomAccessFile(filePath, "r");
			countTotalFrames();
			fp.seek(512);
		} catch (FileNotFoundException e) {
			fp = null ;
		} catch (IOException e) {
			fp = null ;
		}
		return 0;
	}

	public int getTotalFrame() {
		return frameCnt;
	}

	/**
	 * Reads every chunk until readStream returns -1, counting only video chunks with a positive
	 * length. Then it rewinds to offset 512 and resets framePos to 0.
	 */
	public int countTotalFrames() {
		frameCnt = 0 ;
		if (fp == null)
			return -1;
		try {
			fp.seek(512);
			int ret = 0 ;
			while (true) {
				ret = readStream();
				if (ret > 0) {
					frameCnt++;
				} else if (ret == -1) {
					framePos = 0 ;
					if(fp != null ) 
						fp.seek(512);
					break;
				}
			}
			
		} catch (IOException e) {
			
		}
		return frameCnt;

	}

	/**
	 * Rescans from offset 512 and reads pos video chunks, so the next read gives frame pos.
	 * Example: pos 100 reads 100 chunks, and play then decodes the 101st; the do-while still reads
	 * one chunk when pos is 0.
	 */
	int seekToFrame(int pos) {
		findKeyFrame = true;
		if (fp == null)
			return -1;
		int idx = 0;
		try {
			fp.seek(512);
		} catch (IOException e1) {
			
		}
		int ret = 0 ;
		do {
			ret = readStream();
			if (ret > 0) {
				idx++;
			} else if (ret == -1) {
				return -1 ;
			}
		} while (idx < pos);
		// Replaces the count readStream built up with the index that was reached.
		framePos = idx;
		return idx;
	}

	// reads one AVI chunk: 4-byte id, 4-byte length, then the payload
	private int readStream() {
		// Returns the payload length for a "00db" or "00dc" chunk (type 2 or 1). Other chunks are
		// skipped and an IOException gives 0; a short header or payload read, or a length over 1
		// MiB, gives -1.
		int framelens = 0;
		stream.length = 0;
		byte[] buffer = new byte[8];
		if (fp == null)
			return -1;
		try {
			if (8 != fp.read(buffer)) {
				return -1;
			}
			framelens = JCType.byte2int(buffer, 4);
			if (framelens > 1024 * 1024)
				return -1;
			if ((buffer[0] == '0') && (buffer[1] == '0') && (buffer[2] == 'd')
					&& ((buffer[3] == 'b') || (buffer[3] == 'c'))) {
				stream.length = framelens;
				if (framelens != fp.read(stream.buffer, 0, framelens)) {
					return -1;
				}
				if (buffer[3] == 'b')
					stream.type = 2;
				else
					stream.type = 1;
				framePos++;
				return framelens;
			}
			if (framelens != 0) {
				fp.skipBytes(framelens);
			}
		} catch (IOException e) {
			return 0;
		}
		return 0;

	}

	public int getCurrentFramePos() {
		return framePos;
	}

	/**
	 * Example: 250 frames * 1000 / 25 = 10000 ms.
	 */
	public int framePosToMs(int pos) {
		return pos * 1000 / fps;
	}

	public int getPlayTimeMs() {
		return framePosToMs(framePos);
	}

	public int getTotalTimeMs() {
		return framePosToMs(frameCnt);
	}

	SurfaceHolder holder;

	public SYWAviFileVideoView(final Context context,String filePath,DisplayMetrics dm) {
		super(context);
		// The file is opened and counted first, so getTotalFrame is ready when the activity builds
		// its seek bar.
		fileInit(filePath);
		setEGLContextClientVersion(2);
		glRender = new SYWGLFrameRenderer(this, dm.widthPixels, dm.heightPixels);
		// The renderer and decoder start at 1280x960 until the stream reports its own size.
		glRender.update(1280, 960);
		setRenderer(glRender);	
		mDecoder = new FFmpeg(1280, 960, true);
		mScreenWidth =  dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		mRectSrc = new Rect(0, 0, mDecoder.videow, mDecoder.videoh);
		mRectDes = new Rect();
		// mHandler is still null here, so no size message is sent; the activity calls viewAdjust
		// again after setHandler.
		viewAdjust(mScreenWidth, mScreenHeight);
		holder = getHolder();
		holder.addCallback(this);
		// Runs on the thread that built the view, and copies the decoder's YUV planes into the
		// renderer while holding the decoder lock.
		handler =new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (isExit)
						break;
					synchronized (mDecoder) {
						glRender.update(mDecoder.y_frame, mDecoder.u_frame,
								mDecoder.v_frame);
						glRender.showEnable = true;
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	
	FFmpeg mDecoder;
	private Rect mRectSrc, mRectDes;

	void decoderInit() {
		video_w = 0;
		video_h = 0;
		findKeyFrame = true;
	}

	void decoderDeinit() {
	}

	void resetDecoder() {
		resetDecoder = true;
	}

	/**
	 * Does nothing until setHandler has been called.
	 */
	private void sendmsg(int msg) {
		if (mHandler != null)
			mHandler.sendEmptyMessage(msg);
	}

	
	/**
	 * Each call starts a new decode thread, which continues from the current file position. At end
	 * of file or on a read error the thread ends and sends MSG_STOP; it also sends MSG_STOP after
	 * a pause.
	 */
	int play() {
		if (fp == null) {
			return -1;
		}
		sendmsg(MSG_PLAYING);
		new Thread() {
			@Override
			public void run() {
				isDecodering = true;
				// The flag is set inside the new thread, so isPlaying() can still return false
				// just after play returns.
				isPlaying = true ;
				while (!isExit) {
					if (!isPlaying)
						break;
					int ret = readStream();
					if (ret < 0){
						break;
					}
					if (ret == 0)
						continue;
					decoderFrame(stream.buffer, stream.length);
				}
				isDecodering = false;
				sendmsg(MSG_STOP);
			}
		}.start();
		return 0;
	}

	public boolean isPlaying() {
		return this.isPlaying;
	}

	/**
	 * Blocks the caller in 100 ms steps until the decode thread has left its loop, or until the
	 * view is destroyed.
	 */
	int pause() {
		isPlaying =false;
		if (fp == null) {
			return -1;
		}
		while (isDecodering ){
			if( isExit) break;
			delayms(100);
		}
		sendmsg(MSG_PAUSE);
		return 0;
	}

	private int decoderFrame(byte[] buffer, int lens) {
		int retFrameSize = 0;
		int offset = 0;
		// decoder2yuvframe packs an event in the high byte and the next offset in the low 24 bits.
		// Example: 0x01000A00 means a new frame, with decoding resuming at offset 2560.
		while (offset != lens) {
			// high byte flags the event, low 24 bits hold the next offset
			retFrameSize = mDecoder.decoder2yuvframe(buffer, offset, lens);
			if (retFrameSize == -1) {
				findKeyFrame = true;
				break;
			} else if ((retFrameSize & (0xff << 24)) == (2 << 24)) {
				viewAdjust(mScreenWidth, mScreenHeight);
			} else if ((retFrameSize & (0xff << 24)) == (1 << 24)) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
					sendmsg(MSG_NEW_FRAME);
				}
			}
			offset = (retFrameSize & 0x00ffffff);
		}
		// Paces chunks to 1000/25 = 40 ms each: if 15 ms have passed since the last one, the
		// thread sleeps 25 ms.
		long curr = System.currentTimeMillis();
		long dt = curr-currentTime ;
		if(dt < 1000/fps)  delayms((int) (1000/fps-dt));
		currentTime = System.currentTimeMillis();
		
		return 0;
	}
	private void delayms(int ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	class ViewThread implements Runnable {

		@Override
		public void run() {

		}

	}
}
