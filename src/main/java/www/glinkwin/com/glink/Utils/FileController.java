package www.glinkwin.com.glink.Utils;

import android.content.Context;

/**
 * The screen size in pixels, which the list adapters size their rows by.
 */
public class FileController {
    private static FileController singleton = null;

    public static FileController getInstance() {
        if (singleton == null) {
            singleton = new FileController();
        }
        return singleton;
    }

    public int ScreenWidth(Context ctx) {
        // The sizes are those of the current configuration, so width and height swap when the
        // screen rotates.
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public int ScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }
}
