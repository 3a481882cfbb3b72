package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Modal dialog for long jobs (export, download, conversion): a ring that fills with the progress,
 * or spins while no total is known, and a line of text under it. It shows itself on the first
 * progress update and only while its activity is alive and the user has not cancelled it; updates
 * from other threads are moved to the main thread, and those not yet run when it is dismissed are
 * dropped. A cancel action, when set, adds a cancel button and also runs when the dialog
 * is cancelled with back. Look and behaviour come from the Builder.
 */
public class ProgressDialog extends Dialog {
    private final Context hostContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RingView ringView;
    private final TextView messageView;
    private final TextView cancelView;
    private Runnable cancelAction;
    private boolean cancelled;

    private ProgressDialog(Builder builder) {
        super(builder.context);
        hostContext = builder.context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(false);

        LinearLayout card = new LinearLayout(hostContext);
        card.setOrientation(builder.orientation == LinearLayout.HORIZONTAL
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        int padding = dp(16);
        card.setPadding(padding, padding, padding, padding);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(builder.backgroundColor);
        cardBackground.setCornerRadius(dp(builder.cornerRadius));
        card.setBackground(cardBackground);

        ringView = new RingView(hostContext, builder);
        int ringSize = dp(56);
        card.addView(ringView, new LinearLayout.LayoutParams(ringSize, ringSize));

        messageView = new TextView(hostContext);
        messageView.setTextColor(builder.textColor);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setGravity(Gravity.CENTER);
        messageView.setVisibility(View.GONE);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.setMargins(dp(8), dp(8), dp(8), 0);
        card.addView(messageView, messageParams);

        cancelView = new TextView(hostContext);
        cancelView.setText("取消");
        cancelView.setTextColor(builder.textColor);
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cancelView.setPadding(dp(16), dp(8), dp(16), dp(8));
        cancelView.setVisibility(View.GONE);
        cancelView.setOnClickListener(v -> {
            dismiss();
            runCancelAction();
        });
        card.addView(cancelView);

        LinearLayout root = new LinearLayout(hostContext);
        root.setGravity(Gravity.CENTER);
        root.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        Window window = getWindow();
        if (window != null) {
            // The mask colour covers the whole screen behind the card instead of the system dim.
            window.setBackgroundDrawable(new ColorDrawable(builder.maskColor));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (builder.animationStyle != 0) {
                window.setWindowAnimations(builder.animationStyle);
            }
        }
        super.setOnCancelListener(dialog -> runCancelAction());
    }

    /**
     * Shows progress of max with the given text; a max of 0 or less spins the ring instead.
     */
    public void setProgress(int progress, int max, String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setProgress(progress, max, message));
            return;
        }
        ringView.setProgress(progress, max);
        messageView.setText(message);
        messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        if (!isShowing() && !cancelled && isHostAlive()) {
            show();
        }
    }

    @Override
    public void dismiss() {
        mainHandler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    /**
     * The action runs when the user cancels, by the cancel button or by back.
     */
    public void setOnCancelListener(Runnable action) {
        cancelAction = action;
        cancelView.setVisibility(action == null ? View.GONE : View.VISIBLE);
    }

    private void runCancelAction() {
        cancelled = true;
        if (cancelAction != null) {
            cancelAction.run();
        }
    }

    private boolean isHostAlive() {
        if (hostContext instanceof Activity) {
            Activity activity = (Activity) hostContext;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                hostContext.getResources().getDisplayMetrics());
    }

    /**
     * The ring: a filled circle, the rim, and the bar swept over the rim by the progress. Without
     * a total the bar is split into lineCount arcs that turn by speed degrees a frame.
     */
    private static final class RingView extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private final int lineCount;
        private final int speed;
        private int progress;
        private int max;
        private float angle;

        RingView(Context context, Builder builder) {
            super(context);
            float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, builder.strokeWidth,
                    context.getResources().getDisplayMetrics());
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(builder.circleColor);
            rimPaint.setStyle(Paint.Style.STROKE);
            rimPaint.setStrokeWidth(stroke);
            rimPaint.setColor(builder.rimColor);
            barPaint.setStyle(Paint.Style.STROKE);
            barPaint.setStrokeWidth(stroke);
            barPaint.setStrokeCap(Paint.Cap.ROUND);
            barPaint.setColor(builder.barColor);
            lineCount = Math.max(1, builder.lineCount);
            speed = builder.speed;
        }

        void setProgress(int progress, int max) {
            this.progress = progress;
            this.max = max;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float inset = barPaint.getStrokeWidth() / 2f;
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawOval(bounds, fillPaint);
            canvas.drawOval(bounds, rimPaint);
            if (max > 0) {
                float fraction = Math.max(0f, Math.min(1f, progress / (float) max));
                canvas.drawArc(bounds, -90f, 360f * fraction, false, barPaint);
            } else {
                float slot = 360f / lineCount;
                for (int i = 0; i < lineCount; i++) {
                    canvas.drawArc(bounds, angle + i * slot, slot / 2f, false, barPaint);
                }
                angle = (angle + speed) % 360f;
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Sets up the dialog's look.
     */
    public static class Builder {
        private final Context context;
        private boolean cancelable;
        private int orientation = LinearLayout.VERTICAL;
        private int backgroundColor = 0xCC000000;
        private int maskColor = 0x4D000000;
        private int textColor = Color.WHITE;
        private int circleColor = Color.TRANSPARENT;
        private int rimColor = 0x33FFFFFF;
        private int barColor = Color.WHITE;
        private float strokeWidth = 3f;
        private int speed = 6;
        private float cornerRadius = 8f;
        private int lineCount = 1;
        private int animationStyle;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 0 puts the text beside the ring, 1 under it.
         */
        public Builder style(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder dialogColor(int color) {
            maskColor = color;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder circleBackgroundColor(int color) {
            circleColor = color;
            return this;
        }

        public Builder rimColor(int color) {
            rimColor = color;
            return this;
        }

        public Builder barColor(int color) {
            barColor = color;
            return this;
        }

        /**
         * Width of the rim and the bar, in dp.
         */
        public Builder barWidth(float width) {
            strokeWidth = width;
            return this;
        }

        /**
         * Degrees the spinning arcs turn each frame.
         */
        public Builder speed(int degreesPerFrame) {
            speed = degreesPerFrame;
            return this;
        }

        /**
         * Corner radius of the card, in dp.
         */
        public Builder cornerRadius(float radius) {
            cornerRadius = radius;
            return this;
        }

        public Builder lineCount(int count) {
            lineCount = count;
            return this;
        }

        public Builder animationStyle(int style) {
            animationStyle = style;
            return this;
        }

        public ProgressDialog build() {
            return new ProgressDialog(this);
        }

        public ProgressDialog show() {
            ProgressDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
