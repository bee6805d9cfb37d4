/*
 * A bare View; its constructor ignores w and h, leaving view_w and view_h at 0.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.view.View;

public class SYWDrawProgress extends View
{
	public int view_h;
	public int view_w;
	public SYWDrawProgress(Context context,int w,int h)
	{
		super(context);
	}
}
