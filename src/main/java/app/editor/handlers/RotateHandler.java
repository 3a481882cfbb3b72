/*
 * Rotates the video clip of an asset by a fixed step at the current time, then refreshes the
 * timeline and its overlays. rotateLeft passes 45 and rotateRight passes -45 as the delta to
 * ViewUtils.rotateClip.
 */
package app.editor.handlers;

import com.aldatro.video.model.RebuildAllKeyframeView;
import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.meicam.sdk.NvsVideoClip;

import app.editor2.ViewUtils;

import editor.EditorContext;

import timeline.EditorListener;
import timeline.TimelinePresenter;

public class RotateHandler<T extends EditorListener> extends TimelineEditHandler<T> {
	public RotateHandler(EditorContext editorContext, TimelinePresenter<T> presenter) {
		super(editorContext, presenter);
	}

	private void rotateAsset(float delta, MediaAsset item) {
		NvsVideoClip clip = getTimelineController().getVideoClip(item);
		boolean isOK = false;
		if (clip != null) {
			isOK = ViewUtils.rotateClip(clip, getCurrentTime(), item, delta, editorContext.getEditor().resolveAssetSize(item));
		}
		// The asset is refreshed even when no clip is found or the rotation fails; only a success
		// rebuilds the asset's keyframes and all keyframe views.
		getTimelineController().refreshAsset(item);
		if (isOK) {
			timelineLayout.updateKeyFrameForAsset(item);
			getEventBus().post(new RebuildAllKeyframeView());
		} else {
			timelineLayout.refreshKeyFrames();
		}
		resetEditor();
		getEventBus().post(new RefreshRectPositionEvent());
	}

	public void rotateLeft(MediaAsset media) {
		if (media == null)return;
		reportEdit("左转");
		rotateAsset(45, media);
	}

	public void rotateRight(MediaAsset media) {
		if (media == null)return;
		reportEdit("右转");
		rotateAsset(-45, media);
	}
}
