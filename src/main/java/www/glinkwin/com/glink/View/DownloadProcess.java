/*
 * A bar that fills its whole area light grey and covers the left part green, in proportion to the
 * last percentage given to setProcess.
 */
package www.glinkwin.com.glink.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar that shows a transfer's progress in percent.
 */
public class DownloadProcess extends View {
    private int process;
    private final Paint paint = new Paint();

    public DownloadProcess(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProcess(int percent) {
        // Clamping makes out-of-range values draw an empty or a full bar; invalidate triggers the
        // redraw.
        process = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.parseColor("#27a661"));
        // Float division: 45 percent of a 300 px bar draws up to 135 px.
        canvas.drawRect(0, 0, getWidth() * process / 100f, getHeight(), paint);
    }
}
