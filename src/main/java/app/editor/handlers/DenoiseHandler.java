/*
 * Toggles noise reduction for one attached music track and shows the state as a checkbox icon.
 * bindAsset must run first: it stores the track, finds the icon and wires the click row. A click
 * switches noise reduction off when it is on. When it is off, the click reuses an existing file at
 * the track's denoise path or asks HmsAudioEditor to produce one, and records the output path on
 * success. Every change goes to the timeline controller, refreshes the icon and posts a preview of
 * the track from its in point.
 */
package app.editor.handlers;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.PreviewTimelineEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.widget.LoadingDialog;
import com.meicam.sdk.NvsClip;

import hms.HmsAudioEditor;

import java.io.File;

import editor.EditorContext;

import timeline.TimelinePresenter;

public class DenoiseHandler<T> extends TimelineEditHandler<T> {
	private ImageView denoiseIcon;
	private MediaAssetsComposition.AttachedMusic attachedMusic;
	private LoadingDialog denoiseHelper = new LoadingDialog(getActivity());

	public DenoiseHandler(EditorContext editorContext, RelativeLayout root, TimelinePresenter<T> presenter) {
		super(editorContext, root, presenter);
	}


	private void requestDenoise() {
		// Does nothing until bindAsset has set the track.
		if (attachedMusic == null)return;
		String inputPath = getComposition().getUrl(attachedMusic);
		HmsAudioEditor.getInstance().applyNoiseReduction(getActivity(), inputPath, new HmsAudioEditor.ResultCallback() {
			@Override
			public void onSuccess(String outputPath) {
				// The flag and the output path are set before updateAttachedMusic so the
				// controller sees the denoised file.
				attachedMusic.denoise = true;
				attachedMusic.music.denoiseUrl = outputPath;
				getTimelineController().updateAttachedMusic(attachedMusic);
				refreshDenoiseIcon();
				refreshTimeline();
			}

			@Override
			public void onFinished() {
				getActivity().showToast("降噪失败");
			}
		});

	}

	private void onDenoiseClick(View view) {
		if (attachedMusic == null)return;
		if (!attachedMusic.denoise) {
			File destFile = new File(attachedMusic.music.denoiseUrl);
			// A result already on disk is reused without calling the audio editor again.
			if (destFile.exists()) {
				attachedMusic.denoise = true;
				getTimelineController().updateAttachedMusic(attachedMusic);
				refreshDenoiseIcon();
				refreshTimeline();
			} else {
				requestDenoise();
			}
		} else {
			attachedMusic.denoise = false;
			getTimelineController().updateAttachedMusic(attachedMusic);
			refreshDenoiseIcon();
			refreshTimeline();
		}
	}

	private void refreshTimeline() {
		NvsClip clip = getTimelineController().getAudioClip(attachedMusic);
		if (clip == null)return;
		// Previews 3000000 units from the clip start, in the same units as the clip's in point;
		// skipped when the track has no clip.
		getEventBus().post(new PreviewTimelineEvent(clip.getInPoint(), 3000000L));
	}

	private void refreshDenoiseIcon() {
		if (attachedMusic == null)return;
		denoiseIcon.setImageResource(attachedMusic.denoise ? R.drawable.icon_checkbox_selected : R.drawable.icon_checkbox_default);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.denoise_handler_layout;
	}

	public void bindAsset(SelectedAsset value, MediaAssetsComposition.AttachedMusic attachedMusic) {
		super.showEditView(value);
		this.attachedMusic = attachedMusic;
		denoiseIcon = contentView.findViewById(R.id.iv_denoise);
		refreshDenoiseIcon();
		contentView.findViewById(R.id.ll_denoise).setOnClickListener(this::onDenoiseClick);
	}
}
