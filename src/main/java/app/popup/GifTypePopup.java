/*
 * Lets the user pick one of five GIF types. Each type button dismisses the popup and then passes
 * its fixed integer to GifTypeListener.onTypeSelected, while cancel only dismisses. findViews must
 * have stored all six buttons before bindListeners runs, since each one is dereferenced there.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class GifTypePopup extends BasePopup {

    /**
     * The digit in each name matches the value it reports: typeNButton sends N, so the listener
     * only ever receives 0 to 4.
     */
    private Button type4Button, type3Button, type2Button, type1Button, type0Button, cancelButton;
    private GifTypeListener listener;

    // GIF类型选择回调接口
    public interface GifTypeListener {
        void onTypeSelected(int type);
    }

    public GifTypePopup(Context context, GifTypeListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void findViews(View root) {
        type4Button = root.findViewById(R.id.btn_type4);
        type3Button = root.findViewById(R.id.btn_type3);
        type2Button = root.findViewById(R.id.btn_type2);
        type1Button = root.findViewById(R.id.btn_type1);
        type0Button = root.findViewById(R.id.btn_type0);
        cancelButton = root.findViewById(R.id.btnCancel);
    }

    @Override
    protected int getLayoutRes() {

        return R.layout.popup_window_select_gif_type;
    }

    @Override
    protected void bindListeners() {
        type4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the type is reported; a null listener leaves only
                // the dismissal.
                dismiss();
                if (listener != null) {
                    listener.onTypeSelected(4);
                }
            }
        });

        type3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                if (listener != null) {
                    listener.onTypeSelected(3);
                }
            }
        });

        type2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                if (listener != null) {
                    listener.onTypeSelected(2);
                }
            }
        });

        type1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                if (listener != null) {
                    listener.onTypeSelected(1);
                }
            }
        });

        // Zero is a real choice and not a "nothing selected" marker; cancel sends no value at all.
        type0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                if (listener != null) {
                    listener.onTypeSelected(0);
                }
            }
        });

        // Cancelling calls nothing on the listener, so callers see no event when the user backs
        // out.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

    }

    @Override
    protected void onViewReady() {

    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }
}
