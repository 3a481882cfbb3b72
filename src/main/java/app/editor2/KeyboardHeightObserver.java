/*
 * Infers the soft keyboard height from changes in the window's visible display frame on each
 * global layout pass. It reports shown and hidden events to a listener. The constructor only
 * builds the listener; the caller must attach getLayoutListener to a ViewTreeObserver and detach
 * it later. The first measured height becomes a fixed baseline, and later heights are compared
 * against it.
 */
package app.editor2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;

import util.UserSession;

public class KeyboardHeightObserver {
    private Activity activity;
    private KeyboardListener callback;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Zero means no baseline yet; once set on the first layout it is never updated.
     */
    private int lastVisibleHeight = 0;
    private int keyboardHeight = 0;
    private int heightDiff = 0;

    public interface KeyboardListener {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden();
    }

    public KeyboardHeightObserver(Activity activity, KeyboardListener callback) {
        this.activity = activity;
        this.callback = callback;

        // 初始化监听器
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // 获取当前可视区域
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int h = rect.height();

                // 首次初始化
                if (lastVisibleHeight == 0) {
                    lastVisibleHeight = h;
                    return;
                }
                // 如果高度发生变化
                if (lastVisibleHeight != h) {
                    // With a baseline of 2000 and a current height of 1200 the difference is 800;
                    // another layout still at 800 is ignored, so the listener fires once per
                    // change.
                    heightDiff = lastVisibleHeight - h;
                    if (heightDiff == keyboardHeight) {
                        return;
                    }
                    keyboardHeight = heightDiff;
                    // The difference is recorded before the sign check, so a frame taller than the
                    // baseline stores a negative value without notifying the listener.
                    UserSession.getInstance().setCounter(keyboardHeight);
                    if (callback != null) {
                        if (keyboardHeight > 0) {
                            // 键盘显示
                            callback.onKeyboardShown(keyboardHeight);
                        }
                    }
                } else {
                    // Back at baseline height with a positive height recorded, the height resets
                    // to 0 and hidden fires once; without a listener the height is not reset.
                    if (callback != null) {
                        if (keyboardHeight > 0) {
                            keyboardHeight = 0;
                            callback.onKeyboardHidden();
                        }
                    }
                }
            }
        };
    }

    public ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return layoutListener;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }
}
