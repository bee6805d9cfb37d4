/*
 * Holds a two-way audio call with one device, picked from SSUDPClientGroup.clientArrayList by the
 * device_position index. onResume builds a fresh SSUDPVoip session, an 8000 Hz recorder that feeds
 * it, and the AudioPlay player; onPause tears all three down, so audio runs only while the screen
 * is in front. Incoming channel-0 packets from that device are decoded into a reused buffer and
 * played. The selected state of the mic and speaker buttons records whether each is on and is
 * reapplied on every resume.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class Voice_call extends Activity implements View.OnClickListener {
    private SSUDPClient mClient;
    private TextView tv_back;
    private ImageView image_mic;
    private ImageView image_mute;
    private ImageView image_ring;
    private ImageView image_video;

    private boolean isMic = false;
    private boolean isMute = false;
    private boolean isRing = false;
    private Handler handler;

    private SYWAudioRecord audioRecord;
    private SSUDPVoip voip;
    private AudioPlay audioPlay;

    ImageView btnMic, btnMute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);
        initView();
        // Defaults to 0 without the extra. The index must lie inside clientArrayList, or get
        // throws IndexOutOfBoundsException.
        int clientIndex = getIntent().getIntExtra("device_position", 0);
        SSUDPClientGroup.getInstance();
        mClient = SSUDPClientGroup.clientArrayList.get(clientIndex);

        btnMic = (ImageView) findViewById(R.id.image_mic);
        btnMute = (ImageView) findViewById(R.id.image_mute);

        // Both buttons start selected, so the first onResume turns on the microphone and remote
        // audio.
        btnMic.setSelected(true);
        btnMute.setSelected(true);

        btnMic.setBackgroundResource(R.drawable.mic_pressed);
        btnMute.setBackgroundResource(R.drawable.mute_pressed);
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // registered here because onPause removes it again
        SSUDPClientGroup.getInstance().addOnChannelRecvedListener(
                mOnChannelRecvedListener);
        // voip is null until the first resume, which is why the packet listener checks it before
        // decoding.
        voip = new SSUDPVoip(mClient);

        audioRecord = new SYWAudioRecord(8000);
        audioRecord.startVoip(voip);
        // The recorder starts paused, so nothing is captured for the call until
        // enableMicrophone(true) below unpauses it.
        audioRecord.pause(true);

        audioPlay = AudioPlay.getSingleton(audioRecord);
        audioPlay.open(8000);
        audioPlay.play();

        // Restores the user's choices from the buttons' selected state, so a microphone switched
        // off stays off across pause and resume.
        if (btnMic.isSelected()) {
            enableMicrophone(true);
        }
        if (btnMute.isSelected()) {
            enableVoice(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(
                mOnChannelRecvedListener);

        // Microphone and remote audio are switched off before the player and recorder are
        // destroyed.
        enableVoice(false);
        enableMicrophone(false);

        audioPlay.destroy();
        audioRecord.destroy();
    }

    private void enableMicrophone(boolean enable) {
        if (enable) {
            // The voip token is synced each time, before capture resumes.
            voip.syncVoipTokenid();
            audioRecord.pause(false);
        } else {
            audioRecord.pause(true);
        }
    }

    private void enableVoice(boolean enable) {
        voip.setRemoteAudioEnable(enable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.image_mic:
                // Selected means on. Tapping a selected button turns its feature off and shows the
                // normal image; tapping an unselected one turns it on and shows the pressed image.
                // The flag is then flipped.
                if (v.isSelected()) {
                    v.setBackgroundResource(R.drawable.mic_normal);
                    enableMicrophone(false);
                } else {
                    v.setBackgroundResource(R.drawable.mic_pressed);
                    enableMicrophone(true);
                }
                v.setSelected(v.isSelected() ? false : true);

                break;
            case R.id.image_mute:
                if (v.isSelected()) {
                    v.setBackgroundResource(R.drawable.mute_normal);
                    enableVoice(false);
                } else {
                    v.setBackgroundResource(R.drawable.mute_pressed);
                    enableVoice(true);
                }
                v.setSelected(v.isSelected() ? false : true);
                break;
            case R.id.image_ring:
                // Hang-up: the image change is brief because finish follows, and onPause then
                // releases all audio.
                if (v.isSelected()) {
                    v.setBackgroundResource(R.drawable.ring_off_normal);
                } else {
                    v.setBackgroundResource(R.drawable.ring_off_pressed);
                }
                v.setSelected(v.isSelected() ? false : true);
                finish();
                break;
            default:
                break;
        }
    }

    private void initView() {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor("#399DFA"));
        tv_back = (TextView) findViewById(R.id.back);
        image_mic = (ImageView) findViewById(R.id.image_mic);
        image_mute = (ImageView) findViewById(R.id.image_mute);
        image_ring = (ImageView) findViewById(R.id.image_ring);
        image_mic.setOnClickListener(this);
        image_mute.setOnClickListener(this);
        image_ring.setOnClickListener(this);
        tv_back.setOnClickListener(this);
    }

    /**
     * Decode output reused for every packet; only the first lens bytes Decoder reports are passed
     * on to the player.
     */
    private byte[] pcmbuf = new byte[1024];

    private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClientGroup.OnChannelRecvedListener() {
        @Override
        public void OnChannelRecved(SSUDPClient client) {
            // Packets from other devices are ignored, and only channel 0 is treated as call audio.
            // A decode length of zero or less plays nothing.
            if (client == mClient) {
                switch (client.packet.channel) {
                    case 0:
                        if (voip != null) {
                            int lens = voip.Decoder(client.packet.buffer,
                                    client.packet.length, pcmbuf);
                            if (lens > 0) {
                                audioPlay.sendAudio(pcmbuf, lens);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
