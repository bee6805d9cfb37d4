/*
 * Opens the camera while the activity is in front, shows its preview on a SurfaceView, and tries
 * to decode every preview frame with ZXing's QR reader. The camera (opened in onResume) and the
 * surface holder (from surfaceCreated) can arrive in either order. So startPreview is called from
 * both places and starts only once both are present. The first decoded text goes back to the
 * caller and the activity finishes; onPause stops and releases the camera.
 */
package www.glinkwin.com.glink.QRCodeScan;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;

/**
 * Reads a QR code from the camera preview; the text goes back with result code 0xAA in the extra
 * "QRCODE".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The caller receives this result code instead of RESULT_OK, so the caller has to compare
     * against this value.
     */
    public static final int RESULT_QRCODE = 0xAA;
    private Camera camera;
    private SurfaceHolder holder;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        WindowStyleUtils.setWindowStyle(this, false, ObveRa_2.titleColor);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(ObveRa_2.titleColor));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws when the camera is busy or not permitted. camera then stays null
            // and no preview starts.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
            return;
        }
        camera.setPreviewCallback(this);
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared first, so no frame reaches onPreviewFrame for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Setting camera to null makes a later surfaceCreated do nothing until onResume opens
            // the camera again.
            camera = null;
        }
    }

    private void startPreview() {
        if (camera == null || holder == null)
            return;
        try {
            // If this throws, the preview stays unstarted and no retry follows.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            return;
        }
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        holder = h;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // Dropping the holder makes a later onResume wait for a new surface before previewing.
        holder = null;
    }

    /** Looks for a QR code in each preview frame (NV21, whose first plane is the luminance). */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The whole frame is used as the crop area, unmirrored, at the preview size read from the
        // camera's current parameters.
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_QRCODE, new Intent().putExtra("QRCODE", text));
            finish();
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // reset runs whether or not decoding succeeded, so each frame is decoded with fresh
            // reader state.
            reader.reset();
        }
    }
}
