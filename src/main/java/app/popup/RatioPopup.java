/*
 * Offers three ratio choices that each dismiss the popup and then report a fixed int to
 * RatioListener.onRatioSelected, plus a cancel button that only dismisses. findViews stores the
 * four buttons before bindListeners wires each one to a private handler.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class RatioPopup extends BasePopup {
    /**
     * Field numbers run opposite to the reported values: type4Button reports 1, type3Button
     * reports 2 and type2Button reports 3.
     */
    private Button type4Button, type3Button, type2Button;
    private Button cancelButton;
    private RatioListener listener;

    public interface RatioListener {
        void onRatioSelected(int type);
    }

    public RatioPopup(Context context, RatioListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Dismisses before reporting; with a null listener the tap only closes the popup.
     */
    private void onType4Click(View view) {
        dismiss();
        if (listener != null) {
            listener.onRatioSelected(1);
        }
    }

    private void onType3Click(View view) {
        dismiss();
        if (listener != null) {
            listener.onRatioSelected(2);
        }
    }

    private void onType2Click(View view) {
        dismiss();
        if (listener != null) {
            listener.onRatioSelected(3);
        }
    }

    /**
     * Cancel sends no value, so the listener never sees anything outside 1 to 3.
     */
    private void onCancelClick(View view) {
        dismiss();
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_ai_draw_ratio;
    }

    @Override
    protected void findViews(View root) {
        type4Button = root.findViewById(R.id.btn_type4);
        type3Button = root.findViewById(R.id.btn_type3);
        type2Button = root.findViewById(R.id.btn_type2);
        cancelButton = root.findViewById(R.id.btnCancel);
    }

    @Override
    protected void bindListeners() {
        type4Button.setOnClickListener(view -> onType4Click(view));
        type3Button.setOnClickListener(view -> onType3Click(view));
        type2Button.setOnClickListener(view -> onType2Click(view));
        cancelButton.setOnClickListener(view -> onCancelClick(view));
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

}
