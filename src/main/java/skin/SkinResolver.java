/*
 * Declares lookups that turn resource ids into theme colors, dimensions and drawables; two of them
 * take a fallback value.
 */
package skin;

import android.graphics.drawable.Drawable;

public interface SkinResolver {

    int getThemeColor(int resId, int fallback);

    int getTextColor(int resId);

    int getStrokeColor(int resId);

    int getThemeDimension(int resId, int fallback);

    Drawable getThemeDrawable(int resId);

    Drawable getTintedDrawable(int drawableResId, int colorResId);

    Drawable getSelectorDrawable(int shapeResId, int colorResId);

    Drawable getIconDrawable(int iconResId);
}
