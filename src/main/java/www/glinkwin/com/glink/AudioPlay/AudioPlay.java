/*
 * Plays 16-bit mono PCM through one shared AudioTrack. getSingleton records the recorder and
 * checks whether the platform offers acoustic echo cancellation. open then builds a voice-call
 * track tied to the recorder's audio session when it does, and a music track otherwise, and leaves
 * the track paused until play() is called. The short-sample write path also keeps a running
 * loudness level in the static audioPlayVol, which pause and play reset. playPcmFile opens a
 * track, plays, streams a raw file through it and closes it.
 */
package www.glinkwin.com.glink.AudioPlay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.tutk.webrtc.AEC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;

/**
 * Plays received audio frames.
 */
public class AudioPlay {
    private static boolean isEchoEnable =  false;
    private static NoiseSuppressor noiseSuppressor;
    private static AEC mAec;
    /**
     * Running level estimate: it jumps up to a louder block at once and decays toward quieter
     * ones.
     */
    public static int audioPlayVol=30000;
    public void setAec(AEC aec)
    {
    }
    /**
     * Each call replaces the recorder and re-checks echo support, even when the instance already
     * exists.
     */
    public static AudioPlay getSingleton(SYWAudioRecord recorder){

        // When echo cancellation is available, open needs this recorder, and its getRecorder(), to
        // be non-null.
        audioRecord=recorder;
        if (AcousticEchoCanceler.isAvailable()) {
            isEchoEnable = true;

        }else{
            isEchoEnable = false;
        }
        if (singleton == null) {
            singleton = new AudioPlay();

        }
        return singleton;
    }

    private AudioTrack mAudioTrack;

    private static AudioPlay singleton = null;
    private static SYWAudioRecord audioRecord=null;
    private int mOutBufferSize;
    /**
     * open the player
     */
    public boolean open(int sampleRate) {
        boolean ok = false;
        // Reopening releases any earlier track first, so only one track is held at a time.
        if (mAudioTrack != null) {
            close();
        }
        mOutBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (isEchoEnable) {
            // share the recorder's session so echo cancellation can use the playback
            mAudioTrack = new AudioTrack(
                    AudioManager.STREAM_VOICE_CALL, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    1920, AudioTrack.MODE_STREAM, audioRecord.getRecorder().getAudioSessionId()
            );
        } else {
            mAudioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    1920, AudioTrack.MODE_STREAM
            );
        }

        // The track is left paused; written audio queues until play() starts it.
        if (mAudioTrack != null) {
            mAudioTrack.pause();
            ok = true;
        }
        return ok;
    }
    /** write audio data to the track. */
    public void sendAudio(byte[] buffer, int length) {
            if(mAudioTrack!=null) {
                mAudioTrack.write(buffer, 0, length);
            }

    }
    private void delayms(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the absolute sample values; for example {100, -300} gives 400. Math.abs on a short
     * promotes it to int, so -32768 adds 32768.
     */
    int pcm_db_count(short[] pcmLeft, int samples)
    {
        int vol=0;
        for(int i=0;i<samples;i++)
        {
            vol+= Math.abs(pcmLeft[i]);
        }
        return vol;
    }


    /**
     * length is a byte count, so length / 2 samples are measured and written; for example 640
     * bytes is 320 samples.
     */
    public void sendAudio(short[] buffer, int length) {
        if(mAudioTrack!=null) {
            int vol=pcm_db_count( buffer, length / 2);
            // Example: at a level of 30000, a block summing to 5000 is more than 1000 below, so
            // the level drops by (30000-5000)/5 = 5000, to 25000.
            if(audioPlayVol<vol)
            {
                audioPlayVol=vol;
            }else if(audioPlayVol>(1000+vol))
            {
                audioPlayVol-=(audioPlayVol-vol)/5;
            }
            mAudioTrack.write(buffer, 0, length / 2);
        }
    }

    /**
     * clear the buffer and set the player to the pause mode.
     */
    public void pause() {
        if (mAudioTrack != null) {
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // Flush after pause drops queued audio, so resuming does not play stale frames; a
                // playing track ignores flush.
                mAudioTrack.pause();
                mAudioTrack.flush();
                // A level of 1 lets the first block after resuming set the level directly.
                audioPlayVol=1;

            }
        }
    }

    /**
     * continue playing after the pause.
     */
    public void play() {
        if (mAudioTrack != null) {
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.play();
                // The level restarts high after play, so the next blocks decay it toward their
                // real loudness.
                audioPlayVol=30000;
            }
        }

    }

    /**
     * close the audio track
     */
    public void close() {
        // The field is nulled so that sendAudio, pause and play do nothing until open is called
        // again.
        if (mAudioTrack != null ) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    public void destroy() {
        close();
    }
    /**
     * Writes the file's bytes unchanged in 512-byte chunks, so it must hold raw 16-bit mono PCM at
     * sampleRate. The track is closed at the end even if the path is not a file.
     */
    public void playPcmFile(String pcmFileName,int sampleRate)
    {
        if(open(sampleRate))
        {
            play();
            byte[] buffer=new byte[512];
            File file= new File(pcmFileName);
            if(file.isFile())
            {
                int lens=-1;
                try {
                    // Read errors end playback silently.
                    FileInputStream fstream = new FileInputStream(file);
                    while(true)
                    {

                        lens = fstream.read(buffer);
                        if(lens>0)
                        {
                            sendAudio(buffer,lens);
                        }else {
                            break;
                        }
                    }
                    fstream.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }

            }
            destroy();

        }
    }
}
