/*
 * Offers four fixed scale factors (3, 2, 1 and 0.5) plus confirm and cancel buttons. Each scale
 * button closes the popup and passes its factor to ScaleListener.onScaleSelected. Confirm closes
 * and calls onConfirm; cancel only closes. The scale buttons are wired directly in findViews.
 * Confirm and cancel are stored as fields and wired in bindListeners, which needs findViews to
 * have run first.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class ScalePopup extends BasePopup {

    public interface ScaleListener {
        void onScaleSelected(float scale);

        void onConfirm();
    }

    private Button confirmButton;
    private Button cancelButton;

    /**
     * May be null; every handler checks it, so with a null listener the buttons only dismiss.
     */
    private ScaleListener listener;

    public ScalePopup(Context context, ScaleListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_chat_friends_type;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void bindListeners() {
        // Confirm reports no factor; a factor reaches the listener only through onScaleSelected
        // from the scale buttons.
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
        cancelButton.setOnClickListener(v -> onCancel(v));
    }

    private void onConfirmClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onConfirm();
        }
    }

    private void onCancel(View v) {
        dismiss();
    }

    @Override
    protected void findViews(View contentView) {
        this.cancelButton = contentView.findViewById(R.id.btnCancel);
        this.confirmButton = contentView.findViewById(R.id.btn_define);

        // Looked up and wired inline because no field keeps them; each lambda forwards to the
        // handler for its factor.
        contentView.findViewById(R.id.btn_3).setOnClickListener(v -> onScale3(v));
        contentView.findViewById(R.id.btn_2).setOnClickListener(v -> onScale2(v));
        contentView.findViewById(R.id.btn_1).setOnClickListener(v -> onScale1(v));
        contentView.findViewById(R.id.btn_0_5).setOnClickListener(v -> onScaleHalf(v));
    }

    private void onScaleHalf(View v) {
        // As in every handler here, the popup is dismissed before the callback runs.
        dismiss();
        if (listener != null) {
            listener.onScaleSelected(0.5f);
        }
    }

    private void onScale1(View v) {
        dismiss();
        if (listener != null) {
            listener.onScaleSelected(1f);
        }
    }

    private void onScale2(View v) {
        dismiss();
        if (listener != null) {
            listener.onScaleSelected(2f);
        }
    }

    private void onScale3(View v) {
        dismiss();
        if (listener != null) {
            listener.onScaleSelected(3f);
        }
    }
}
