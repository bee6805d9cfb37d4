package www.glinkwin.com.glink.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import www.doorway.com.imass.R;

/**
 * Pictures for device covers and message snapshots, read at a size fit for a list row.
 */
public class BitmapUtils {
    private static final int MAX_SIDE = 640;

    private static int sampleSize(BitmapFactory.Options bounds) {
        // The sample is a power of two, found by halving until both sides fit. A 3000x2000 picture
        // gives 8, which reads as 375x250.
        int sample = 1;
        while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE)
            sample *= 2;
        return sample;
    }

    /** The picture at path, or null when it is missing or not a picture. */
    public static Bitmap getDeviceCover(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass reads only the size, with no pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        // The sizes stay non-positive when the file is missing or is not a picture.
        if (o.outWidth <= 0 || o.outHeight <= 0)
            return null;
        o.inJustDecodeBounds = false;
        o.inSampleSize = sampleSize(o);
        return BitmapFactory.decodeFile(path, o);
    }

    /** A picture that the user picked, or null when it cannot be read. */
    public static Bitmap getBitmap(Context ctx, Uri uri) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            o.inJustDecodeBounds = false;
            o.inSampleSize = sampleSize(o);
            in = ctx.getContentResolver().openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(in, null, o);
            in.close();
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Called after a new picture became the view's background: frees the picture that it
     * replaced, never the one now in use.
     */
    public static void ReleaseImgResource(View v) {
        Drawable d = v.getBackground();
        Bitmap now = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        Object before = v.getTag(R.id.bitmap_in_use);
        // Only the replaced picture is freed. The isRecycled check makes a second call for the
        // same picture harmless.
        if (before instanceof Bitmap && before != now && !((Bitmap) before).isRecycled())
            ((Bitmap) before).recycle();
        // The tag remembers the current picture for the next call. It is null when the background
        // is not a bitmap.
        v.setTag(R.id.bitmap_in_use, now);
    }
}
