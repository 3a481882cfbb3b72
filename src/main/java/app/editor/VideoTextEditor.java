/*
 * Wraps a timeline player for text editing with two child handlers built on the player's timeline
 * view and added to childHandlers: one for entities where hasPag is true and one for the rest.
 * selectTextEntity routes an entity to one of them. releaseHandlers releases only those currently
 * showing a content view, and release tears down the player and every child handler.
 */
package app.editor;

import android.util.Size;
import android.widget.RelativeLayout;

import app.editor.preview.TimelinePlayerBase;

import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.PagTextHandler;
import com.aldatro.video.ui.edit.handler.TextEditHandler;
import com.aldatro.video.ui.edit.handler.TextEditHandler.TextEditListener;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.meicam.sdk.NvsLiveWindowExt;

import editor.EditorContext;
import timeline.EditorListener;
import timeline.TrackListener;
import app.editor.TemplateEditor;

/**
 * 视频文字编辑器封装
 */
public class VideoTextEditor<T extends TrackListener> extends TimelinePlayerBase<T, TemplateEditor> {
    private TextEditHandler<TextEditListener> textHandler;
    private PagTextHandler<Object> pagHandler;

    public VideoTextEditor(EditorContext context, TemplateEditor project, NvsLiveWindowExt liveWindowExt, RelativeLayout containerView, TimelineEditorLayout layout, Size miniSize, Size editSize, T listener) {
        super(context, project, liveWindowExt, containerView, layout, miniSize, editSize, listener);
        // The listener methods are empty, and so is the second handler's listener, so add, update
        // and remove events are not acted on here.
        textHandler = new TextEditHandler<>(editorContext, editTarget.getTimelineView(), createEditCallback(new TextEditListener() {
            @Override
            public void updateEntity(VideoTextEntity entity) {
            }

            @Override
            public void addEntity(VideoTextEntity entity) {
            }

            @Override
            public void removeEntity(VideoTextEntity entity) {
            }
        }));
        childHandlers.add(textHandler);
        pagHandler = new PagTextHandler<>(editorContext, editTarget.getTimelineView(), createEditCallback(new EditorListener() {
        }));
        childHandlers.add(pagHandler);
    }

    public void releaseHandlers() {
        if (textHandler != null && textHandler.hasContentView()) {
            textHandler.release();
        }
        if (pagHandler != null && pagHandler.hasContentView()) {
            pagHandler.release();
        }

    }

    public void selectTextEntity(VideoTextEntity entity) {
        // Null is ignored; if the matching handler already shows a content view, the call does
        // nothing instead of rebinding. The second handler also receives textHandler.
        if (entity == null) return;
        if (entity.hasPag()) {
            if (pagHandler.hasContentView()) return;
            pagHandler.bindAsset(new SelectedAsset(entity), textHandler);
        } else {
            if (textHandler.hasContentView()) return;
            textHandler.showEditView(new SelectedAsset(entity));
        }
    }

    @Override
    public void release() {
        // Children are released after the base release and the list is cleared, so a second call
        // releases none of them again.
        super.release();
        for (TimelineEditHandler<?> childHandler : childHandlers) {
            childHandler.release();
        }
        childHandlers.clear();
    }
}
