package timeline;

import android.widget.RelativeLayout;

/**
 * A timeline view that is notified when the play state changes.
 */
public interface PlaybackListener extends TimelineView {
    void onPlayStateChanged();

    /** The layout the presenter's handlers put their panels in. */
    RelativeLayout getTrackContainer();

    void onCompositionChanged();

    void onPlaybackReset();

    void updateDuration(long duration, long position);
}
