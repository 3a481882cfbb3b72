/*
 * Bottom popup offering fixed durations of 60, 30, 15, 5 and 1, a custom option, and cancel. Each
 * choice button closes the popup first. Then, if a listener is set, it reports either the fixed
 * number through onDurationSelected or a request for a custom value through onDefine. Cancel only
 * closes the popup.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

import log.Logger;

public class DurationPopup extends BasePopup {

    /**
     * May be null, in which case every button only closes the popup.
     */
    private DurationListener listener;

    private Button type60Button, type30Button, type15Button, type5Button, type1Button, defineButton, cancelButton;

    public DurationPopup(Context context, DurationListener listener) {
        super(context);
        this.listener = listener;
    }

    private void onSelect60(View v) {
        dismiss();
        if (listener != null) {
            listener.onDurationSelected(60);
        }
    }

    private void onSelect30(View v) {
        dismiss();
        if (listener != null) {
            listener.onDurationSelected(30);
        }
    }

    private void onSelect15(View v) {
        dismiss();
        if (listener != null) {
            listener.onDurationSelected(15);
        }
    }

    private void onSelect5(View v) {
        dismiss();
        if (listener != null) {
            listener.onDurationSelected(5);
        }
    }

    /**
     * Unlike the other fixed choices, this handler catches any exception thrown by dismiss or by
     * the listener and logs it under the class tag instead of letting it propagate.
     */
    private void onSelect1(View v) {
        try {
            dismiss();
            if (listener != null) {
                listener.onDurationSelected(1);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    private void onDefineClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onDefine();
        }
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_select_img_type;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void bindListeners() {
        // Each button maps to its own handler; the number reported is fixed inside that handler,
        // not read from the button.
        type60Button.setOnClickListener((View v) -> onSelect60(v));
        type30Button.setOnClickListener((View v) -> onSelect30(v));
        type15Button.setOnClickListener((View v) -> onSelect15(v));
        type5Button.setOnClickListener((View v) -> onSelect5(v));
        type1Button.setOnClickListener((View v) -> onSelect1(v));
        defineButton.setOnClickListener((View v) -> onDefineClick(v));
        cancelButton.setOnClickListener((View v) -> onCancelClick(v));
    }

    @Override
    protected void findViews(View root) {
        type60Button = (Button) root.findViewById(R.id.btn_type60);
        type30Button = (Button) root.findViewById(R.id.btn_type30);
        type15Button = (Button) root.findViewById(R.id.btn_type15);
        type5Button = (Button) root.findViewById(R.id.btn_type5);
        type1Button = (Button) root.findViewById(R.id.btn_type1);
        defineButton = (Button) root.findViewById(R.id.btn_define);
        cancelButton = (Button) root.findViewById(R.id.btnCancel);
    }

    public interface DurationListener {
        void onDurationSelected(int duration);

        void onDefine();
    }
}
