/*
 * Declares static native hooks in the ssudp library for GL surface lifecycle and frame drawing,
 * and loads that library when the class initializes.
 */
package www.glinkwin.com.glink.ssudp;

public class SSUDP2DGLES {
    public static native void SetYuvFrame(int rotate_angle);
    public static native void DrawFrame(int ison);
    public static native void SurfaceChanged(int width, int height);
    public static native void SurfaceCreated(int mode);
    public static native void SurfaceDestroy();

    static {
        System.loadLibrary("ssudp");
    }

}
