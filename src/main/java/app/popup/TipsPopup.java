/*
 * Shows a tip with an action button and a cancel button. The action button (albumButton) closes
 * the popup and calls TipsListener.onAction; cancel only closes it. cameraButton holds text but
 * gets no click handler.
 */
package app.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class TipsPopup extends BasePopup {
    public interface TipsListener {
        void onAction();
    }

    /**
     * May be null; the action tap then only dismisses.
     */
    private TipsListener listener;
    private Button cameraButton;
    private Button albumButton;
    private Button cancelButton;

    public TipsPopup(Context context, TipsListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * title goes to cameraButton and content to albumButton, but only when cameraButton has
     * already been found and title is non-empty. Otherwise the layout's own texts stay and content
     * is ignored.
     */
    public TipsPopup(Context context, String title, String content, TipsListener listener) {
        super(context);
        if (cameraButton != null) {
            if (!TextUtils.isEmpty(title)) {
                cameraButton.setText(title);
                albumButton.setText(content);
            }
        }
        this.listener = listener;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_tips;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void bindListeners() {
        // Only albumButton reaches the listener; it is dismissed first, then notified.
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAction();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void findViews(View contentView) {
        cameraButton = contentView.findViewById(R.id.btnCamera);
        albumButton = contentView.findViewById(R.id.btnAlbum);
        cancelButton = contentView.findViewById(R.id.btnCancel);
    }
}
