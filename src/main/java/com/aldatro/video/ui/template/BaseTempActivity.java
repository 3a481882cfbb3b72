package com.aldatro.video.ui.template;

import android.annotation.SuppressLint;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.editor.TemplateEditor;
import app.editor.VideoTextEditor;
import app.editor2.ViewUtils;

import butterknife.BindView;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.ui.edit.view.DragLayout;
import com.aldatro.video.ui.edit.view.TransformView;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsTimelineVideoFx;

import timeline.TrackListener;

/**
 * Base of the template editing screens. It holds the template composition, the engine timeline
 * built from it (timelineEditor) and the text panel, and frames the selected text with the drag
 * layer over the preview. The frame only shows where the text is; template texts are not moved.
 */
public class BaseTempActivity extends JFTBaseActivity {
    @BindView(R.id.liveWindow)
    NvsLiveWindowExt mLiveWindow;
    @BindView(R.id.rl_drag_parent)
    TransformView rlDragParent;
    @BindView(R.id.dragLayout)
    DragLayout dragLayout;

    protected TemplateMediaAssetsComposition composition;
    protected TemplateEditor timelineEditor;
    protected VideoTextEditor<TrackListener> textPanel;
    /**
     * The text framed by the drag layer, or null.
     */
    protected VideoTextEntity selectedEntity;

    /**
     * Places the frame over the text as it is shown at the playhead. Text with no effect on the
     * timeline gets no frame.
     */
    protected void refreshEntityView(VideoTextEntity entity) {
        NvsTimelineVideoFx fx = timelineEditor.getTimelineFx(entity);
        if (fx == null) return;
        ViewUtils.updateTextBox(fx, timelineEditor.getCurrentPosition(), composition.editorDirectory, entity, dragLayout, new Size(mLiveWindow.getWidth(), mLiveWindow.getHeight()));
    }

    /**
     * The drag layer covers the edit canvas and stays hidden until a text is selected. It has no
     * delete or rotate controls and lets touches it does not use reach the preview.
     */
    protected void setupDragLayer(Size canvasSize) {
        dragLayout.setViewSize(canvasSize);
        dragLayout.setCanMove(false);
        dragLayout.setControlsVisible(false);
        showFrame(null);
    }

    /**
     * A tap on the preview frames and opens the replaceable text under it that is shown at the
     * playhead; a tap elsewhere clears the frame.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void setupTouchHandling(RelativeLayout previewLayout) {
        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onPreviewTap(new Point(e.getX(), e.getY()));
                return true;
            }
        });
        previewLayout.setOnTouchListener((v, event) -> detector.onTouchEvent(event) || true);
    }

    /**
     * Before play or pause: closes the open text edit views and clears the frame, which would not
     * follow the text while playing.
     */
    protected void prepareTogglePlay() {
        textPanel.releaseHandlers();
        showFrame(null);
    }

    private void onPreviewTap(Point point) {
        if (composition == null || textPanel == null) return;
        long time = timelineEditor.getCurrentPosition();
        VideoTextEntity entity = ViewUtils.findTextAt(composition.getReplaceableTextEntity(), point,
                new Size(mLiveWindow.getWidth(), mLiveWindow.getHeight()), composition.editorDirectory, new ViewUtils.ClipRangeFilter() {
                    @Override
                    public boolean isInRange(Object item) {
                        TimeRange range = timelineEditor.getTextTimeRange((VideoTextEntity) item);
                        return range.getStartTimeL() <= time && range.getEndTimeL() >= time;
                    }
                });
        showFrame(entity);
        if (entity != null) textPanel.selectTextEntity(entity);
    }

    private void showFrame(VideoTextEntity entity) {
        selectedEntity = entity;
        int visibility = entity != null ? View.VISIBLE : View.INVISIBLE;
        dragLayout.setVisibility(visibility);
        rlDragParent.setVisibility(visibility);
        if (entity != null) refreshEntityView(entity);
    }

    /**
     * A text edit that moved or resized the text moves the frame with it.
     */
    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        if (event instanceof RefreshRectPositionEvent && selectedEntity != null && timelineEditor != null) {
            refreshEntityView(selectedEntity);
        }
    }
}
