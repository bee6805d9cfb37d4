package standin.run;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.RingtoneManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Collections;

/**
 * What the Android host (Robolectric) gives the app that a phone would have: a Wi-Fi address, the
 * networks around it, a camera, a microphone, a notification sound and a mounted SD card. This machine's loopback network stands in for the phone's
 * Wi-Fi, and the system property deviceconfig.host puts a robot's hotspot on this machine.
 */
public final class Host {
    private Host() {
    }

    public static final String HOME_SSID = "Home-WiFi";

    /** Prepares the phone: Wi-Fi on loopback, a back camera, a microphone, the robot's hotspot here. */
    public static void phone(Context ctx) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        if (System.getProperty("deviceconfig.host") == null)
            System.setProperty("deviceconfig.host", "127.0.0.1");
        wifiOnLoopback(ctx);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new Microphone());
        // the phone's notification sound, half a second long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The phone's microphone: a 1 kHz tone, delivered as fast as it is spoken. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long sample;

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            try {
                Thread.sleep(sizeInShorts * 1000L / 8000);
            } catch (InterruptedException e) {
                return 0;
            }
            for (int i = 0; i < sizeInShorts; i++, sample++)
                audioData[offsetInShorts + i] = (short) (6000 * Math.sin(2 * Math.PI * 1000 * sample / 8000.0));
            return sizeInShorts;
        }
    }

    private static void wifiOnLoopback(Context ctx) {
        DhcpInfo di = new DhcpInfo();
        di.ipAddress = 0x0100007f; // 127.0.0.1, first octet in the low byte as DhcpInfo packs it
        di.netmask = 0x000000ff;
        di.gateway = 0x0100007f;
        ShadowWifiManager wifi = shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE));
        wifi.setDhcpInfo(di);
        // the home network that a robot is put on
        wifi.setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(HOME_SSID, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
    }
}
