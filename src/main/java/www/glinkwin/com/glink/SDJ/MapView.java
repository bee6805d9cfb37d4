/*
 * Draws a list of MapCell points scaled and centred to fit the view. onLayout caches the measured
 * size. Every onDraw first calls adjPosition, which picks dotScale and the adjx/adjy offsets from
 * that size and the cells' bounding box. It then paints type 2 cells red, other cells green, white
 * lines between successive type 3 cells, and a yellow ring on the last cell. update posts MSG_DRAW
 * to a Handler built in the constructor, which invalidates the view on that Handler's thread, and
 * setMapList must supply the list before the first draw because drawing reads its size with no
 * null check.
 */
package www.glinkwin.com.glink.SDJ;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Timer;

public class MapView extends View{
	private final String TAG="MDView";
	
	private Context ctx;
	private final int MSG_SCROLL_DRAW=0;
	private final int MSG_UPDATE=1;
	private final int MSG_ADD=2;
	private final int MSG_REMOVE=3;
	private final int MSG_DRAW=4;
	private int mColumns=1;	
	private int cellWidth=0,cellHeight=0;
	private int cellWidthPads=0,cellHeightPads=0;
	private int mScrollY=0;
	private int	mScrollMaxY=0;
	private int	mScrollHeight=0;
	private Timer mTimer;
	/**
	 * Public, but adjPosition overwrites it on every draw, so a value set from outside lasts only
	 * until the next onDraw.
	 */
	public int		dotScale=10;
    private Canvas mCanvas;
    private Bitmap checkedImage,uncheckedImage;
    private int checkImageWidth;
    private boolean mCellChanged=false;
    private boolean isEdit=false;
    private int titleHeight;
    private int titleFontSize;
    private Typeface titleFont = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
    private int offsetx = 0, offsety = 0;
	private boolean	isTouched=false;
	private int downY;
	private Rect rect=new Rect();
	Path path=new Path();
	private int moveDTY=0;
	private float mScrollSpeeds=0.0f;
	private long touchTimesMs=0;
	private boolean isActionMove=false;
	private boolean moveActionEnable=false;
    
    public ArrayList<MapCell> cellArrayList;
    
    
	 public MapView(Context context, AttributeSet attrs){
		 this(context, attrs, 0);
	    }

	public MapView(Context context, AttributeSet attrs, int defStyle){
    	super(context, attrs, defStyle);
        ctx=context;
        mHandler=new Handler(){
            @Override
			public void handleMessage(Message msg){
				message(msg);
				super.handleMessage(msg);
			}
		};      
    }
    
    /**
     * Keeps the caller's list itself, so later edits to it appear on the next draw; call update to
     * trigger one.
     */
    public void setMapList(ArrayList<MapCell> list){
    	this.cellArrayList=list;
    }
    
    public interface OnItemClickListener{
	}

	private	Handler	mHandler;
	 /**
	  * Only MSG_DRAW is acted on; any other code falls through and is ignored.
	  */
	 void message(Message msg){
		switch(msg.what){
		case MSG_DRAW:	invalidate();break;
		}
	}
	
	
	/**
	 * Goes through the handler rather than calling invalidate directly, so the redraw runs on the
	 * thread that built the view.
	 */
	public	void	update(){
		this.mHandler.sendEmptyMessage(MSG_DRAW);
	}
	
	 @Override
	 protected void onDraw(Canvas canvas){
	     super.onDraw(canvas);
	   	 final Paint p = new Paint();
	   	 
	   	 //adj position
		adjPosition();
		
	   	 p.setStyle(Paint.Style.FILL);p.setStrokeWidth(dotScale);p.setAntiAlias(true);
	     p.setStrokeCap(Paint.Cap.SQUARE); p.setStyle(Paint.Style.STROKE); p.setColor(Color.GREEN);
	 
	     
		int x = 0,y = 0,prevx = 0,prevy = 0;
		p.setStrokeCap(Paint.Cap.SQUARE); p.setColor(Color.GREEN);p.setStrokeWidth(dotScale);
		 p.setStrokeCap(Paint.Cap.SQUARE);p.setStrokeWidth(dotScale);
		 // The first pass paints only type 2 cells, in red; the second pass skips them, so green
		 // points and lines are drawn over them.
		 for(int i=0;i<cellArrayList.size();i++){
			MapCell cell=cellArrayList.get(i);
			 x = cell.x*dotScale;
			 y = cell.y*dotScale;
			 if ( cell.type==2 ) {
				 p.setStrokeWidth(dotScale);
				 p.setColor(Color.RED);
				 canvas.drawPoint(x+adjx,y+adjy,p);
			 }
			 
		 }
	
		 p.setStrokeCap(Paint.Cap.SQUARE);p.setStrokeWidth(dotScale);p.setStrokeCap(Paint.Cap.SQUARE); 
		 p.setColor(Color.GREEN);
	 	 p.setStrokeWidth(dotScale);
		 try{
		 for(int i=0;i<cellArrayList.size();i++){
			MapCell cell=cellArrayList.get(i);
			 x = cell.x*dotScale;y = cell.y*dotScale;
			 // The first cell seeds the line start, so the first white line runs from cell 0 to
			 // the first type 3 cell even when cell 0 is another type.
			 if(i==0){
				 prevx=x;
				 prevy=y;
			 }
			 
			 if ( cell.type!=2) {
				canvas.drawPoint(x+adjx,y+adjy,p);
			 }
			
			 // Only type 3 cells move the line start, so other cells between them are not joined;
			 // afterwards the paint goes back to green at dotScale width for the next points.
			 if ( cell.type==3) {
				 p.setColor(Color.WHITE);
				 p.setStrokeWidth(1);
				 canvas.drawLine(prevx+adjx,prevy+adjy,x+adjx,y+adjy,p);
				 prevx=x;
				 prevy=y;
				 p.setColor(Color.GREEN);
				 p.setStrokeWidth(dotScale);
			 }

			 // Marks the last cell with a ring whose size follows the scale, e.g. dotScale 12
			 // gives radius 4 and stroke 3.
			 if ((i+1) == cellArrayList.size()) {
				 p.setStyle(Paint.Style.STROKE); 
				 p.setStrokeWidth(dotScale/4);
				 int circleRadius=dotScale/3;
				 p.setAntiAlias(true);
				 p.setColor(Color.YELLOW);
				 canvas.drawCircle(x+adjx, y+adjy, circleRadius, p);
			 }
		 }
		 }catch(Exception e){
			 e.printStackTrace();
		 }

	 }
	 
