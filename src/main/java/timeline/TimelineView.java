package timeline;

import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.editor.preview.TimelinePlayerBase;

import com.aldatro.video.model.EnumCenterItemType;

/**
 * Views a timeline host exposes. It also receives player callbacks through
 * TimelinePlayerBase.PlaybackListener. A host without a view or notice (a preview-only or cover
 * screen) leaves it out: the defaults give no view and ignore the notice.
 */
public interface TimelineView extends TimelinePlayerBase.PlaybackListener {
    /**
     * Returns the container for the given centre item type.
     */
    default ViewGroup getCenterView(EnumCenterItemType enumCenterItemType) {
        return null;
    }

    default RelativeLayout getTimelineView() {
        return null;
    }

    default void refreshLayout() {
    }

    default void setTimeRange(long start, long end) {
    }

    default ScrollView getScrollView() {
        return null;
    }

    default RelativeLayout getBottomBar() {
        return null;
    }

    default RelativeLayout getToolbar() {
        return null;
    }

}
