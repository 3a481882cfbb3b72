/*
 * Reverses a video asset by converting it into a reversed copy, or undoes a reversal, then points
 * the selected asset at the resulting file. The constructor registers the handler as the listener
 * of the ConvertFileManager instance from getInstance. That instance's onProgress and onFinish
 * calls drive the progress dialog created in reverseAsset. A reversed copy already on disk with a
 * positive duration is reused without converting.
 */
package app.editor.handlers;

import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.meicam.sdk.NvsAVFileInfo;

import app.editor2.ConvertFileManager;
import app.editor2.ViewUtils;

import java.io.File;

import util.KeyboardUtils;

import editor.EditorContext;

import dialog.ProgressDialog;

import timeline.TimelinePresenter;

public class ReverseHandler<T> extends TimelineEditHandler<T> implements ConvertFileManager.ConvertListener {
	private final ConvertFileManager reverser = ConvertFileManager.getInstance();
	private ProgressDialog reverseProgressDialog;

	public ReverseHandler(EditorContext editorContext, TimelinePresenter<T> presenter) {
		super(editorContext, presenter);
		reverser.setListener(this);
	}

	@Override
	public void onFinish(String outputPath, boolean isOK) {
		if (isOK) {
			applyReversedPath(outputPath);
			getActivity().showToast("倒放完成");
		} else {
			getActivity().showToast("倒放失败，请重试");
			// A failed conversion deletes the file at the asset's reversed path, so the next
			// attempt does not find it.
			deleteReversedFile();
		}
		if (reverseProgressDialog != null) {
			reverseProgressDialog.dismiss();
			reverseProgressDialog = null;
		}

	}

	private void applyReversedPath(String outputPath) {
		// The dialog is dismissed here too, because the reuse paths in reverseAsset call this
		// method without going through onFinish.
		if (reverseProgressDialog != null) {
			reverseProgressDialog.dismiss();
			reverseProgressDialog = null;
		}
		if (getSelectedAsset() == null)return;
		reportEdit("倒放");
		getSelectedAsset().setRealPath(outputPath, getComposition().editorDirectory, MediaAsset.AssetType.Asset);
		stopAndReset();
	}

	private void deleteReversedFile() {
		String reversedUrl = getComposition().getReversedUrl(getSelectedAsset());
		new File(reversedUrl).delete();
	}

	@Override
	public void onProgress(float progress) {
		if (reverseProgressDialog != null) {
			// Progress is truncated to a whole number and shown out of 100; e.g. 42.7 shows as
			// 42/100.
			int num = (int) progress;
			reverseProgressDialog.setProgress(num, 100, num + "/100");
		}
	}

	public void reverseAsset(MediaAsset asset) {
		if (asset == null) return;
		if (reverseProgressDialog == null) {
			reverseProgressDialog = KeyboardUtils.createProgressDialog(getActivity());
		}
		String assetUrl = getComposition().getUrl(asset);
		// An asset already using its reversed copy is switched back to the path without the
		// marker, with no conversion.
		if (assetUrl.contains("@reversed")) {
			applyReversedPath(assetUrl.replace("@reversed", ""));
		} else {
			String reversedUrl = getComposition().getReversedUrl(asset);
			if (new File(reversedUrl).exists()) {
				NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(reversedUrl);
				if (fileInfo != null && fileInfo.getDuration() > 0) {
					applyReversedPath(reversedUrl);
				} else {
					reverser.convertVideoFile(assetUrl.replace("@reversed", ""), reversedUrl);
				}
			} else {
				reverser.convertVideoFile(assetUrl.replace("@reversed", ""), reversedUrl);
			}

		}
	}
}
