/*
 * Shows a live video stream from one SSUDP client on an OpenGL ES 2 surface, with optional two-way
 * audio and file recording. Stream callbacks push video frames into frameBuffer, and a decoder
 * thread pulls them, writes them to any open recorder and feeds them to the FFmpeg decoder whose
 * output the renderer draws. Each finished picture posts message 0 to UIhandler, which turns
 * drawing on, while other message codes switch the renderer's draw mode. isExit, set in
 * surfaceDestroyed, ends both the callback retry loop and the decoder thread, and findidr makes
 * the thread wait for a key frame after start or after a decode error. Audio-channel packets are
 * decoded through the voip object straight to the player.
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
import android.os.Process;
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
import www.glinkwin.com.glink.opengles.SYWSSUDP3DGLFrameRenderer;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class SYWRealVideoViewSSUDP3DGL extends GLSurfaceView
{
    /**
     * These are the `what` codes for UIhandler: message() maps SHOW_3D_MODE to draw mode 1 and
     * SHOW_ORG_MODE to mode 0, and has no case for TOUCH_MOVE.
     */
    public static final int SHOW_3D_MODE = 0x1889002;
    public static final int SHOW_ORG_MODE = 0x1889003;
    public static final int TOUCH_MOVE=0x1889004;
    
    private SSUDPClient mClient;
    private Handler mParentHandler;
    private Handler handler;
    RelativeLayout mLayout;
    
    private Rect mRectSrc;
    private Rect mRectDes;
    private AudioPlay audioPlay;
    private SYWAudioRecord audioRecord = null;
    private SSUDPVoip voip;

    private boolean showVideo;

    private boolean isPortrait;
    private int decoderFrameCnt;	//decoder frame cnt
    private int showFrameCnt;		//show frame cnt

    public int mScreenWidth;		//screen width
    public int mScreenHeight;		//screen height
    
    public SYWFrameBuffer frameBuffer;
    /**
     * While true, P and B frames are dropped. It is set at decoder start and whenever the decoder
     * returns -1, and cleared once any frame reaches the decoder.
     */
    private Boolean findidr;
    
    
    /**
     * It is volatile because surfaceDestroyed writes it while the decoder thread and the stream
     * callback's retry loop read it.
     */
    volatile boolean isExit = false;
    
    SurfaceHolder holder;

    public Handler UIhandler;
    FFmpeg mDecoder;

    private SYWSSUDP3DGLFrameRenderer glRender;
    
    private byte pcmbuf[] = new byte[1024];
    /**
     * This buffer receives the PCM samples decoded from audio packets; voip.Decoder returns how
     * many are valid.
     */
    private short spcmbuf[] = new short[1024];
    private boolean isrecord = false;
	private SYWMediaRecord fileRecord = null;
    
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
		
		@Override
		public void OnStreamRecved(SSUDPClient client) {
			{
				// Callbacks for other clients, or any that arrive after exit, are ignored.
				if (client == mClient && !isExit)
				{
					switch(client.stream.type)
					{
					case SSUDPConst.TAGID_TRANSMIT:
					if(mParentHandler!=null)
					{
						// At most 19 bytes are copied, starting at buffer offset 4. For example, a
						// stream length of 10 gives min(9, 19) = 9, then capped at buffer.length -
						// 4, so buffer[4..12] is sent and the rest of data stays zero.
						byte[] data = new byte[19];
						
						int copyLen = Math.min(client.stream.length - 1, data.length);
						copyLen = Math.min(copyLen, client.stream.buffer.length - 4);
						if (copyLen > 0)
							System.arraycopy(client.stream.buffer, 4, data, 0, copyLen);
						Message msg=Message.obtain();
						msg.what=0;
						
						Bundle b=new Bundle();
						b.putByteArray("DOOR_READ",data); 
						msg.setData(b);
						
						mParentHandler.sendMessage(msg);
					
					}
					
					break;
					case SSUDPConst.TAGID_VIDEO_KEYFRAME:		/*视频RFAME数据*/
					case SSUDPConst.TAGID_VIDEO_FRAME:		/*视频P数据*/
					case SSUDPConst.TAGID_VIDEO:		/*视频B数据*/
					
						if (client.stream.length > 0) {
							// This blocks the calling thread, retrying every 20 ms until
							// frameBuffer accepts the frame or exit is flagged. The extra 4 bytes
							// keep the bytes ahead of the payload, which both the decoder and the
							// recorder skip.
							while(!isExit)
							{ 
								if(frameBuffer.in(client.stream.buffer,0,client.stream.length+4,0,client.stream.type))
									break;
								delayms(20);
							}
						}
					break;
				
					default:
						break;
					}
				}
			}
		}
	};
	
	private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClientGroup.OnChannelRecvedListener() {
		
		@Override
		public void OnChannelRecved(SSUDPClient client) {
			int lens;
			if (client == mClient) {
				switch (client.packet.channel) {
				case SSUDPConst.UDP_CHANNEL_AUDIO:
					// With audio disabled, voip and audioPlay were never created, so this guard
					// also avoids using them.
					if(audioEnable)
					{
						lens=voip.Decoder(client.packet.buffer, client.packet.length, spcmbuf);
						if(lens>0){
							audioPlay.sendAudio(spcmbuf, lens);
						}
					}
					break;
				}
			}
		}
	};
    
	/**
	 * Field initializers run before any constructor body, so the second constructor's assignment
	 * is already in place when init reads this flag.
	 */
	private boolean audioEnable=true;
	
    /**
     * This form leaves audioEnable true and isPortrait false.
     */
    public SYWRealVideoViewSSUDP3DGL(Context context, Handler handler, SSUDPClient client,int scwidth,int scheight) {
        super(context);
        mParentHandler = handler;
        init(client,scwidth,scheight);
    }
    
    public SYWRealVideoViewSSUDP3DGL(Context context, Handler handler, SSUDPClient client
    		,int scwidth,int scheight,boolean portrait,boolean isaudioEnable) {
        super(context);
        mParentHandler = handler;
        isPortrait=portrait;
        audioEnable=isaudioEnable;
        
        init(client,scwidth,scheight);
    }

    public void setHandler(Handler handler)
    {
    	mParentHandler = handler;
    }
    
    private void init(SSUDPClient client,int scwidth,int scheight) {
        isrecord = false;
        fileRecord = null;
    	decoderFrameCnt = 0;
        showFrameCnt = 0;
        
        showVideo = false;
        
        frameBuffer= new SYWFrameBuffer(200*1024, 10);
        if(audioEnable )
        {
        	//创建VOIP 对象
        	voip = new SSUDPVoip(client);
        
        	// Microphone and playback both run at 8000 Hz. Capture starts paused until
        	// enableMicrophone(true).
        	audioRecord  = new SYWAudioRecord(8000);
        	audioRecord.startVoip(voip);
        	audioRecord.pause(true);
        	audioPlay = AudioPlay.getSingleton(audioRecord);
        	audioPlay.open(8000);
        	audioPlay.setAec(SYWAudioRecord.mAec);
            audioPlay.play();
            
            AudioManager audioManager;    
            // The voice-call stream is routed to the loudspeaker at its maximum volume.
            audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);    
              int maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);    
                 audioManager.setMode(AudioManager.MODE_NORMAL);                //设置模式    
                 audioManager.setSpeakerphoneOn(true);        //使用扬声器    
                 audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,        //设置音量                         
                  maxRingVolume, 0);        
        }
        
        // GLSurfaceView needs the client version before setRenderer. Decoder and renderer start at
        // 1280x960, and the renderer is handed the decoder's native object.
        setEGLContextClientVersion(2);
        mDecoder = new FFmpeg(1280,960);
        glRender = new SYWSSUDP3DGLFrameRenderer(this,mDecoder.pobj,scwidth,scheight);
        glRender.update(1280,960);
        
        
        setRenderer(glRender);
    	mClient = client;
        mScreenWidth = scwidth;
        mScreenHeight = scheight;
        
        holder = getHolder();
        holder.addCallback(this);
        findidr = true;
        UIhandler = new Handler()
        {
     	   
            public void handleMessage(Message msg)         
            {      
            	message(msg);     	   
            	super.handleMessage(msg);      
            }    
        }; 
        
        handler = null;
        
        // Both listeners are removed again in surfaceDestroyed. The stream is started and the
        // decoder thread launched only after they are registered.
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        SSUDPClientGroup.getInstance().addOnChannelRecvedListener(mOnChannelRecvedListener);
        
        mClient.realVideoStart();
        startDecoder();
    }
	
	private void message(Message msg) {
		switch(msg.what){
		// decoderFrame sends this message once for each finished picture.
		case 0:
			if(!isExit)
			{
				glRender.showEnable=true;
				decoderFrameCnt++;
				showVideo = true;
			}
			break;
		case SHOW_3D_MODE:
			glRender.setDrawMode(1);
			break;
		case SHOW_ORG_MODE:
			glRender.setDrawMode(0);
			break;
		}
	}
	
	public void touchMoved(float dtx,float dty)
	{
		glRender.touchMoved(dtx, dty);
	}
	
	public void setRotate(float dt){
		glRender.setRotate(dt);
	}
	
    /**
     * An interrupt is only printed, so the sleep simply ends early.
     */
    void delayms(int ms)
    {        
    	try{                
    		Thread.sleep(ms);        	
    	} catch (InterruptedException e) {            
    		e.printStackTrace();        }    
    	}
    
    private void startDecoder() {
    	findidr = true;
 	    Thread mDecodeThread = new Thread(){
 	        public void run(){
 	        	Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
 	            while(!isExit){
 	            	SYWFrameBuffer.Frame frame;
 	            	// A null frame means the buffer is empty, so the thread polls again after 20
 	            	// ms.
 	            	frame = frameBuffer.get();
 	            	if(frame==null)
 	            	{
 	            		delayms(20);
 	            		continue;
 	            	}
 	    			switch(frame.type)
 	    			{
 	    			case SSUDPConst.TAGID_VIDEO_FRAME:		/*视频P数据*/
 	    			case SSUDPConst.TAGID_VIDEO:		/*视频B数据*/
 	    				// P/B frames are skipped until a key frame has been decoded
 	    				if(findidr){
 	    					break;	    					
 	    				}
 	    			// P and B frames fall through to this case once findidr is false.
 	    			case SSUDPConst.TAGID_VIDEO_KEYFRAME:		/*视频RFAME数据*/
 	    				if(frame.data_lens > 0)
 	    				{
 	    					// This uses the same monitor as fileRecorder and fileRecorderClose, so
 	    					// the recorder cannot be replaced or closed in the middle of a write.
 	    					synchronized (SYWRealVideoViewSSUDP3DGL.this) {
 	    					if(fileRecord!=null && isrecord)
 	    					{
 	    						
 	    						
 	    						// B frames (TAGID_VIDEO) match neither case and are written with
 	    						// type 0.
 	    						int type=0;
 	    						switch(frame.type)
 	    						{
 	    						case SSUDPConst.TAGID_VIDEO_KEYFRAME:
 	    							type = SYWMediaRecord.AVI_FRAME_TYPE_VKEYFRAME;
 	    							break;
 	    						case SSUDPConst.TAGID_VIDEO_FRAME:
 	    							type = SYWMediaRecord.AVI_FRAME_TYPE_VFRAME;
 	    							break;
 	    						}
 	    						// A return of -1 closes and drops the recorder. isrecord stays
 	    						// true, but the null check stops further writes.
 	    						if(-1==fileRecord.writeFrame(frame.buffer, 4, frame.data_lens-4, type))
 	    						{
 	    							fileRecord.Close();
									fileRecord = null;
 	    						}
 	    					}
 	    					}
 	    					findidr = false;
 	    					decoderFrame(frame.buffer, frame.data_lens);
 	    				}
 	    				break;
 	    			}
 	    			
 	    			// free follows every non-null get, including frames that were skipped.
 	    			frameBuffer.free();
	    		}
 	            // The decoder is destroyed by this thread itself, only after the loop has seen
 	            // isExit.
 	            mDecoder.destroy();
 	        }
 	    };
 	    mDecodeThread.start();
    }
    
    public void enableMicrophone(boolean bl) {
    	if(audioEnable)
    	{
	        if (bl) {
	        	// The token is synced before capture resumes.
	        	voip.syncVoipTokenid();
	        	audioRecord.pause(false);
	        } else {
	        	audioRecord.pause(true);
	        }
    	}
    }
    public void enableVoice(boolean bl) {
    	if(audioEnable)
    		voip.setRemoteAudioEnable(bl);
    }

    /**
     * Exit is flagged first, so the callback loop and the decoder thread stop. Then the listeners
     * are removed, the stream is stopped and audio is torn down, all before the renderer is
     * released.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	glRender.showEnable = false;
    	isExit = true;
    	
    	SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
    	SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(mOnChannelRecvedListener);
    	
    	mClient.realVideoStop();
    	
    	if(audioEnable)
    	{
    		voip.setRemoteAudioEnable(false);
    		
    		audioRecord.destroy();
    		audioPlay.destroy();
    	}
    	try {
    		Thread.sleep(100);
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	glRender.SurfaceDestroy();
    	super.surfaceDestroyed(holder);
    } 
    
    /**
     * It is synchronized against the decoder thread's write block. isrecord is cleared before the
     * old recorder is closed, so the thread stops writing to it.
     */
    public synchronized boolean fileRecorder(String filename)
    {
    	boolean ret;
    	
    	ret = false;
    	byte buffer[]=new byte[512];
    	
    	// A recorder still open is closed before it is replaced.
    	isrecord = false;
    	if(fileRecord!=null)
    		fileRecord.Close();
    	
    	fileRecord = new SYWMediaRecord(filename);
    	// A zero-filled 512-byte header is written, and a return of 0 counts as success.
    	if(0==fileRecord.writeHeader(buffer, 0, 512))
    	{
    		isrecord = true;
    		ret = true;
    	}
    
		return ret;
    }
    
    public boolean isFileRecord()
    {
    	return isrecord;
    }
    
    public synchronized boolean fileRecorderClose()
    {
    	isrecord = false;
    	if(fileRecord!=null)
    		fileRecord.Close();
    	
		return true;
    }

    public void viewAdjust(int w,int h)
    {
    	if(isExit)
    		return;
    }

    public void onConfigurationChanged(Configuration newConfig){
    	
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Starting at offset 4, each decoder call returns the next offset in its low 24 bits, with
     * 0x01 in the high byte when a picture is ready. For example, 0x01000123 posts message 0 and
     * continues at offset 0x123. The loop runs until the offset equals frame_lens; -1 abandons the
     * frame and forces a wait for the next key frame.
     */
    private int decoderFrame(byte[] frame,int frame_lens) {
    	int nlens;
    	nlens = 4;
    	while(nlens!=frame_lens)
    	{
    		// high byte of the result carries a status flag, low 24 bits the next offset
    		nlens = mDecoder.decoder(frame, nlens, frame_lens);
    		if(-1==nlens)
    		{
    			findidr = true;
    			break;
    		}
    		if((nlens&0xFF000000)==0x01000000)
    		{
    			if(firstAdj == false)
    			{
    				firstAdj = true;
    			}
    			
    			if(UIhandler != null)
    				UIhandler.sendEmptyMessage(0);
    		}
    		nlens &= 0x00FFFFFF;
    	}
    	return 0;
    }
    
    private boolean firstAdj=false;
    
    void SaveImage(String filename)
    {
    	// This is NV21 size: w*h luma bytes plus half as much for chroma, e.g. 1280x960 gives
    	// 1843200 bytes.
    	byte[] tmp = new byte[mDecoder.videow*mDecoder.videoh*3/2];
    	int w=mDecoder.videow,h=mDecoder.videoh;
    	int n=0,i=0,j=0;
    	
    	n=w*h;
    	// The decoder hands over its last picture, as in the 2D view; with none nothing is saved.
    	byte[] u = new byte[n/2], v = new byte[n/2];
    	if (mDecoder.getYUVFrame(tmp, u, v) == 0)
    		return;
        j=0;
        // After the luma plane, V and U bytes are interleaved in NV21 order. i steps by 2 up to
        // n/2, so n/4 pairs are written, e.g. 307200 for 1280x960.
        for(i=0; i<n/2; i+=2)
        {
           
		   tmp[i+n+0] = v[j];//v
		   tmp[i+n+1] = u[j];//u
           j++;
        }
        
    	YuvImage image = new YuvImage(tmp, ImageFormat.NV21, w, h, null);
        Rect rect = new Rect(0,0,w,h);
    	try {  
            File fileFolder = new File(filename);  
            fileFolder.createNewFile(); 
            FileOutputStream outputStream = new FileOutputStream(fileFolder);  

            // The image is saved as JPEG at quality 100. An IOException is swallowed, so a failed
            // save gives the caller no signal.
            image.compressToJpeg(rect, 100, outputStream);  
            outputStream.close();  
        } catch (IOException e) {  
        	
        }
    }
}
