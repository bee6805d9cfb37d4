/*
 * Draws a horizontal time scale twice the screen width that the user scrolls by dragging, with a
 * fixed cursor at the view's centre. One tick is 6 minutes and is a twenty-fifth of the view width
 * wide; every fifth tick is labelled. x_l is the board's left edge and drives all drawing. timeAdd
 * shifts which time the first tick shows, and recorded stretches are shaded in the lower half.
 */
package www.glinkwin.com.glink.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import www.doorway.com.imass.R;
import www.glinkwin.com.glink.Utils.FileController;

public class Slideboard extends View {

    private float temp_x;
    private float x_l,x_r,y_l,y_r;
    private Paint mPaint,curPaint,uPaint,textPaint,shadowPaint;
    private FileController fileC = FileController.getInstance();
    /**
     * boardWidth is twice the screen width; width is only read in onDraw and stays 0 before the
     * first draw.
     */
    private float boardWidth,screenWidth,width;
    // The board's first tick in 6-minute steps after midnight: 45 is 4:30.
    private float timeAdd = 45f;
    private List<int[]> records = new ArrayList<int[]>();
    private Paint recordPaint;

    /** Puts the board's first tick at this many minutes after midnight. */
    public void setTimeStart(int minutes){
        timeAdd = minutes / 6f;
        invalidate();
    }

    /** Marks recorded stretches, each from and to a number of minutes after midnight. */
    public void setRecords(List<int[]> spans){
        records = spans;
        invalidate();
    }

    /** The time under the centre cursor, in minutes after midnight. */
    public int getCursorMinutes(){
        // Example: a width of 1000 gives unit 40. With x_l=0 and timeAdd=45, the result is (500/40
        // + 45) * 6 = 345 minutes, which is 5:45, wrapped past midnight by the modulo.
        float unit = getWidth()/5/5f;
        return Math.round(((getWidth()/2f - x_l) / unit + timeAdd) * 6) % (24 * 60);
    }

    public Slideboard(Context context){
        this(context, null);
    }
    public Slideboard(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
        screenWidth = fileC.ScreenWidth(context.getApplicationContext());
        boardWidth = 2*screenWidth;
        Log.i("screenWidth ","" + screenWidth);
        x_l = 0f;
        Log.i(" x_ l",""+x_l);
        y_l = 0f;
        x_r = x_l + boardWidth;
        Log.i(" x_r",""+x_r);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.slide_board));

        curPaint = new Paint();
        curPaint.setColor(getResources().getColor(R.color.color_cursor));

        uPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uPaint.setColor(getResources().getColor(R.color.unit_line));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(50);
        textPaint.setColor(getResources().getColor(R.color.textColor));

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(getResources().getColor(R.color.shadow_board));

        recordPaint = new Paint();
        recordPaint.setColor(getResources().getColor(R.color.colordraw));
    }
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        y_r = getHeight();
        width = getWidth();
        canvas.drawRect(x_l, y_l, x_r, y_r, mPaint);
        // Shaded strips half a view wide sit beyond both ends of the board.
        canvas.drawRect(x_l-width/2, 0, x_l, y_r,shadowPaint);
        canvas.drawRect(x_r, 0, x_r+width/2, y_r,shadowPaint);
        // The cursor is a 20 px bar centred on the view.
        canvas.drawRect(width/2-10,0,width/2 + 10,y_r,curPaint);

        float unit = getWidth()/5/5f;
        // Example: with a 1080-px screen and view, unit is 43.2 and the board holds 2160 / 43.2 =
        // 50 ticks, which is 300 minutes.
        float num = boardWidth/unit;
        // Recorded stretches are marked on the board under the ticks.
        for (int[] span : records)
            canvas.drawRect(x_l + (span[0] / 6f - timeAdd) * unit, y_r / 2, x_l + (span[1] / 6f - timeAdd) * unit, y_r, recordPaint);
        for(int i = 0; i < num; i++) {
            float marginTop = y_r/3 * 2;
            // Every fifth tick, one each half hour, gets a taller line and a label.
            if(i % 5==0) {
                marginTop = y_r/3;
                float time = ((i + timeAdd) * 6 / 60) % 24;
                float min = ((i + timeAdd) * 6) % 60;
                // A whole hour gets an extra "0": 300 minutes shows as "5:00", while 270 shows as
                // "4:30".
                String end = "0";
                if (((int) min) != 0)
                    end = "";
                canvas.drawText(((int) time) + ":" + ((int) min) + end, x_l + i * unit, 50, textPaint);
            }
            canvas.drawRect(x_l + i * unit, marginTop, x_l + i * unit + 5, y_r, uPaint);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        float event_x = event.getX();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                temp_x = event_x;
                break;
            case MotionEvent.ACTION_MOVE:
                boardMove(temp_x,event_x);
                temp_x = event_x;
                break;
        }
        return true;
    }
    /**
     * Clamps x_l to the range from -(boardWidth - width/2) to width/2, so either end of the board
     * can reach the cursor but not pass it. With width=1080 and boardWidth=2160 that range is
     * -1620 to 540.
     */
    private void boardMove(float temp_x, float event_x){
        x_l += event_x - temp_x;
        if(x_l < -(boardWidth - width/2))
            x_l = -(boardWidth - width/2);
        if(x_l > width/2)
            x_l = width/2;
        x_r = x_l + boardWidth;
        invalidate();
    }
}
