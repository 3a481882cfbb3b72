/*
 * Shows a three-colour picker. The white, red and blue buttons each parse a fixed hex string into
 * a colour int, pass it to ColorListener and then close the popup, while cancel only closes it.
 * findViews must store the four buttons before bindListeners runs, because bindListeners
 * dereferences each of them. The popup does not ask for a dimmed background.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class ColorPopup extends BasePopup {
    /**
     * Assigned by findViews from the popup_window_color layout and null before that.
     */
    private Button whiteButton, redButton, blueButton,  cancelButton;
    /**
     * May be null; a colour button then only dismisses the popup.
     */
    private ColorListener listener;

    public interface ColorListener {
        void onColorSelected(int color);
    }

    public ColorPopup(Context context, ColorListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void bindListeners() {
        whiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Here the listener is told first and the popup is dismissed afterwards, the
                // reverse of the other popups in this package, which dismiss before calling back.
                if (listener != null) {
                    listener.onColorSelected(Color.parseColor("#ffffff"));
                }
                dismiss();

            }
        });

        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (listener != null) {
                    // A six-digit hex string parses to a fully opaque colour int, so the listener
                    // always receives alpha 0xFF.
                    listener.onColorSelected(Color.parseColor("#F9001C"));
                }
                dismiss();

            }
        });

        blueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (listener != null) {
                    listener.onColorSelected(Color.parseColor("#0090FA"));
                }
                dismiss();

            }
        });

        // Cancel reports nothing to the listener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

    }

    @Override
    protected void findViews(View root) {
        whiteButton = root.findViewById(R.id.btnWhite);
        redButton = root.findViewById(R.id.btnRed);
        blueButton = root.findViewById(R.id.btnBlue);
        cancelButton = root.findViewById(R.id.btnCancel);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_color;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
  public   boolean shouldDimBackground() {
        return false;
    }

}
