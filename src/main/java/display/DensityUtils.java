package display;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import app.util.DisplayUtils;

/**
 * dp/sp/px conversions and screen size, from the context's display metrics. Rounding dp to px and
 * the full screen size come from app.util.DisplayUtils.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }

    /** With the system's display density, for code that holds no context. */
    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }






    /** dp to px without rounding, for fractional sizes. */
    public static float dpToPercent(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int pxToDp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return DisplayUtils.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return DisplayUtils.getScreenHeight(context);
    }

    /** Width of the app's display area, without system decorations. */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
