package playback;

import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.aldatro.video.model.EnumCenterItemType;

/**
 * The host of the puzzle editors (PuzzleActivity, PuzzleImgActivity). A host gives the layout for
 * the edit panels and overrides the notices it shows; the presenters' timeline calls are answered
 * here from those: panels go into getEditParent, a new time range is a seek notice, a layout
 * refresh is a drag-layer refresh. The puzzle screens have no centre tracks, scroll view or tool
 * bar.
 */
public interface PlaybackListener extends timeline.PlaybackListener {
    RelativeLayout getEditParent();

    default void onSeekChanged(long duration, long position) {
    }

    default void onPlaybackRangeUpdated(long duration, long position) {
    }

    default void onRefreshDragLayer() {
    }

    default void onDragVisibilityChanged() {
    }

    default void onPlaybackStopped() {
    }

    default void onPlaybackFinished() {
    }

    @Override
    default void onPlaybackEnded() {
        onPlaybackFinished();
    }

    @Override
    default void onPlayStateChanged() {
    }

    @Override
    default RelativeLayout getTimelineView() {
        return getEditParent();
    }

    @Override
    default RelativeLayout getTrackContainer() {
        return getEditParent();
    }

    @Override
    default RelativeLayout getBottomBar() {
        return getEditParent();
    }

    @Override
    default void setTimeRange(long duration, long position) {
        onSeekChanged(duration, position);
        onPlaybackRangeUpdated(duration, position);
    }

    @Override
    default void updateDuration(long duration, long position) {
        setTimeRange(duration, position);
    }

    @Override
    default void refreshLayout() {
        onRefreshDragLayer();
        onDragVisibilityChanged();
    }

    @Override
    default void onCompositionChanged() {
        refreshLayout();
    }

    @Override
    default void onPlaybackReset() {
        onPlaybackStopped();
    }

    @Override
    default ViewGroup getCenterView(EnumCenterItemType enumCenterItemType) {
        return null;
    }

    @Override
    default ScrollView getScrollView() {
        return null;
    }

    @Override
    default RelativeLayout getToolbar() {
        return null;
    }
}
