/*
 * Optionally applies a fade transition, then tints the activity's status bar with a color string
 * such as "#RRGGBB", which Color.parseColor rejects with IllegalArgumentException if it cannot
 * parse it.
 */
package www.glinkwin.com.glink.Utils;

import android.app.Activity;
import android.graphics.Color;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class WindowStyleUtils {

    public static void setWindowStyle(Activity context,boolean fade_in,String color){
        if(fade_in){
            context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(context);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor(color));


    }
}
