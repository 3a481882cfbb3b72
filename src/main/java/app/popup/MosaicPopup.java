/*
 * Offers three mosaic effects plus cancel. Each effect button calls dismiss() and then passes the
 * matching MosaicLayer.MosaicType (blur, pixellate or crystallize) to the listener if one was
 * given, while cancel only dismisses. findViews also sets a semi-transparent black mask and looks
 * up the buttons that bindListeners depends on.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.MosaicLayer;

public class MosaicPopup extends BasePopup {

    private Button pixellateButton;
    private Button blurButton;
    private Button cancelButton;
    private Button crystallizeButton;
    /**
     * May be null: every handler checks it, so with a null listener the effect buttons just close
     * the popup.
     */
    private final MosaicListener listener;

    public MosaicPopup(Context context, MosaicListener listener) {
        super(context);
        this.listener = listener;
    }

    private void onBlurClicked(View view) {
        // Dismissing before the callback means the popup is dismissed when the listener reacts,
        // and it is dismissed even when the listener is null.
        dismiss();
        if (listener != null) {
            listener.onMosaicSelected(MosaicLayer.MosaicType.blur);
        }
    }

    private void onPixellateClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onMosaicSelected(MosaicLayer.MosaicType.pixellate);
        }
    }

    private void onCrystallizeClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onMosaicSelected(MosaicLayer.MosaicType.crystallize);
        }
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    @Override
    protected void bindListeners() {
        pixellateButton.setOnClickListener(this::onPixellateClicked);
        blurButton.setOnClickListener(this::onBlurClicked);
        crystallizeButton.setOnClickListener(this::onCrystallizeClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    @Override
    protected void findViews(View view) {
        pixellateButton = view.findViewById(R.id.pixellate);
        blurButton = view.findViewById(R.id.blur);
        crystallizeButton = view.findViewById(R.id.crystallize);
        cancelButton = view.findViewById(R.id.btnCancel);
        // Mask is black at alpha 0x7F, about half opacity.
        setMaskColor(Color.parseColor("#7F000000"));
    }

    @Override
    protected void onViewReady() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_mosaic;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    public interface MosaicListener {
        void onMosaicSelected(MosaicLayer.MosaicType type);
    }
}
