/*
 * Shows an animated loading drawable inside an image view. The renderer is picked by an integer
 * XML attribute through a factory, wrapped in a delegating drawable and set as the image.
 * Attaching to a window starts the animation, and so does a visibility change that leaves both
 * views visible. Detaching stops it, and so does any other visibility change.
 */
package com.aldatro.video.loadingdrawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.drawable.AnimatedDrawableDelegate;
import app.drawable.DelegateFactory;
import app.drawable.DelegatingAnimatedDrawable;

import com.aldatro.video.R;

import log.Logger;

public class LoadingView extends ImageView {

    private static final String TAG = LoadingView.class.getSimpleName();
    private DelegatingAnimatedDrawable loadingDrawable;

    /**
     * Created from code, no renderer is set, so start and stop do nothing until setLoadingRenderer
     * is called.
     */
    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        try {
            // Any exception here is logged and swallowed, and the view is left without a drawable.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingView);
            // Reads index 0 of the styleable array and falls back to renderer id 0 when the
            // attribute is absent.
            int loadingRendererId = typedArray.getInt(0, 0);
            AnimatedDrawableDelegate loadingRender = DelegateFactory.create(context, loadingRendererId);
            setLoadingRenderer(loadingRender);
            typedArray.recycle();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    private void startLoading() {
        if (loadingDrawable != null) {
            loadingDrawable.start();
        }
    }

    private void stopLoading() {
        if (loadingDrawable != null) {
            loadingDrawable.stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoading();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoading();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The changed view may be an ancestor, so this view's own visibility is checked as well;
        // if either is not VISIBLE, the animation stops.
        if (visibility == VISIBLE && getVisibility() == VISIBLE) {
            startLoading();
        } else {
            stopLoading();
        }
    }

    public void setLoadingRenderer(AnimatedDrawableDelegate loadingRender) {
        this.loadingDrawable = new DelegatingAnimatedDrawable(loadingRender);
        this.setImageDrawable(loadingDrawable);
    }
}
