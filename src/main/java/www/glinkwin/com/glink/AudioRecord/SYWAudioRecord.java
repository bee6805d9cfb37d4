/*
 * Captures mono 16-bit PCM from the voice-communication microphone source and feeds it to an
 * SSUDPVoip encoder in 240-sample frames, on a background thread. The constructor opens the
 * recorder and attaches the platform echo canceller, noise suppressor and gain control when the
 * device offers them. startVoip starts a thread that reads all the time but encodes only while
 * isRecording is true; pause sets that flag and destroy sets isExit. The thread itself stops and
 * releases the recorder when it sees isExit, or when the encoder returns -1.
 */
package www.glinkwin.com.glink.AudioRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.util.Log;

import com.tutk.webrtc.AEC;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class SYWAudioRecord {
	private int mSampleRate;
	private int mMinBufferSize;
	private AudioRecord mAudioRecord;
	private boolean isRecording ;
	private boolean isEchoEnable = false;
	private boolean isExit;
	public static  AEC mAec = null;
	/**
	 * Static, so opening a new instance releases the effect left by the previous one before
	 * creating its own.
	 */
	private static AcousticEchoCanceler canceler = null ;
	private static NoiseSuppressor noiseSuppressor = null ;
	private static AutomaticGainControl automaticGainControl = null ;
	private AudioPlay mPlay;
	/**
	 * Frames still to be sent with the negated third AecEncoder argument; an encoder result of 1
	 * sets it to 15.
	 */
	private  int volticks = 0;
	private int volup = volticks;
	
	public SYWAudioRecord(int sampleRate){
		mSampleRate = sampleRate;
		isRecording = false;
		if(!open(mSampleRate)){
			//init fail
		}
	}
	
	public AudioRecord getRecorder(){
		return mAudioRecord;
	}
	
	/**
	 * Returns false only when getMinBufferSize reports an error (a negative value); the queried
	 * size is then replaced by 960, so the recorder buffer is 960*4 = 3840 bytes.
	 */
	private boolean open(int mSampleRate){
		mMinBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (mMinBufferSize < 0) {
			return false;
		}
		mMinBufferSize = 960;
		mAudioRecord = new AudioRecord( MediaRecorder.AudioSource.VOICE_COMMUNICATION, mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize*4);
		if (mAudioRecord == null) {
			return false;
		}
		// Each effect is bound to this recorder's audio session id, so it acts only on this
		// capture.
		if (AcousticEchoCanceler.isAvailable()) {
        	if(canceler != null) canceler.release();
            canceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());//open AEC
            if(canceler!=null)
                canceler.setEnabled(true);
        }
       if (NoiseSuppressor.isAvailable()) {
           if(noiseSuppressor != null)noiseSuppressor.release();
           noiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());//open NS  噪声抑制器
           if(noiseSuppressor!=null)
               noiseSuppressor.setEnabled(true);
       }
       if (AutomaticGainControl.isAvailable()) {
           if(automaticGainControl != null)automaticGainControl.release();
           automaticGainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());//open AGC
           if(automaticGainControl!=null)
               automaticGainControl.setEnabled(true);
       }
		return true;
	}
	
	/**
	 * isRecording is the inverse of the argument, and the argument is returned unchanged.
	 */
	public boolean pause(boolean isPause){
		isRecording = !isPause;
		return isPause;
	}
	/**
	 * The recorder is released later by the capture thread, when it next checks isExit.
	 */
	public boolean destroy()
	{
		isExit = true;
		return true;
	}
	
	
	public void startVoip(SSUDPVoip voip){
		isExit = false;
		// Capture starts paused, so nothing reaches the encoder until pause(false) is called.
		isRecording = false;
		new Thread(){
			@Override
			public void run() {
				synchronized (this) {
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
					// 240 shorts make one frame of 480 bytes.
					short[] buffer = new short[240];
					int recordLen = 0;
					int offset = 240;
					try {
						// If the recorder is not initialised, startRecording throws, and the
						// thread ends without calling close.
						mAudioRecord.startRecording();
					} catch (IllegalStateException e) {
						isExit = true;
						Log.i("IllegalStateException", "ddd");
						return;
					}
					while(!isExit){
						// While paused, reads still drain the recorder, and their samples are
						// dropped.
						if(!isRecording){
							mAudioRecord.read(buffer, 0, buffer.length);	
							continue;
						}
						// A read can return fewer samples than asked, so the loop fills the frame
						// piece by piece; recordLen is the fill level and offset is the room
						// left.
						int readLen = mAudioRecord.read(buffer, recordLen, offset );
						recordLen += readLen;
						offset = offset - readLen;
						if(offset==0){
							offset = 240;
								if(voip != null){
									int rt = 0;
									// Example: after rt == 1, the next 15 frames pass -(80000 +
									// audioPlayVol), e.g. -80050 when the volume is 50. After that
									// the value is positive again.
									if(volticks>0){
										volticks --;
										rt = voip.AecEncoder(buffer, recordLen,-(80000+AudioPlay.audioPlayVol));
										if(rt == 1){
											volticks = 15;
										}
									}else{
										rt = voip.AecEncoder(buffer, recordLen,0+(80000+AudioPlay.audioPlayVol));
										if(rt == 1){
											volticks = 15;
										}
									}
									// Breaking here still reaches close() below.
									if(rt==-1) break;
							}
							recordLen = 0;
						}
					}
					close();
					return ;
				}
			}
		}.start();
	}
	
	
	private void close(){		
		// The null check and reset make a second close do nothing.
		if (mAudioRecord != null) {
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;	
		}
	}
	
}
