package util;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * Status bar look of an activity. setLightMode takes lightMode: true gives a
 * light bar with dark icons and text, false a dark bar with light ones.
 */
public class StatusBarUtils {

    public static void setLightMode(boolean lightMode, Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (lightMode) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }





    /**
     * true: the content is laid out under a transparent status bar. false: the content starts
     * below the bar again, and the bar takes the theme's status bar colour.
     */
    public static void setTransparent(boolean transparent, Activity activity) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (transparent) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | layoutFlags);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~layoutFlags);
            TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.statusBarColor});
            window.setStatusBarColor(a.getColor(0, Color.BLACK));
            a.recycle();
        }
    }
}
