package recording;

import android.content.Context;
import android.media.AudioManager;

/**
 * Follows the app's voice recordings: while one runs it holds transient audio focus, so other
 * players pause and do not end up in the recording; stopping gives the focus back.
 */
public class RecordStatusManager {
    private static RecordStatusManager instance;
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
    };

    private RecordStatusManager(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized RecordStatusManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecordStatusManager(context);
        }
        return instance;
    }

    public void onRecordStart() {
        if (audioManager != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public void onRecordStop() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }
}
