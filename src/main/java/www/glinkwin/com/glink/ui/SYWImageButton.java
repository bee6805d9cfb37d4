/*
 * An ImageButton that draws a stored string centred over its image. The setters only store values,
 * which appear at the next redraw, and the default color 0 is transparent.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SYWImageButton extends ImageButton
{

	private String _text = "";
	private int _color = 0;
	private float _textsize = 0.0f;
	private float _fontper = 1.f;
	public SYWImageButton(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	public void setText(String text)
	{
		_text = text;
	}
	
	public void setColor(int color)
	{
		_color = color;
	}
	
	public void setTextSizePercent(float per)
	{
		_fontper = per;
	}
	
	public void setTextSize(float textsize)
	{
		_textsize = textsize;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Paint _paint = new Paint();
		_paint.setTextAlign(Paint.Align.CENTER);
		_paint.setColor(_color);
		
		// Text size is a fraction of the width: 0.2 on a 200-pixel canvas gives 40 pixels.
		_paint.setTextSize(_fontper*canvas.getWidth());
		// The baseline sits half a text size below centre: height 100 with 40-pixel text gives
		// y=70.
		canvas.drawText(_text, canvas.getWidth()/2, (canvas.getHeight()/2)+_fontper*canvas.getWidth()/2, _paint);
		
	}
	

}
