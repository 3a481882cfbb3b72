/*
 * Drives a two-panel popup: a preview panel with back, void, share, delete and cancel buttons, and
 * a share panel with its own back and void buttons. updateVisibility shows the popup at the
 * bottom, records which optional actions exist and resets to the preview panel. Tapping share
 * swaps the panels and reuses the recorded flags. Every click goes through the single onClick
 * switch, which dismisses and forwards to the listener only when one is set, while cancel
 * dismisses regardless.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

import log.Logger;

public class AudioSeparatePopup extends BasePopup {

    private ViewGroup previewLayout;
    private ViewGroup shareLayout;
    private Button backButton;
    private Button voidButton;
    private Button shareButton;
    private Button deleteButton;
    private Button cancelButton;
    private Button shareBackButton;
    private Button shareVoidButton;
    /**
     * Set by updateVisibility so the share panel can mirror the preview panel's back and void
     * buttons; both start false until the first updateVisibility call.
     */
    private boolean backVisible;
    private boolean voidVisible;
    private AudioSeparateListener listener;

    public AudioSeparatePopup(Context context, AudioSeparateListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void bindListeners() {
        // Intentionally empty; listeners are set in findViews
    }

    @Override
    protected void findViews(View view) {
        backButton = view.findViewById(R.id.btnBack);
        voidButton = view.findViewById(R.id.btnVoid);
        shareButton = view.findViewById(R.id.btnShare);
        deleteButton = view.findViewById(R.id.btnDelete);
        cancelButton = view.findViewById(R.id.btnCancel);

        shareBackButton = view.findViewById(R.id.btnShareBack);
        shareVoidButton = view.findViewById(R.id.btnShareVoid);

        previewLayout = view.findViewById(R.id.ll_preview);
        shareLayout = view.findViewById(R.id.ll_share);

        // Each button and both panels use this popup as their click listener, so all taps are
        // routed by view id in onClick; the two panel layouts match no case and only reach
        // super.onClick.
        backButton.setOnClickListener(this);
        voidButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareVoidButton.setOnClickListener(this);
        shareBackButton.setOnClickListener(this);
        
        previewLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onViewReady() {
        // Intentionally empty
    }

    /**
     * 刷新当前界面
     */
    public void updateVisibility(int location, boolean back, boolean hasVoid) {
        // Any exception from showing the popup or touching its views is logged with the inherited
        // tag instead of reaching the caller.
        try {
            super.showAtBottom(location);
            backVisible = back;
            voidVisible = hasVoid;
            backButton.setVisibility(back ? View.VISIBLE : View.GONE);
            voidButton.setVisibility(hasVoid ? View.VISIBLE : View.GONE);
            // Each call resets to the preview panel, so a popup last left on the share panel
            // reopens on preview.
            previewLayout.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnBack:
                // With a null listener the tap is ignored and the popup stays open; only cancel
                // dismisses unconditionally.
                if (listener != null) {
                    dismiss();
                    listener.onBack();
                }
                break;
            case R.id.btnVoid:
                if (listener != null) {
                    dismiss();
                    listener.onVoid();
                }
                break;
            case R.id.btnShare:
                previewLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.VISIBLE);
                // Example: after updateVisibility(loc, true, false), tapping share shows the back
                // button in the share panel and hides the void one.
                shareBackButton.setVisibility(backVisible ? View.VISIBLE : View.GONE);
                shareVoidButton.setVisibility(voidVisible ? View.VISIBLE : View.GONE);
                break;
            case R.id.btnShareBack:
                if (listener != null) {
                    dismiss();
                    listener.onShareBack();
                }
                break;
            case R.id.btnShareVoid:
                if (listener != null) {
                    dismiss();
                    listener.onShareVoid();
                }
                break;
            case R.id.btnDelete:
                if (listener != null) {
                    dismiss();
                    listener.delete();
                }
                break;
            case R.id.btnCancel:
                dismiss();
                break;
        }
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_audio_separate;
    }

    public interface AudioSeparateListener {
        void onBack();

        void onVoid();

        void onShareVoid();

        void onShareBack();

        void delete();
    }
}
