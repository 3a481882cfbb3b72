/*
 * Collects popup settings through chained setters, turns them into a PopupWindow in build(), and
 * places it against an anchor in showAt. build() inflates the layout, makes the window and hands
 * the view to the OnViewListener. showAt calls build() itself if no window exists yet, then
 * measures the content to work out the offsets for the chosen gravities. The setters only store
 * fields, so a setting changed after build() reaches the window only through another build() call.
 * isShowing and dismiss do nothing before a window exists.
 */
package popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Builds a PopupWindow from a layout and shows it next to an anchor view. Gravity values for
 * showAt: vertical 0 centre, 1 above, 2 below, 3 top edges aligned, 4 bottom edges aligned;
 * horizontal 0 centre, 1 left of, 2 right of, 3 left edges aligned, 4 right edges aligned.
 */
public class PopupBuilder {
    private Context context;
    private int layoutRes;
    /**
     * -1 leaves the platform's default animation; build() applies any other value.
     */
    private int animationStyle = -1;
    /**
     * Defaults to true; focusable defaults to false.
     */
    private boolean outsideTouchable = true;
    private boolean focusable;
    private OnViewListener onViewListener;
    /**
     * Both stay null until build() runs; showAt checks popupWindow to build on demand.
     */
    private PopupWindow popupWindow;
    private View contentView;

    public interface OnViewListener {
        void onViewCreated(View view, PopupBuilder popup);
    }

    public static PopupBuilder create() {
        return new PopupBuilder();
    }

    public PopupBuilder setContentView(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
        return this;
    }

    public PopupBuilder setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
        return this;
    }

    public PopupBuilder setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    public PopupBuilder setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public PopupBuilder setOnViewCreated(OnViewListener listener) {
        this.onViewListener = listener;
        return this;
    }

    /** Inflates the layout and makes the window. */
    public PopupBuilder build() {
        // Inflated with no parent; the window takes its size from WRAP_CONTENT below.
        contentView = LayoutInflater.from(context).inflate(layoutRes, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(outsideTouchable);
        popupWindow.setFocusable(focusable);
        if (animationStyle != -1) {
            popupWindow.setAnimationStyle(animationStyle);
        }
        // The listener runs after the window exists, so it can bind the content view and call back
        // into this builder, for example dismiss from a click.
        if (onViewListener != null) {
            onViewListener.onViewCreated(contentView, this);
        }
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public void showAt(View anchor, int yGravity, int xGravity, int x, int y) {
        if (popupWindow == null) {
            build();
        }
        // The content has not been laid out by the window before the first show, so measuring with
        // no limits gives the size that the offsets below need.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        int offsetX;
        switch (xGravity) {
            case 1:
                offsetX = -width;
                break;
            case 2:
                offsetX = anchor.getWidth();
                break;
            case 3:
                offsetX = 0;
                break;
            case 4:
                offsetX = anchor.getWidth() - width;
                break;
            default:
                // Centred: for a 200 wide anchor and a 120 wide popup, offsetX is (200 - 120) / 2
                // = 40.
                offsetX = (anchor.getWidth() - width) / 2;
                break;
        }
        int offsetY;
        // showAsDropDown measures y from the anchor's bottom edge.
        switch (yGravity) {
            case 1:
                offsetY = -anchor.getHeight() - height;
                break;
            case 2:
                offsetY = 0;
                break;
            case 3:
                offsetY = -anchor.getHeight();
                break;
            case 4:
                offsetY = -height;
                break;
            default:
                // Centred: for an anchor 100 high and a popup 60 high this gives -(100 + 60) / 2 =
                // -80, so the popup top sits 20 below the anchor top and both centres line up;
                // case 1 gives -160, which puts the popup bottom on the anchor top.
                offsetY = -(anchor.getHeight() + height) / 2;
                break;
        }
        // x and y are extra pixel shifts added after the gravity offsets.
        popupWindow.showAsDropDown(anchor, offsetX + x, offsetY + y);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