	 /**
	  * Bounds are recomputed on each adjPosition; they start in cell units and are left multiplied
	  * by dotScale, i.e. in pixels.
	  */
	 private int minx=999999,maxx=0;
	 private int miny=999999,maxy=0;
	 private int adjx=0,adjy=0;

	 private void adjPosition(){
		 int w,h;
		 w=mWidth;
		 h=mHeight;

		 minx=9999999;
		 maxx=0;
		 miny=9999999;
		 maxy=0;
		 for(int i=0;i<cellArrayList.size();i++){
			 	MapCell cell=cellArrayList.get(i);
			 	if (minx>cell.x ) minx=cell.x;
			 	if (maxx<cell.x ) maxx=cell.x;
			 	if (miny>cell.y) miny=cell.y;
			 	if (maxy<cell.y ) maxy=cell.y;
		 }

		 // shrink the scale until the whole track fits into the view
		 boolean bfitx=false,bfity=false;
		 // Starts at 1000 and steps down by one per failing axis, so a wide track can loop many
		 // times; the fit tests use "<", so a zero-size view never fits, and the loop stops once
		 // the scale reaches 0.
		 this.dotScale=1000;
		 while(true){
			 // Worked example: an x span of 99 in a width of 1080 needs 101*dotScale < 1080, so x
			 // fits once dotScale is 10 (1010), while 11 gives 1111.
			 if((maxx -minx)*dotScale+dotScale*2 < w ){
				 bfitx=true;
			 }else{
				 if(this.dotScale>0) dotScale--;
			 }

			 if((maxy -miny)*dotScale+dotScale*2<h){
				 bfity=true;
			 }else{
				 if(this.dotScale>0) dotScale--;
			 }
			 if ((bfitx && bfity) || dotScale == 0) break;
		 }

		 minx=minx*dotScale;
		 maxx=maxx*dotScale;
		 miny=miny*dotScale;
		 maxy=maxy*dotScale;

		 if(cellArrayList.size()>2) {
			 // Centres the scaled bounding box: w 1080, minx 50, maxx 1040 gives adjx 540-495-50 =
			 // -5, so the points span 45 to 1035 around 540.
			 adjx = (w / 2) - ((maxx - minx) / 2) - minx;
			 adjy = (h / 2) - ((maxy - miny) / 2) - miny;
		 }else{
			 // With one or two cells the minimum corner, not the box centre, moves to the view
			 // centre; a single cell lands exactly in the middle.
			 adjx = (w / 2) - minx;
			 adjy = (h / 2) - miny;			 
		 }

	 }
	 
	private int	mWidth=0,mHeight=0;
	 @Override
	 protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);	
			// Cached for adjPosition; until the first layout both are 0.
			mWidth=this.getMeasuredWidth();
			mHeight=this.getMeasuredHeight();
			
			System.out.println("----------onLayout-------------");
			System.out.println("mWidth:"+mWidth+" mHeight:"+mHeight);
	  }

	   /**
	    * Claims the full given size; the following super.onMeasure sets the dimension again with
	    * View's default, which equals the spec size for EXACTLY and AT_MOST specs.
	    */
	   @Override
	   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(parentWidth, parentHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }	
	
    /**
     * Every event is consumed by returning true, and no branch changes any state.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x=(int)event.getX();
        int y=(int)event.getY();
        switch (action){
        case MotionEvent.ACTION_DOWN:
        	break;
        case MotionEvent.ACTION_UP:  
        	break;
        case MotionEvent.ACTION_CANCEL:
        	break;
        default:
        	break;
        }
        return true;
    }
	
	private	float mViewRatio=1.0f;
	public	void	setViewRatio(float r){
		mViewRatio=r;
	}

	public	void	setColumns(int c){
		this.mColumns=c;
	}

	private	OnItemClickListener mOnItemClickListener=null;
	public	void	setOnItemClickListener(OnItemClickListener l){
		mOnItemClickListener=l;
	}
	
}
