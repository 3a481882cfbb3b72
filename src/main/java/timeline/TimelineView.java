package timeline;

import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.editor.preview.TimelinePlayerBase;

import com.aldatro.video.model.EnumCenterItemType;

/**
 * Views a timeline host exposes. It also receives player callbacks through
 * TimelinePlayerBase.PlaybackListener.
 */
public interface TimelineView extends TimelinePlayerBase.PlaybackListener {
    /**
     * Returns the container for the given centre item type.
     */
    ViewGroup getCenterView(EnumCenterItemType enumCenterItemType);

    RelativeLayout getTimelineView();

    void refreshLayout();

    void setTimeRange(long start, long end);

    ScrollView getScrollView();

    RelativeLayout getBottomBar();

    RelativeLayout getToolbar();

}
