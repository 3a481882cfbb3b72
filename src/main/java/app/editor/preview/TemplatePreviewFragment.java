/*
 * Plays a template composition for preview. It builds a TemplateEditor over the given composition
 * and hands it to TimelinePlayerBase, which owns playback, the engine callbacks and teardown. Its
 * only child handler is an AssetEditHandler whose click callback does nothing, so clicks on assets
 * change no state.
 */
package app.editor.preview;

import android.util.Size;
import android.widget.RelativeLayout;

import app.editor.TemplateEditor;

import com.aldatro.video.ui.edit.handler.AssetEditHandler;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.meicam.sdk.NvsLiveWindowExt;

import editor.EditorContext;

import timeline.TimelineView;

/**
 * T is the host; the base class registers it as the compositor's playback listener and as the
 * target of playback callbacks.
 */
public class TemplatePreviewFragment<T extends TemplatePreviewFragment.TemplatePreviewListener> extends TimelinePlayerBase<T, TemplateEditor> {
    private AssetEditHandler<AssetEditHandler.AssetClickListener> handler;

    public TemplatePreviewFragment(EditorContext editorContext, NvsLiveWindowExt liveWindow, RelativeLayout canvasContainer, TimelineEditorLayout timelineView, TemplateMediaAssetsComposition compostion, Size previewSize, Size canvasSize, T editTarget) {
        super(editorContext, new TemplateEditor(editorContext.getContext(), compostion, liveWindow, canvasContainer, canvasSize), liveWindow, canvasContainer, timelineView, previewSize, canvasSize, editTarget);

        // Registered in childHandlers so that base-class lookups such as findHandler and
        // getHandlers can see it.
        childHandlers.add(handler = new AssetEditHandler<>(this.editorContext, createEditCallback(new AssetEditHandler.AssetClickListener() {
            @Override
            public void onAssetClick(MediaAsset asset, int pos) {
            }
        })));
    }

    public interface TemplatePreviewListener extends TimelineView {
    }
}
