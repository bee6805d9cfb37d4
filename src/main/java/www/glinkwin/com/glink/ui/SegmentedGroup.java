/*
 * Styles each RadioButton child as one segment of a bar, but only when updateBackground is called;
 * nothing restyles on its own. Colours come from ObveRa_2.titleColor. The checked segment is
 * filled with it and has white text; the others are white with tinted text, and all have a tinted
 * border.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A row of radio buttons drawn as one segmented control: the checked segment is filled, the first
 * and last segments round their outer corners and a lone segment rounds all four.
 */
public class SegmentedGroup extends RadioGroup {
    /**
     * 5 dp in pixels; density 2.75 gives 13.75 px.
     */
    private final float radius;
    /**
     * Density rounded, never below 1 px: 2.75 gives 3 px.
     */
    private final int border;
    private final int tint = Color.parseColor(ObveRa_2.titleColor);

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 5 * getResources().getDisplayMetrics().density;
        border = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
    }

    private GradientDrawable segment(float[] corners, boolean checked) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadii(corners);
        d.setColor(checked ? tint : Color.WHITE);
        d.setStroke(border, tint);
        return d;
    }

    /** Restyles every segment after buttons were added or removed. */
    public void updateBackground() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Corner radii come in pairs: top-left, top-right, bottom-right, bottom-left. The left
            // radius fills the first and last pairs; with one child both sides get it, so all four
            // corners round.
            float left = i == 0 ? radius : 0, right = i == count - 1 ? radius : 0;
            float[] corners = {left, left, right, right, right, right, left, left};
            StateListDrawable bg = new StateListDrawable();
            // The checked state is added before the empty set, because the first matching state
            // wins and the empty set matches every state.
            bg.addState(new int[] {android.R.attr.state_checked}, segment(corners, true));
            bg.addState(new int[0], segment(corners, false));
            // Every child must be a RadioButton or the cast fails.
            RadioButton b = (RadioButton) getChildAt(i);
            b.setBackgroundDrawable(bg);
            b.setTextColor(new ColorStateList(new int[][] {{android.R.attr.state_checked}, {}}, new int[] {Color.WHITE, tint}));
            if (i < count - 1) {
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // A negative right margin overlaps each segment's right border with the next one's
                // left, so shared edges are one border wide. This replaces the button's earlier
                // layout params with wrap-content ones; the last button keeps its own.
                lp.setMargins(0, 0, -border, 0);
                b.setLayoutParams(lp);
            }
        }
    }
}
