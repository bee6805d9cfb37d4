package standin.run;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Collections;

/**
 * What the Android host (Robolectric) gives the app that a phone would have: a Wi-Fi address and
 * the networks around it. This machine's loopback network stands in for the phone's Wi-Fi.
 */
public final class Host {
    private Host() {
    }

    public static final String HOME_SSID = "Home-WiFi";

    public static void wifiOnLoopback(Context ctx) {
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
