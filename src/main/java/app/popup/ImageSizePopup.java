/*
 * Offers five fixed size presets plus a cancel button. Each preset button sends a label string
 * with a width and height to SizeListener and then closes the popup. Buttons are looked up by id
 * in findViews and wired in bindListeners, so findViews has to run first. With a null listener the
 * preset buttons only dismiss.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class ImageSizePopup extends BasePopup {
    public interface SizeListener {
        /**
         * sizeInc receives the preset's label string; width and height are passed exactly as
         * hard-coded per button, for example 110 and 160 for the first preset.
         */
        void onSizeSelected(String sizeInc, int width, int height);
    }

    /**
     * Package-private, so other classes in app.popup can reach them; assigned only in findViews.
     */
    Button smallOneInchButton;
    Button oneInchButton;
    Button bigOneInchButton;
    Button smallTwoInchButton;
    Button twoInchButton;
    Button cancelButton;

    /**
     * Fixed at construction and never replaced.
     */
    private SizeListener listener;

    public ImageSizePopup(Context context, SizeListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_image_size;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void bindListeners() {
        smallOneInchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike EmoPopup, the listener is notified before dismiss(), so the callback runs
                // while this popup is still showing; every preset below keeps that order.
                if (listener != null) {
                    listener.onSizeSelected("小1寸", 110, 160);
                }
                dismiss();
            }
        });

        oneInchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSizeSelected("1寸", 125, 175);
                }
                dismiss();
            }
        });

        bigOneInchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSizeSelected("大1寸", 165, 240);
                }
                dismiss();
            }
        });

        smallTwoInchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSizeSelected("小2寸", 175, 225);
                }
                dismiss();
            }
        });

        twoInchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSizeSelected("2寸", 175, 250);
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses and never reaches the listener.
                dismiss();
            }
        });
    }

    @Override
    protected void findViews(View contentView) {
        // Ids btnSmall1 through btn2 map in order to the five preset fields; a mismatched id would
        // change which size a button reports.
        smallOneInchButton = contentView.findViewById(R.id.btnSmall1);
        oneInchButton = contentView.findViewById(R.id.btn1);
        bigOneInchButton = contentView.findViewById(R.id.btnBig1);
        smallTwoInchButton = contentView.findViewById(R.id.btnSmall2);
        twoInchButton = contentView.findViewById(R.id.btn2);
        cancelButton = contentView.findViewById(R.id.btnCancel);
    }
}
