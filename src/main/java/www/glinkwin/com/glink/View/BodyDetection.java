/*
 * Shows a draggable four-corner area as a semi-transparent filled shape over the view. The first
 * onDraw after construction or setPoints builds the corners, either at one-eighth insets or scaled
 * from corners given in a source frame. Touch events then move whichever corner is nearest the
 * finger. Each move keeps the corners in their relative order and inside the view. getPoints
 * scales the current corners back to a source frame.
 */
package www.glinkwin.com.glink.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import www.doorway.com.imass.R;

public class BodyDetection extends View {

    /**
     * Index order is top-left, top-right, bottom-right, bottom-left; the drag limits in drawPoint
     * rely on it.
     */
    private MyPoint [] points = new MyPoint[4];
    private Paint paint;
    /**
     * Index of the corner being dragged, chosen on ACTION_DOWN.
     */
    int n = -1;
    /**
     * Last touch position; each move applies only the delta since this point.
     */
    private float x,y;
    /**
     * True while the corners still need to be built by onDraw.
     */
    private boolean T = true;
    /**
     * True between ACTION_DOWN and ACTION_UP, while a drag is in progress.
     */
    private boolean t = false;
    private List<Point> startPoints;
    private int srcWidth, srcHeight;

    /** The four corners to start from, in a srcW x srcH frame. */
    public void setPoints(List<Point> corners, int srcW, int srcH){
        startPoints = corners;
        srcWidth = srcW;
        srcHeight = srcH;
        T = true;
        invalidate();
    }

    /** The four corners as they stand, in a srcW x srcH frame; null before the first draw. */
    public List<Point> getPoints(int srcW, int srcH){
        if (T)
            return null;
        List<Point> corners = new ArrayList<Point>();
        for (MyPoint p : points)
            corners.add(new Point(Math.round(p.x * srcW / getWidth()), Math.round(p.y * srcH / getHeight())));
        return corners;
    }
    public BodyDetection(Context context){
        super(context);
    }
    public BodyDetection(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
    }
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        Log.i("ondraw  ...","on Draw.........");
        // Runs at most once, since it clears T at the end.
        while(T) {
            // For an 800x600 view the defaults are (100,75), (700,75), (700,525) and (100,525).
            points[0] = new MyPoint(getWidth() / 8, getHeight() / 8);
            points[1] = new MyPoint(getWidth() * 7 / 8, getHeight() / 8);
            points[2] = new MyPoint(getWidth() * 7 / 8, getHeight() * 7 / 8);
            points[3] = new MyPoint(getWidth() / 8, getHeight() * 7 / 8);
            // Corners given through setPoints take the place of the defaults.
            for (int i = 0; startPoints != null && i < 4; i++)
                points[i] = new MyPoint(startPoints.get(i).x * getWidth() / (float) srcWidth,
                        startPoints.get(i).y * getHeight() / (float) srcHeight);
            paint = new Paint();
            paint.setColor(getResources().getColor(R.color.colordraw));
            // 155 of 255 leaves the video underneath visible.
            paint.setAlpha(155);
            T = false;
        }
            // The path is left open; the paint's default FILL style still fills it as a closed
            // shape.
            Path path = new Path();
            path.moveTo(points[0].x,points[0].y);
            path.lineTo(points[1].x, points[1].y);
            path.lineTo(points[2].x,points[2].y);
            path.lineTo(points[3].x,points[3].y);
            canvas.drawPath(path,paint);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        float m_x = event.getX();
        float m_y = event.getY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                n = getNearestPoint(m_x,m_y);
                t = true;
                x = m_x;
                y = m_y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (t) {
                    drawPoint(n, m_x, m_y, x, y);
                    x = m_x;
                    y = m_y;
                }
                break;
            case MotionEvent.ACTION_UP:
                t = false;
                break;
        }
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }
    /**
     * Moves corner n by the finger's delta, then pushes it back to 10 px short of any neighbour it
     * crossed, then clamps it to the view. Example: top-left at x=100 with top-right at x=700,
     * dragged +650 to 750, is set back to 690.
     */
    private void drawPoint(int n,float x,float y,float x_l,float y_l){
        switch (n) {
            case 0:
                points[0].x += x - x_l;
                points[0].y += y - y_l;
                if(points[0].x>=points[1].x)   points[0].x = points[1].x - 10;
                if(points[0].x>=points[2].x)   points[0].x = points[2].x - 10;
                if(points[0].y>=points[2].y)    points[0].y = points[2].y - 10;
                if(points[0].y>=points[3].y)   points[0].y = points[3].y - 10;
                boundaryHd(points[0]);
                invalidate();
                break;
            case 1:
                points[1].x +=x - x_l;
                points[1].y += y - y_l;
                if(points[1].x<=points[0].x)   points[1].x = points[0].x + 10;
                if(points[1].x<=points[3].x)   points[1].x = points[3].x + 10;
                if(points[1].y>=points[2].y)    points[1].y = points[2].y - 10;
                if(points[1].y>=points[3].y)   points[1].y = points[3].y - 10;
                boundaryHd(points[1]);
                invalidate();
                break;
            case 2:
                points[2].x += x - x_l;
                points[2].y += y - y_l;
                if(points[2].x<=points[0].x)   points[2].x = points[0].x + 10;
                if(points[2].x<=points[3].x)   points[2].x = points[3].x + 10;
                if(points[2].y<=points[0].y)    points[2].y = points[0].y + 10;
                if(points[2].y<=points[1].y)   points[2].y = points[1].y + 10;
                boundaryHd(points[2]);
                invalidate();
                break;
            case 3:
                points[3].x += x - x_l;
                points[3].y += y - y_l;
                if(points[3].x>=points[1].x)   points[3].x = points[1].x - 10;
                if(points[3].x>=points[2].x)   points[3].x = points[2].x - 10;
                if(points[3].y<=points[0].y)    points[3].y = points[0].y + 10;
                if(points[3].y<=points[1].y)    points[3].y = points[1].y + 10;
                boundaryHd(points[3]);
                invalidate();
                break;
        }
    }
    /**
     * Uses strict comparisons, so when two corners tie for nearest none of the first three tests
     * passes and corner 3 is chosen.
     */
    private int getNearestPoint(float nearX, float nearY){
        double [] distance = new double[4];
        for(int i =0; i<points.length;i++){
            distance[i] = getDistance(points[i], nearX, nearY);
        }
        if(distance[0]<distance[1] && distance[0]<distance[2] && distance[0]<distance[3])
            return 0;
        else if(distance[1] < distance[0] && distance[1]<distance[2] && distance[1]<distance[3])
            return 1;
        else if(distance[2] < distance[0] && distance[2]<distance[1] && distance[2]<distance[3])
            return 2;
        else
            return 3;
    }
    private double getDistance(MyPoint p, float x, float y){
        return Math.sqrt(Math.pow(p.x - x,2) + Math.pow(p.y - y,2));
    }
    class MyPoint{
        float x,y;
        MyPoint(float x, float y){
            this.x = x;
            this.y = y;
        }
    }
    /**
     * Clamps a corner into [0, width] x [0, height] of the view.
     */
    private void boundaryHd(MyPoint point){
        if(point.x > getWidth())
            point.x = getWidth();
        if(point.x < 0)
            point.x = 0F;
        if(point.y > getHeight())
            point.y = getHeight();
        if(point.y < 0)
            point.y = 0F;
    }
}
