/*
 * Shows a live video stream from one SSUDP client on an OpenGL surface, with optional two-way
 * voice, file recording and JPEG snapshots. The stream listener copies each video frame for the
 * matching client into a shared frame buffer. A decoder thread started from init takes frames from
 * that buffer and skips them until a key frame arrives. It writes them to an open recording under
 * the view's lock and passes them to the FFmpeg decoder. Decoder results go to UIhandler, which
 * enables the renderer, and to the parent handler as size messages; surfaceDestroyed sets isExit,
 * which ends the decoder thread and the listeners' work.
 */
package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.SYWMedia.SYWFrameBuffer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWSSUDP2DGLFrameRenderer;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class SYWRealVideoViewSSUDP2DGL extends GLSurfaceView
{
	private SSUDPVoip voip;
	private SYWAudioRecord audioRecord;
	private AudioPlay audioPlay;
	SurfaceHolder holder;
	private SYWSSUDP2DGLFrameRenderer mRenderer;
	/**
	 * Read by the decoder thread and both listener callbacks; once set to true it is never reset.
	 */
	volatile boolean isExit = false;
	private Handler mParentHandler;
	FFmpeg mDecoder;
	RelativeLayout mLayout;
	
	private SSUDPClient mClient = null;
	public static final int SHOW_3D_MODE = 0x1889002;
	public static final int SHOW_ORG_MODE = 0x1889003;
	public static final int TOUCH_MOVE = 0x1889004;
    private Rect mRectSrc;
    private Rect mRectDes;
    private byte[] pcmbuf = new byte[1024];	
    private short[] spcmbuf = new short[1024];
    private boolean isrecord = false;
    private SYWMediaRecord fileRecord = null;
	public SYWFrameBuffer frameBuffer;
	private int decoderFrameCnt;
	private int showFrameCnt;
	/**
	 * True while waiting for a key frame: set at start and after a decode failure, cleared after
	 * each frame that passes the filter is handed to the decoder.
	 */
	private Boolean findidr;
	private boolean showVideo;
	private Handler handler;
	private boolean isPortrait;
	public int mScreenHeight;
	public int mScreenWidth;
	private boolean audioEnable = true;
	
	public SYWRealVideoViewSSUDP2DGL(Context context, Handler handler, SSUDPClient client, int w, int h) {
		super(context);
		mParentHandler = handler;
		init(client, w, h);
	}

	public SYWRealVideoViewSSUDP2DGL(Context context, Handler handler, SSUDPClient client, int w, int h, boolean _isPortrait, boolean audio) {
		super(context);
		mParentHandler = handler;
		isPortrait = _isPortrait;
		audioEnable = audio;
		init(client, w, h);
	}
	
	public void setHandler(Handler handler) {
		this.mParentHandler = handler;
	}
	
	private void init(SSUDPClient client, int w, int h) {
		isrecord = false;
		fileRecord = null;
		decoderFrameCnt = 0;
		showFrameCnt = 0;
		showVideo = false;
		// Shared between the stream listener, which fills it, and the decoder thread, which
		// empties it.
		frameBuffer = new SYWFrameBuffer(200 * 1024, 10);
		// When audio is disabled, voip, audioRecord and audioPlay stay null, so each later use of
		// them is guarded by audioEnable.
		if (audioEnable) {
		voip = new SSUDPVoip(client);
		audioRecord = new SYWAudioRecord(8000);
		audioRecord.startVoip(voip);	
		// The microphone stays paused until enableMicrophone(true).
		audioRecord.pause(true);
		audioPlay = AudioPlay.getSingleton(audioRecord);
		audioPlay.open(8000);
		audioPlay.setAec(SYWAudioRecord.mAec);	
		audioPlay.play();	
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);
		
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL , max , 0);
		}
		setEGLContextClientVersion(2);
		// Decoder and renderer start at the same 1280x960 size, and the renderer is given the
		// decoder's pobj.
		mDecoder = new FFmpeg(1280, 960);				
		mRenderer = new SYWSSUDP2DGLFrameRenderer(this, mDecoder.pobj, w, h);
		mRenderer.update(1280, 960);
		setRenderer(mRenderer); 
		mClient = client;
		mScreenWidth = w;
		mScreenHeight = h;
		
		holder = getHolder();
		holder.addCallback(this);
		
		findidr = true;
		UIhandler = new Handler() {
			@Override
		    public void handleMessage(Message msg) {
				message(msg);
		        super.handleMessage(msg);
		    }
		};
		handler = null;
		// Listeners are registered before the stream is requested and the decoder thread is
		// started.
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
		SSUDPClientGroup.getInstance().addOnChannelRecvedListener(mOnChannelRecvedListener);
		mClient.realVideoStart();
		startDecoder();
	}

	public Handler UIhandler;
	/**
	 * Message 0 comes from decoderFrame each time a picture is ready; it is ignored once the view
	 * is exiting.
	 */
	private void message(Message msg) {
		switch(msg.what) {
			case 0:
				if (!isExit) {
					mRenderer.showEnable =  true;
					decoderFrameCnt++;
					showVideo = true;
				}
				break;
			default:
				break;
		}
	}
	
	public void touchMoved(float dtx, float dty) {
		mRenderer.touchMoved(dtx, dty);
	}
	
	public void setRotate(float dt){
		mRenderer.setRotate(dt);
	}
	
    /**
     * Writes a 512-byte all-zero header and starts recording only if writeHeader returns 0; on
     * failure isrecord stays false and false is returned.
     */
    public synchronized boolean fileRecorder(String path) {
		byte[] header = new byte[512];
		// A recorder still open is closed before it is replaced; the lock keeps the decoder thread
		// from writing meanwhile.
		isrecord = false;
		if (fileRecord != null) {
			fileRecord.Close();
		}
		fileRecord = new SYWMediaRecord(path);
		if (0 == fileRecord.writeHeader(header, 0, 512)) {
			isrecord = true;
			return true;
		} else {
			return false;
		}
    }
    
    /**
     * fileRecord keeps its closed object, but with isrecord false the decoder thread writes
     * nothing to it.
     */
    public synchronized boolean fileRecorderClose() {
    	isrecord = false;
		if (fileRecord != null) {
			fileRecord.Close();
		}
    	return true;
    }
    
    public boolean isFileRecord() {
    	return isrecord;
    }
    
	void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	private void startDecoder()
	{
		findidr = true;
		new Thread() {
			public void run() {
			   	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			   	// Polls the frame buffer every 20 ms when empty; each frame taken must be released
			   	// with free() on every path.
			   	while (isExit == false) {
			   		SYWFrameBuffer.Frame frame = frameBuffer.get();
			   		if (frame == null) {
			   			delayms(20);
			   			continue;
			   		}
			   		// While waiting for a key frame only key frames are decoded
			   		switch(frame.type) {
				   		case SSUDPConst.TAGID_VIDEO_KEYFRAME:
				   		case SSUDPConst.TAGID_VIDEO_FRAME:
				   		case SSUDPConst.TAGID_VIDEO:
			   				if (findidr == true) {
			   					if (frame.type != SSUDPConst.TAGID_VIDEO_KEYFRAME) {
					   				frameBuffer.free();
					   				continue;
				   				}
			   				}
			   				break;
				   		default:
				   			frameBuffer.free();
				   			continue;
			   		}
					// Empty frames are neither recorded nor decoded, but are still freed below.
					if (frame.data_lens > 0) {
						synchronized (SYWRealVideoViewSSUDP2DGL.this) {
						if (fileRecord != null && isrecord == true) {
							int fcode = 0;
							// Plain TAGID_VIDEO frames are written with fcode 0.
							switch(frame.type) {
								case SSUDPConst.TAGID_VIDEO_KEYFRAME:
									fcode = SYWMediaRecord.AVI_FRAME_TYPE_VKEYFRAME;
									break;
								case SSUDPConst.TAGID_VIDEO_FRAME:
									fcode = SYWMediaRecord.AVI_FRAME_TYPE_VFRAME;
									break;
								default:
									break;
							}
							// The payload starts after a 4-byte prefix: a frame with data_lens
							// 1004 writes 1000 bytes from offset 4. A write failure drops the
							// recorder; isrecord stays true, but the null check stops further
							// writes.
							if (-1 == fileRecord.writeFrame(frame.buffer, 4, frame.data_lens - 4, fcode)) {
								fileRecord.Close();
								fileRecord = null;
							}
						}
						}
						findidr = false;
						decoderFrame(frame.buffer, frame.data_lens);
					}
					frameBuffer.free();
			   	}
			   	// The thread releases the decoder itself, so this happens only after its last
			   	// decode call returns.
			   	mDecoder.destroy();
			}
		}.start();
	}
	public void enableMicrophone (boolean start) {
		if (audioEnable ) {
		if (start == true) {
			// The VoIP token is synchronised before the microphone is unpaused.
			voip.syncVoipTokenid();
			this.audioRecord.pause(false);
		} else {
			this.audioRecord.pause(true);
		}
		}
	}
	
	public void enableVoice (boolean start) {
		if (audioEnable)
			voip.setRemoteAudioEnable(start);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {		
		mRenderer.showEnable = false;
		// Setting isExit first stops the decoder loop and makes the stream listener drop new
		// frames and leave its retry loop.
		isExit = true;
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
		SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(mOnChannelRecvedListener);
		mClient.realVideoStop();
		if (audioEnable) {
		voip.setRemoteAudioEnable(false);
		audioRecord.destroy();
		audioPlay.destroy();
		}
		// The 100 ms pause comes before the renderer's surface is torn down, giving the decoder
		// thread time to see isExit.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
					
		mRenderer.SurfaceDestroy();
		super.surfaceDestroyed(holder);
	}
	
	
	public void viewAdjust(int vw, int vh) {
		if (isExit == false) {
			if (mParentHandler != null) {
				Message m = Message.obtain();
				m.what = 1;
				// The size sent to the parent is read from the decoder, not from the vw and vh
				// arguments.
				m.arg1 = mDecoder.videow;
				m.arg2 = mDecoder.videoh;
				mParentHandler.sendMessage(m);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	private boolean firstAdj = false;
	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved(SSUDPClient cl) {
			if (cl != mClient) return;
			if (isExit) return;
    		switch(cl.stream.type) {
    			case SSUDPConst.TAGID_VIDEO_KEYFRAME:
    			case SSUDPConst.TAGID_VIDEO_FRAME:
    			case SSUDPConst.TAGID_VIDEO:
    				// Video needs a non-empty payload that fits after the 4-byte prefix: with a
    				// 1024-byte buffer, lengths 1 to 1020 are accepted.
    				if (cl.stream.length <= 0 || cl.stream.length > cl.stream.buffer.length - 4) break;
    				// The prefix is copied along with the payload. While the frame buffer is full
    				// this retries every 20 ms, blocking the listener's thread until space frees
    				// or the view exits.
    				while (isExit == false && frameBuffer.in(cl.stream.buffer, 0, cl.stream.length + 4, 0, cl.stream.type) == false) {
    					delayms(20);
    				}
					break;
    			case SSUDPConst.TAGID_TRANSMIT:
    				// Transmitted payloads may be empty, unlike video frames; the bytes after the
    				// 4-byte prefix go to the parent as message 0 under "DOOR_READ".
    				if (cl.stream.length < 0 || cl.stream.length > cl.stream.buffer.length - 4) break;
    				if (mParentHandler != null) {
						byte[] buf = new byte[cl.stream.length];
						System.arraycopy(cl.stream.buffer, 4, buf, 0, cl.stream.length);
						Message m = Message.obtain(); 
						m.what = 0;
						Bundle b= new Bundle();
						b.putByteArray("DOOR_READ", buf);
						m.setData(b);
						mParentHandler.sendMessage(m);
					}
        			break;
    			default:
    				break;
    		}
		}
	};
	
	private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClientGroup.OnChannelRecvedListener() {
		@Override
		public void OnChannelRecved(SSUDPClient cl) {
			if (cl != mClient) return;
			// Only audio-channel packets are handled: they are decoded into spcmbuf and played
			// when at least one sample results.
			switch(cl.packet.channel) {
				case SSUDPConst.UDP_CHANNEL_AUDIO:
					if (audioEnable) {
					int lens = voip.Decoder(cl.packet.buffer, cl.packet.length, spcmbuf);
					if (lens > 0) audioPlay.sendAudio(spcmbuf, lens);
					}
					break;
			}
		}
		
	};
	/**
	 * Feeds the frame to the decoder from offset 4 until the returned offset reaches lens. Each
	 * return carries a flag in its top byte and the next offset in its low 24 bits.
	 */
	private int decoderFrame(byte[] buffer, int lens) {	
		int off = 4;
		while(off != lens) {
		 	off = mDecoder.decoder(buffer, off, lens);
			if (off == -1) {
				// A decode failure drops back to waiting for a key frame so decoding restarts
				// from a frame the decoder can use.
				findidr = true;
				break;
			}
			// Example: a return of 0x02000400 reports a size change and continues at 0x400 (1024);
			// 0x01000400 reports a finished picture.
			if( (off & 0xff000000)==0x02000000 )//描述已经改变
				viewAdjust(mDecoder.videow, mDecoder.videoh);
			else if ( (off & 0xff000000) == 0x01000000) {
		 		// The first finished picture also sends a size message, once per view.
		 		if (firstAdj == false) {
		 			firstAdj = true;
		 			viewAdjust(mDecoder.videow, mDecoder.videoh);
		 		}
				if (UIhandler != null)
					UIhandler.sendEmptyMessage(0);
		 	}
		 	// The flag byte is stripped so the loop compares a plain offset against lens.
		 	off &= 0x00ffffff;
		 }
		
		return 0;
	}

	public void SaveImage(String path) {
		File file = null;
		// w is the pixel count; the U and V buffers get half of that each.
		int w = mDecoder.videoh * mDecoder.videow;
		byte[] frmY = new byte[w];
		byte[] frmU = new byte[w / 2];
		byte[] frmV = new byte[w / 2];
		int lens = 0;
		// A zero return from getYUVFrame means no frame is available, and nothing is saved.
		if ((lens = mDecoder.getYUVFrame(frmY, frmU, frmV)) != 0) {
			byte[] frm = new byte[w + w / 2];
			System.arraycopy(frmY, 0, frm, 0, w);
			// Builds NV21 by placing V then U bytes alternately after the Y plane. For a 4x2
			// image, w is 8, and the loop writes frm[8..11] as V0, U0, V1, U1.
			for(int i = 0, m = 0; i < w / 2; i+=2,m++) {
				frm[i + w + 0] = frmV[m];
				frm[i + w + 1] = frmU[m];				
			}
			YuvImage image = new YuvImage(frm, ImageFormat.NV21,  mDecoder.videow, mDecoder.videoh, null);
			Rect rect = new Rect(0, 0,  mDecoder.videow,  mDecoder.videoh);
			try {  
				file = new File(path);
				file.createNewFile();
				FileOutputStream fp = new FileOutputStream(file);  
				// The JPEG is written at quality 100; an IOException while creating or writing the
				// file is ignored.
				image.compressToJpeg(rect, 100, fp);
				fp.close();  
			} catch (IOException e) { 
				
			}			
		}
	}

}
