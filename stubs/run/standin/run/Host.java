package standin.run;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Collections;

/**
 * What the Android host (Robolectric) gives the app that a phone would have: a Wi-Fi address, the
 * networks around it and a camera. This machine's loopback network stands in for the phone's
 * Wi-Fi, and the system property deviceconfig.host puts a robot's hotspot on this machine.
 */
public final class Host {
    private Host() {
    }

    public static final String HOME_SSID = "Home-WiFi";

    /** Prepares the phone: Wi-Fi on loopback, a back camera, the robot's hotspot on this machine. */
    public static void phone(Context ctx) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        if (System.getProperty("deviceconfig.host") == null)
            System.setProperty("deviceconfig.host", "127.0.0.1");
        wifiOnLoopback(ctx);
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
