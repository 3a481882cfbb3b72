package app.drawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 动画代理，负责处理动效绘制逻辑
 */
 public abstract class AnimatedDrawableDelegate {
    // Redraws the drawable on every animation frame.
    private ValueAnimator.AnimatorUpdateListener updateListener = animation -> {
        if (this.callback != null) {
            this.callback.invalidateDrawable(null);
        }
    };
    private ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    protected float width;
    protected float height;
    protected Rect bounds = new Rect();
    protected long duration;

    private Drawable.Callback callback;

    /**
     * Draws with the stored bounds, not the canvas clip.
     */
    protected void drawAnimated(Canvas canvas) {
        this.onDraw(canvas, this.bounds);
    }

    /**
     * 初始化动画器
     */
    protected abstract void initAnimator();

    /**
     * 绘制动效
     *
     * @param canvas 父类 Drawable 的 draw 参数
     * @param bounds Drawable 边界
     */
    @Deprecated
    protected void onDraw(Canvas canvas, Rect bounds) {
    }



    /**
     * 是否正在执行动画
     *
     * @return true 正在执行，反之，false
     */
    boolean isRunning() {
        return this.animator.isRunning();
    }

    /**
     * 边界大小改变时回调
     *
     * @param bounds 边界大小
     */
    void updateBounds(Rect bounds) {
        // Copies the values in place, so bounds must be non-null before the first bounds change.
        this.bounds.set(bounds);
    }

    /**
     * 设置透明度
     *
     * @param alpha 透明度
     */
    protected abstract void applyAlpha(int alpha);

    /**
     * 设置颜色过滤器
     *
     * @param cf 颜色过滤器
     */
    protected abstract void applyColorFilter(ColorFilter cf);

    /**
     * 设置回调
     *
     * @param callback Drawable 维护的回调
     */
    void setCallback(Drawable.Callback callback) {
        this.callback = callback;
    }

    /**
     * 开始动画
     */
    void startAnimation() {
        // initAnimator runs on every start, before the listener, repeat count and duration are
        // applied.
        this.initAnimator();
        this.animator.addUpdateListener(this.updateListener);
        // Repeats until stopAnimation is called.
        this.animator.setRepeatCount(ValueAnimator.INFINITE);
        this.animator.setDuration(this.duration);
        this.animator.start();
    }

    /**
     * 结束动画
     */
    void stopAnimation() {
        this.animator.removeUpdateListener(this.updateListener);
        // Zero repeats and zero duration before end() make the animator finish on its final frame
        // at once.
        this.animator.setRepeatCount(0);
        this.animator.setDuration(0);
        this.animator.end();
    }
}
