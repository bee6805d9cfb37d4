/*
 * Draws nine dots in a square centred in the view and records the dots that one touch stroke
 * passes through, each once, in the order they are reached. A touch down clears the list and tests
 * its own point, and moves add newly hit dots. Lifting the finger turns the list into a digit
 * string, clears the list and hands the string to the listener unless it is empty. onDraw reads
 * the same list and the last finger position, so the stroke's segments and the line trailing to
 * the finger are redrawn after every event.
 */
package www.glinkwin.com.glink.Login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A 3x3 grid of dots that the user joins with one stroke. The pattern is the joined dots' numbers
 * (0-8, row by row) in the order they were reached, as a string such as "0124678".
 */
public class LockPatternView extends View {
    public interface OnPatternListener {
        void onPattern(String pattern);
    }

    private final ArrayList<Integer> dots = new ArrayList<Integer>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private float fingerX, fingerY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener l) {
        listener = l;
    }

    private float cell() {
        // The cell side comes from the shorter view side; for example, 300x450 gives 100. centerX
        // and centerY add half the leftover space so the grid is centred. With 300x450 the top
        // margin is 75, so dot 4 (row 1, column 1) sits at (150, 225).
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int dot) {
        return (getWidth() - 3 * cell()) / 2 + (dot % 3 + 0.5f) * cell();
    }

    private float centerY(int dot) {
        return (getHeight() - 3 * cell()) / 2 + (dot / 3 + 0.5f) * cell();
    }

    /** The dot whose circle holds the point, or -1. */
    private int dotAt(float x, float y) {
        for (int d = 0; d < 9; d++) {
            // The hit radius is a third of the cell (about 33 for a cell of 100), larger than the
            // drawn radius of an eighth. Because centres are a full cell apart, no two hit circles
            // overlap.
            if (Math.hypot(x - centerX(d), y - centerY(d)) < cell() / 3)
                return d;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // There is no break here, so a down falls through to the move case and a stroke
                // can start on a dot.
                dots.clear();
            case MotionEvent.ACTION_MOVE:
                int d = dotAt(fingerX, fingerY);
                // contains keeps each dot once, so a pattern has at most nine distinct digits.
                // Dots passed over between two hits are not added.
                if (d >= 0 && !dots.contains(d))
                    dots.add(d);
                break;
            case MotionEvent.ACTION_UP:
                StringBuilder pattern = new StringBuilder();
                for (int dot : dots)
                    pattern.append(dot);
                // The list is cleared before the listener runs, so the stroke disappears after the
                // lift whatever the listener does.
                dots.clear();
                // A lift that reached no dot calls nothing.
                if (pattern.length() > 0 && listener != null)
                    listener.onPattern(pattern.toString());
                break;
            default:
                break;
        }
        invalidate();
        // Returning true makes this view the target of the move and up events that follow a down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(cell() / 12);
        paint.setColor(Color.parseColor("#27a661"));
        // Each segment joins two dots reached one after the other.
        for (int i = 1; i < dots.size(); i++)
            canvas.drawLine(centerX(dots.get(i - 1)), centerY(dots.get(i - 1)), centerX(dots.get(i)), centerY(dots.get(i)), paint);
        if (!dots.isEmpty())
            canvas.drawLine(centerX(dots.get(dots.size() - 1)), centerY(dots.get(dots.size() - 1)), fingerX, fingerY, paint);
        for (int d = 0; d < 9; d++) {
            paint.setColor(dots.contains(d) ? Color.parseColor("#27a661") : Color.GRAY);
            canvas.drawCircle(centerX(d), centerY(d), cell() / 8, paint);
        }
    }
}
