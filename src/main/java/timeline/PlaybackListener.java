package timeline;

/**
 * A timeline view that is notified when the play state changes.
 */
public interface PlaybackListener extends TimelineView {
    void onPlayStateChanged();
}
