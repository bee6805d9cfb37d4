package standin.run;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * What the Android host (Robolectric) gives the app that a phone would have: a Wi-Fi address.
 * This machine's loopback network stands in for the phone's Wi-Fi.
 */
public final class Host {
    private Host() {
    }

    public static void wifiOnLoopback(Context ctx) {
        DhcpInfo di = new DhcpInfo();
        di.ipAddress = 0x0100007f; // 127.0.0.1, first octet in the low byte as DhcpInfo packs it
        di.netmask = 0x000000ff;
        di.gateway = 0x0100007f;
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(di);
    }
}
