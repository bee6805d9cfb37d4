package www.glinkwin.com.glink.wifiapcamera;

/**
 * Time sync for Wi-Fi AP cameras. Only the file manager declares one, and never uses it; the
 * robot's clock is set through SDJCtrl.SDJSyncDate.
 */
public class TimeSyn {
}
