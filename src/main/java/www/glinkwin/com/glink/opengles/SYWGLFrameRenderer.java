/*
 * Sends decoded video from a producer thread to the GLSurfaceView render thread. update(w, h) has
 * to come first, because it sizes the plane arrays. update(y, u, v) then copies a picture in under
 * the object lock, marks it fresh and asks for a redraw. onDrawFrame takes the same lock, uploads
 * any fresh planes into textures 0 to 2, and draws one quad scaled so the picture keeps its shape.
 * onSurfaceCreated builds the program and textures for each new GL context and marks the held
 * picture fresh so it is uploaded again.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws decoded I420 pictures with OpenGL ES 2.0: the Y, U and V planes go into three luminance
 * textures and a fragment shader turns them into colours, fitted to the view with the video's
 * aspect ratio. It keeps the last picture it was given and draws only while showEnable is set.
 */
public class SYWGLFrameRenderer implements GLSurfaceView.Renderer {
    /**
     * Read on the GL thread at every frame without the lock; while false, each frame is only
     * cleared to black.
     */
    public boolean showEnable;
    private final GLSurfaceView view;
    /**
     * videoW stays 0 until a size arrives, and onDrawFrame draws nothing then; surfaceW and
     * surfaceH hold the constructor's screen size until onSurfaceChanged reports the real one.
     */
    private int videoW, videoH, surfaceW, surfaceH;
    /**
     * I420 sizes: U and V are each a quarter of Y, so 640x480 gives 307200 bytes of Y and 76800
     * each of U and V.
     */
    private byte[] y, u, v;
    /**
     * Set when the planes change or the textures are recreated, and cleared after upload, so
     * redrawing an unchanged picture reuses the textures.
     */
    private boolean fresh;
    private int program;
    private final int[] textures = new int[3];

    private static final String VERTEX = "attribute vec4 pos; attribute vec2 tex; varying vec2 t;"
            + "void main() { gl_Position = pos; t = tex; }";
    /**
     * BT.601 limited-range conversion: Y is shifted down by 0.0625 and scaled by 1.164, while U
     * and V are centred on 0.5 before mixing.
     */
    private static final String FRAGMENT = "precision mediump float; varying vec2 t;"
            + "uniform sampler2D ty; uniform sampler2D tu; uniform sampler2D tv;"
            + "void main() { float Y = 1.164 * (texture2D(ty, t).r - 0.0625);"
            + " float U = texture2D(tu, t).r - 0.5; float V = texture2D(tv, t).r - 0.5;"
            + " gl_FragColor = vec4(Y + 1.596 * V, Y - 0.391 * U - 0.813 * V, Y + 2.018 * U, 1.0); }";
    /**
     * Paired vertex by vertex with pos, in the order bottom-left, bottom-right, top-left,
     * top-right; t = 0 (the first uploaded row) sits at the top, so the picture is not upside
     * down.
     */
    private static final float[] TEX = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    public SYWGLFrameRenderer(GLSurfaceView view, int screenW, int screenH) {
        this.view = view;
        surfaceW = screenW;
        surfaceH = screenH;
    }

    /** The size of the pictures to come. */
    public synchronized void update(int w, int h) {
        // Reallocates only when the size changes, so repeated calls with the same size keep the
        // held picture; new arrays hold zeros until the next picture.
        if (w != videoW || h != videoH) {
            videoW = w;
            videoH = h;
            y = new byte[w * h];
            u = new byte[w * h / 4];
            v = new byte[w * h / 4];
        }
    }

    /** Keeps a copy of a picture's planes and asks for a redraw. */
    public void update(byte[] ydata, byte[] udata, byte[] vdata) {
        synchronized (this) {
            // Copies exactly the lengths sized by update(w, h), so each source must be at least
            // that long; the lock stops onDrawFrame from uploading a half-copied picture.
            System.arraycopy(ydata, 0, y, 0, y.length);
            System.arraycopy(udata, 0, u, 0, u.length);
            System.arraycopy(vdata, 0, v, 0, v.length);
            fresh = true;
        }
        // Called after the lock is released so the render thread can take it at once.
        view.requestRender();
    }

    private static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread for each new EGL context; objects from a lost context are gone, so
        // the program and textures are built again.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        // Texture index, texture unit and sampler order (ty, tu, tv) are the same number in upload
        // and onDrawFrame.
        GLES20.glGenTextures(3, textures, 0);
        for (int t : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
            // Linear filtering with no mipmaps and clamp-to-edge let ES 2.0 sample textures whose
            // sizes are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Makes the next frame upload the kept planes into the new textures.
        fresh = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceW = width;
        surfaceH = height;
    }

    /**
     * Direct buffer in native byte order, as client-side vertex arrays need; the position goes
     * back to 0 so GL reads from the first float.
     */
    private static FloatBuffer floats(float[] a) {
        FloatBuffer b = ByteBuffer.allocateDirect(a.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(a).position(0);
        return b;
    }

    /**
     * Y is uploaded at full size and U and V at half width and height; GL_LUMINANCE puts each byte
     * into the .r channel the shader reads.
     */
    private void upload(int unit, int w, int h, byte[] plane) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Clearing before this check shows black, not stale content, while drawing is off or sizes
        // are unknown.
        if (!showEnable || videoW == 0 || surfaceW == 0 || surfaceH == 0)
            return;
        GLES20.glUseProgram(program);
        synchronized (this) {
            if (fresh) {
                upload(0, videoW, videoH, y);
                upload(1, videoW / 2, videoH / 2, u);
                upload(2, videoW / 2, videoH / 2, v);
                fresh = false;
            }
        }
        // the picture keeps its aspect ratio inside the view
        float sx = 1f, sy = 1f;
        // 1280x720 video (1.78) on a 1080x1920 view (0.5625) is wider, so sy = 1080*720/1280/1920
        // ≈ 0.316: full width, about a third of the height, with bars above and below.
        if ((float) videoW / videoH > (float) surfaceW / surfaceH)
            sy = (float) surfaceW * videoH / videoW / surfaceH;
        else
            sx = (float) surfaceH * videoW / videoH / surfaceW;
        float[] pos = {-sx, -sy, sx, -sy, -sx, sy, sx, sy};
        int p = GLES20.glGetAttribLocation(program, "pos");
        int t = GLES20.glGetAttribLocation(program, "tex");
        GLES20.glVertexAttribPointer(p, 2, GLES20.GL_FLOAT, false, 0, floats(pos));
        GLES20.glEnableVertexAttribArray(p);
        GLES20.glVertexAttribPointer(t, 2, GLES20.GL_FLOAT, false, 0, floats(TEX));
        GLES20.glEnableVertexAttribArray(t);
        // Binds each sampler to the unit its plane was uploaded to.
        String[] names = {"ty", "tu", "tv"};
        for (int i = 0; i < 3; i++)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, names[i]), i);
        // Four strip vertices make two triangles covering the scaled quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
