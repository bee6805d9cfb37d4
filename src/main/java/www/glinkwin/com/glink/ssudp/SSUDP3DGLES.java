/*
 * Declares static native hooks in the ssudp library for GL surface lifecycle, frame drawing, draw
 * mode, rotation and touch movement, and loads that library when the class first initializes, so
 * callers need no separate load step.
 */
package www.glinkwin.com.glink.ssudp;

public class SSUDP3DGLES {

    public static native void SetDrawMode(int mode);

    public static native void SetRotate(float angle);

    public static native void SetYuvFrame(int rotate_angle);
    public static native void DrawFrame(int ison);
    public static native void SurfaceChanged(int width, int height);
    public static native void SurfaceCreated(int mode);
    public static native void SurfaceDestroy();

    public static native void touchMovedEnd(float x, float y);
	public static native void touchMoved(float x, float y);

    static {
        System.loadLibrary("ssudp");
    }

}
