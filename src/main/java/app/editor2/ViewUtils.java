package app.editor2;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsColor;
import com.meicam.sdk.NvsStreamingContext;

import app.editor.TemplatePlaybackController;

/**
 * Helpers the editor's panels share: media file info from the engine, colour strings for the
 * engine, press feedback and visibility of views. Several names are used for one helper.
 */
public class ViewUtils {
    /** Alpha of a view while a finger is down on it. */
    private static final float PRESSED_ALPHA = 0.6f;

    /** Info on the media file at the path (duration, type, streams), or null when it can't be read. */
    public static NvsAVFileInfo getAVFileInfo(String path) {
        if (path == null) {
            return null;
        }
        return NvsStreamingContext.getInstance().getAVFileInfo(path);
    }

    public static NvsAVFileInfo getFileInfo(String path) {
        return getAVFileInfo(path);
    }

    public static NvsAVFileInfo getMediaInfo(String path) {
        return getAVFileInfo(path);
    }

    /** "#AARRGGBB" or "#RRGGBB" as an engine colour; null for an empty string. */
    public static NvsColor toNvsColor(String color) {
        return TemplatePlaybackController.toNvsColor(color);
    }

    public static NvsColor parseNvsColor(String color) {
        return TemplatePlaybackController.toNvsColor(color);
    }

    /** Dims the view while it is pressed; clicks still reach its click listener. */
    @SuppressLint("ClickableViewAccessibility")
    public static void addClickEffect(View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(PRESSED_ALPHA);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    public static void addPressEffect(View view) {
        addClickEffect(view);
    }

    public static void applyClickEffect(View view) {
        addClickEffect(view);
    }

    public static void applyClickFeedback(View view) {
        addClickEffect(view);
    }

    public static void applyPressEffect(View view) {
        addClickEffect(view);
    }

    public static void applyTouchFeedback(View view) {
        addClickEffect(view);
    }

    public static void applyFeedback(View view) {
        addClickEffect(view);
    }

    public static void applyStyle(View view) {
        addClickEffect(view);
    }

    public static void applyTextStyle(View view) {
        addClickEffect(view);
    }

    public static void applyButtonStyle(View view) {
        addClickEffect(view);
    }

    public static void applyIconStyle(View view) {
        addClickEffect(view);
    }

    public static void applyDefaultStyle(View view) {
        addClickEffect(view);
    }

    public static void styleButton(View view) {
        addClickEffect(view);
    }

    public static void styleTextView(View view) {
        addClickEffect(view);
    }

    public static void setupButton(View view) {
        addClickEffect(view);
    }

    public static void setupClickEffect(View view) {
        addClickEffect(view);
    }

    public static void initTextView(View view) {
        addClickEffect(view);
    }

    public static void setRippleEffect(View view) {
        addClickEffect(view);
    }

    public static void setTouchFeedback(View view) {
        addClickEffect(view);
    }

    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void setGone(View view) {
        hide(view);
    }
}
