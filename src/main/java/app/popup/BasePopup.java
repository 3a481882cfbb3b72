/*
 * Base for bottom-sheet style popups. It wraps a subclass layout inside a shared frame that holds
 * a tappable background view and a content container, then sets the PopupWindow to full width,
 * wrapped height, focusable and soft-input resizing. The constructor drives subclasses through a
 * fixed sequence: getLayoutRes, findViews, bindListeners, onViewReady. All of these run before the
 * subclass constructor body and its field initializers. Optional dimming lowers the host window
 * alpha when the popup is shown and restores it on dismiss, which requires the context to be an
 * Activity.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.utils.ScreenUtils;

/**
 * 弹窗基类
 */

public abstract class BasePopup extends PopupWindow implements View.OnClickListener{

    protected final String tag = getClass().getSimpleName();

    protected Context context;

    private LinearLayout contentContainer;

    private View bgView;

    /**
     * Checked only in onClick; turning it off stops taps on the background view from closing the
     * popup.
     */
    private boolean dismissOnOutside = true;

    private boolean dimBackground = false;

    public BasePopup(Context context) {
        super(context);
        this.context = context;
        View root = View.inflate(context, R.layout.base_popup_window_picker, null);
        bgView = root.findViewById(R.id.v_bg_base_picker);
        contentContainer = (LinearLayout) root.findViewById(R.id.ll_base_content_picker);
        // The subclass layout must be inflated and added before findViews runs, so that
        // root.findViewById can reach its views.
        View contentView = View.inflate(context, getLayoutRes(), null);
        contentContainer.addView(contentView);
        setContentView(root);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // 0xFFFFFF has a zero alpha byte, so this window background is fully transparent and the
        // frame's own views supply everything visible.
        setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        setAnimationStyle(R.style.BottomDialogWindowAnim);

        // These subclass hooks run from the super constructor. A field a subclass assigns in them
        // must not also have an initializer, because that initializer runs after this constructor
        // returns and would overwrite the value. Listeners passed to subclass constructors are
        // still null at this point.
        findViews(root);
        // Binding comes after findViews because it dereferences the fields findViews fills.
        bindListeners();
        onViewReady();

        bgView.setOnClickListener(this);

        // This is a virtual call, so the subclass override decides dimming, and it is read only
        // once, at construction.
        setDimBackground(shouldDimBackground());
    }

    private void setWindowAlpha(float alpha) {
        // Casts the context to Activity, so dimming and showAtBottom throw ClassCastException for
        // any other context.
        WindowManager.LayoutParams params = ((Activity)context).getWindow().getAttributes();
        params.alpha = alpha;
        ((Activity)context).getWindow().setAttributes(params);
    }

    private void restoreWindowAlpha() {
        setWindowAlpha(1f);
    }

    private void setDimBackground(boolean dim) {
        this.dimBackground = dim;
        if (dim) {
            // This is the popup's only dismiss listener. A later setOnDismissListener call would
            // replace it and leave the window dimmed after dismiss.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    restoreWindowAlpha();
                }
            });
        }
    }

    public void setMaskColor(int color) {
        if (bgView != null) {
            bgView.setBackgroundColor(color);
        }
    }

    public void setDismissOnOutside(boolean dismiss) {
        this.dismissOnOutside = dismiss;
    }

    public void showAtBottom(@LayoutRes int res){
        View contentView = ((Activity) context).getWindow().getDecorView();
        // The activity's decor view is only the parent argument. The y offset lifts the popup above the
        // navigation bar.
        showAtLocation(contentView, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, ScreenUtils.getNavigationBarHeight(context));
        if (dimBackground) {
            setWindowAlpha(0.5f);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the shared background view is handled here. CompressPopup overrides onClick and
        // calls super first so background taps still dismiss.
        if (id == R.id.v_bg_base_picker
                && dismissOnOutside) {
            dismiss();
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 高度设为锚点下方剩余的屏幕高度
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            // Example: on a 2000 px tall display, an anchor whose visible bottom is at 600 px
            // gives a popup height of 1400 px.
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);
        if (dimBackground) {
            setWindowAlpha(0.5f);
        }
    }

    protected abstract @LayoutRes int getLayoutRes();

    protected abstract void onViewReady();

    protected abstract void bindListeners();

    protected abstract void findViews(View root);

    public boolean shouldDimBackground() {
        return false;
    }
    
}
