/*
 * Toggles the horizontal or vertical flip flag in a media asset's metadata and reports the edit.
 * It then has the timeline refresh the asset, resets the editor, and posts a
 * RefreshRectPositionEvent on the event bus.
 */
package app.editor.handlers;

import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAsset;

import editor.EditorContext;

import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * Mirrors the selected asset: each call toggles its horizontal or vertical flip, which the clip's
 * "flip" fx draws.
 */
public class FlipHandler<T extends EditorListener> extends TimelineEditHandler<T> {
	public FlipHandler(EditorContext editorContext, TimelinePresenter<T> presenter) {
		super(editorContext, presenter);
	}

	public void flipHorizontal(MediaAsset media) {
		// A null asset is ignored, so nothing is reported or posted.
		if (media == null) return;
		reportEdit("水平翻转");
		media.metadata.flipX = !media.metadata.flipX;
		applyFlip(media);
	}

	/**
	 * Each call toggles the vertical flag, so two calls bring the asset back.
	 */
	public void flipVertical(MediaAsset media) {
		if (media == null) return;
		reportEdit("垂直翻转");
		media.metadata.flipY = !media.metadata.flipY;
		applyFlip(media);
	}

	/**
	 * The steps run in order: refresh the asset on the timeline, reset the editor, then post the
	 * event so subscribers see the new state.
	 */
	private void applyFlip(MediaAsset media) {
		getTimelineController().refreshAsset(media);
		resetEditor();
		getEventBus().post(new RefreshRectPositionEvent());
	}
}
