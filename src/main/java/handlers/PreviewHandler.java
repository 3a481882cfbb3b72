package handlers;

import android.widget.RelativeLayout;

import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;

import app.editor.TemplateEditor;
import editor.EditorContext;
import timeline.TimelinePresenter;

/**
 * Preview of the selected main-track clip (CropHandler's action 111): selects the clip and plays
 * its range on the timeline once. It shows no panel of its own.
 */
public class PreviewHandler<T> extends TimelineEditHandler<T> {

    public PreviewHandler(EditorContext context, RelativeLayout parentLayout, TimelinePresenter<T> presenter) {
        super(context, parentLayout, presenter);
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        TemplateEditor templateEditor = editorContext.getEditor();
        MediaAsset asset = getSelectedAsset();
        if (templateEditor == null || asset == null) {
            return;
        }
        TimeRange timeRange = templateEditor.getAssetTimeRange(asset);
        templateEditor.playTimeline(timeRange.getStartTimeL(), timeRange.getEndTimeL());
    }
}
