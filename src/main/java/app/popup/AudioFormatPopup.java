/*
 * Shows a layout with three audio format buttons and a cancel button. Each format button calls
 * dismiss() and then reports a fixed lowercase extension string ("mp3", "m4a" or "wav") to the
 * listener given at construction, while cancel only dismisses. findViews fills the button fields
 * that bindListeners reads, so findViews has to run first.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class AudioFormatPopup extends BasePopup {

    private Button mp3Button;
    private Button m4aButton;
    private Button cancelButton;
    private Button wavButton;
    private AudioFormatListener listener;

    /**
     * The listener is stored without a null check and every format handler calls it directly, so
     * it must be non-null or a format tap throws a NullPointerException.
     */
    public AudioFormatPopup(Context context, AudioFormatListener listener) {
        super(context);
        this.listener = listener;
    }

    private void onMp3Clicked(View v) {
        dismiss();
        // Dismissal comes before the callback, so a listener that opens another popup does so
        // after dismiss() has been called on this one.
        listener.onFormatSelected("mp3");
    }

    private void onM4aClicked(View v) {
        dismiss();
        listener.onFormatSelected("m4a");
    }

    private void onWavClicked(View v) {
        dismiss();
        listener.onFormatSelected("wav");
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    @Override
    protected void bindListeners() {
        mp3Button.setOnClickListener(this::onMp3Clicked);
        m4aButton.setOnClickListener(this::onM4aClicked);
        wavButton.setOnClickListener(this::onWavClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    @Override
    protected void findViews(View view) {
        mp3Button = view.findViewById(R.id.mp3);
        m4aButton = view.findViewById(R.id.m4a);
        cancelButton = view.findViewById(R.id.btnCancel);
        wavButton = view.findViewById(R.id.wav);
    }

    @Override
    protected void onViewReady() {
        // No specific view ready logic needed for this popup
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_audio_format;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    public interface AudioFormatListener {
        void onFormatSelected(String format);
    }
}
