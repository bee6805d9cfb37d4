/*
 * Drives a GLSurfaceView through the static SSUDP3DGLES native renderer, forwarding surface
 * creation, resize and per-frame drawing of the decoder handle supplied at construction. Unlike
 * the 2D variant, draw mode, touch drag deltas and rotation are passed through to native code, so
 * the view can change between frames. Drawing happens only while showEnable is true.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import www.glinkwin.com.glink.ssudp.SSUDP3DGLES;

public class SYWSSUDP3DGLFrameRenderer implements GLSurfaceView.Renderer {
    private GLSurfaceView mTargetSurface;
    private int mScreenHeight;
    private int mScreenWidth;
    private ByteBuffer y;
    private ByteBuffer u;
    private ByteBuffer v;
    private int mVideoWidth, mVideoHeight;
    private int mDecoder;

    public boolean showEnable;
    public SYWSSUDP3DGLFrameRenderer(GLSurfaceView GLSurface, int decoder,
                                     int Screenw, int Screenh) {
        mTargetSurface = GLSurface;
        mScreenWidth = Screenw;
        mScreenHeight = Screenh;
        mDecoder = decoder;
    }


    public void setDrawMode(int drawmode)
    {
        SSUDP3DGLES.SetDrawMode(drawmode);
    }
    public void touchMoved(float dtx,float dty)
    {
        // The drag deltas are passed to native code exactly as received, with no scaling here.
        SSUDP3DGLES.touchMoved(dtx,dty);;
    }
    public void setRotate(float degree)
    {
        SSUDP3DGLES.SetRotate(degree);
    }
    public void SurfaceDestroy()
    {
        // showEnable is cleared before native teardown, so onDrawFrame skips drawing afterwards.
        showEnable = false;;
        SSUDP3DGLES.SurfaceDestroy();
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        if(showEnable) {
            SSUDP3DGLES.DrawFrame(mDecoder);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        SSUDP3DGLES.SurfaceChanged(width, height);
        Log.e("onSurfaceChanged", "w:"+width+" h:"+height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Native setup gets a fixed 0 argument, not anything taken from config.
        SSUDP3DGLES.SurfaceCreated(0);
    }

    public  void updateState(int mate)
    {

    }
    public  void update(int w,int h)
    {

    }
    /**
     * Only requests a render; the arrays are not used, because DrawFrame pulls frames by mDecoder.
     */
    public void update(byte[] bytes1, byte[] bytes2, byte[] bytes3) {
        mTargetSurface.requestRender();
    }
}
