/*
 * Bridges a GLSurfaceView to the static SSUDP2DGLES native drawing calls. The GL thread's create
 * and resize callbacks are forwarded, and each frame draws the decoder handle given at
 * construction only while showEnable is true. The draw mode, touch, rotation and size hooks are
 * empty here.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import www.glinkwin.com.glink.ssudp.SSUDP2DGLES;

public class SYWSSUDP2DGLFrameRenderer implements GLSurfaceView.Renderer {
	private GLSurfaceView mTargetSurface;
	private int mScreenHeight;
	private int mScreenWidth;
	private ByteBuffer y;
	private ByteBuffer u;
	private ByteBuffer v;
	private int mVideoWidth, mVideoHeight;
	private int mDecoder;

	public boolean showEnable;
	public SYWSSUDP2DGLFrameRenderer(GLSurfaceView GLSurface, int decoder,
									 int Screenw, int Screenh) {
		mTargetSurface = GLSurface;
		mScreenWidth = Screenw;
		mScreenHeight = Screenh;
		mDecoder = decoder;
	}


	public void setDrawMode(int drawmode)
	{

	}
	public void touchMoved(float dtx,float dty)
	{

	}
	public void setRotate(float degree)
	{

	}
	/**
	 * Clearing showEnable first stops onDrawFrame from drawing while the native surface state is
	 * torn down.
	 */
	public void SurfaceDestroy()
	{
		showEnable = false;;
		SSUDP2DGLES.SurfaceDestroy();
	}


	@Override
	public void onDrawFrame(GL10 gl) {
		// showEnable starts false, so nothing draws until a caller sets it.
		if(showEnable) {
			SSUDP2DGLES.DrawFrame(mDecoder);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		SSUDP2DGLES.SurfaceChanged(width, height);
		Log.e("2DGLRenderer", "onSurfaceChanged w:"+width+" h:"+height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		SSUDP2DGLES.SurfaceCreated(0);
	}

	public  void updateState(int mate)
	{

	}
	public  void update(int w,int h)
	{

	}
	/**
	 * The plane arrays are ignored; this only asks the surface to render, and the frame data comes
	 * from native code through mDecoder.
	 */
	public void update(byte[] bytes1, byte[] bytes2, byte[] bytes3) {
		mTargetSurface.requestRender();
	}
}
