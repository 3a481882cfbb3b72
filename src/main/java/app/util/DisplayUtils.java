/*
 * Static helpers that convert dp to pixels and read the real screen size and the status bar height
 * from the context's resources and window service.
 */
package app.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtils {
    public static int dpToPx(Context c, float dp) {
        final float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; for example, 10 dp at density
        // 2.75 gives 27.5 + 0.5, which becomes 28.
        return (int) (dp * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getRealSize reports the full display, including areas taken by system decorations.
        wm.getDefaultDisplay().getRealSize(point);

        return point.x;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);

        return point.y;
    }

    /** Height of the system status bar, from the framework's status_bar_height dimension. */
    public static int statusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The identifier is 0 when the framework has no such dimension, and the method then
        // returns 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
