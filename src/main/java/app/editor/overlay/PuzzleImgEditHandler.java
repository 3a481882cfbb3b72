/*
 * Wires the puzzle-image control bar's buttons to edits on the shape mode currently selected in
 * the ConfigManager singleton. Most actions read that shape, change its rotation, flip flags or
 * file path, then call resetEditor so the preview is rebuilt; when no shape is selected they do
 * nothing. Cropping takes two steps: cropShape launches the crop screen with request code 10021,
 * and dispatchActivityResult applies the file it returns. Delete goes to the current edit target
 * instead, and showShapeEditor and hideShapeEditor only toggle the bar's visibility.
 */
package app.editor.overlay;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.model.PuzzleImgModel;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.puzzleimg.widget.PuzzleImgSwitchView;
import com.aldatro.video.utils.ScreenUtils;

import org.greenrobot.eventbus.EventBus;

import app.file.FileUtil;

import java.io.File;
import java.util.List;

import log.Logger;

import config.ConfigManager;

import editor.EditorContext;

import app.editor2.CropUtils;
import app.editor2.ViewUtils;

import util.HashUtils;

import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * T is bounded by Deletable so that deleteShape can ask the current edit target to remove itself.
 */
public class PuzzleImgEditHandler<T extends PuzzleImgEditHandler.Deletable> extends TimelineEditHandler<T> {
    /**
     * Parent of every button looked up in the constructor; its visibility is the only thing
     * showShapeEditor and hideShapeEditor change.
     */
    private ViewGroup controlLayout;
    private View cropView;
    private View deleteView;
    private View horView;
    private View photoView;
    private View rotationView;
    private View switchView;
    /**
     * Container over the preview that temporarily hosts the shape switcher overlay until a target
     * shape is tapped.
     */
    private ViewGroup videoLayout;
    private View verView;

    /**
     * Contract for edit targets that the delete button can remove; delete() is the only method
     * this handler calls on it.
     */
    public interface Deletable extends EditorListener {
        void delete();
    }

    /**
     * Both containers are looked up in the activity's view tree, so the activity must already have
     * layout_control and rl_video in place before this runs. Each button gets the shared click
     * effect first and then a listener that forwards to its private handler.
     */
    public PuzzleImgEditHandler(EditorContext editorContext, RelativeLayout relativeLayout, TimelinePresenter<T> timelineController) {
        super(editorContext, relativeLayout, timelineController);
        this.controlLayout = (ViewGroup) getActivity().findViewById(R.id.layout_control);
        this.videoLayout = (ViewGroup) getActivity().findViewById(R.id.rl_video);
        View switchButton = this.controlLayout.findViewById(R.id.iv_switch);
        this.switchView = switchButton;
        ViewUtils.addClickEffect(switchButton);
        this.switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PuzzleImgEditHandler.this.onSwitchClick(view);
            }
        });
        View verButton = this.controlLayout.findViewById(R.id.iv_ver);
        this.verView = verButton;
        ViewUtils.addClickEffect(verButton);
        this.verView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PuzzleImgEditHandler.this.onFlipVerticalClick(view);
            }
        });
        View horButton = this.controlLayout.findViewById(R.id.iv_hor);
        this.horView = horButton;
        ViewUtils.addClickEffect(horButton);
        this.horView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PuzzleImgEditHandler.this.onFlipHorizontalClick(view);
            }
        });
        View deleteButton = this.controlLayout.findViewById(R.id.iv_delete);
        this.deleteView = deleteButton;
        ViewUtils.addClickEffect(deleteButton);
        this.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PuzzleImgEditHandler.this.onDeleteClick(view);
            }
        });
        View cropButton = this.controlLayout.findViewById(R.id.iv_crop);
        this.cropView = cropButton;
        ViewUtils.addClickEffect(cropButton);
        this.cropView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PuzzleImgEditHandler.this.onCropClick(view);
            }
        });
        View rotationButton = this.controlLayout.findViewById(R.id.iv_rotation);
        this.rotationView = rotationButton;
        ViewUtils.addClickEffect(rotationButton);
        this.rotationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PuzzleImgEditHandler.this.onRotateClick(view);
            }
        });
        View photoButton = this.controlLayout.findViewById(R.id.iv_photo);
        this.photoView = photoButton;
        ViewUtils.addClickEffect(photoButton);
        this.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PuzzleImgEditHandler.this.onPhotoClick(view);
            }
        });
    }

    /**
     * Each click subtracts 90 degrees and the value is never wrapped: 0 becomes -90, then -180,
     * and reaches -360 after four clicks.
     */
    private void rotateShape() {
        PuzzleImgModel.ShapeMode shapeMode = ConfigManager.getInstance().getSelectedShapeMode();
        if (shapeMode == null) {
            return;
        }
        shapeMode.setRotation(shapeMode.getRotation() - 90.0f);
        resetEditor();
    }

    /**
     * The selected shape is captured when the overlay opens, not when the user taps a target, so
     * the swap always pairs the shape that was selected at that moment.
     */
    private void showShapeSwitcher() {
        PuzzleImgSwitchView puzzleImgSwitchView = new PuzzleImgSwitchView(getActivity());
        puzzleImgSwitchView.bind(ConfigManager.getInstance().getPuzzleModel(), getComposition().getVideoPreviewSize());
        this.videoLayout.addView(puzzleImgSwitchView);
        final PuzzleImgModel.ShapeMode shapeMode = ConfigManager.getInstance().getSelectedShapeMode();
        // Posting an empty SelectedAsset clears the current selection for EventBus subscribers
        // while the switcher is open.
        EventBus.getDefault().post(SelectedAsset.createEmpty());
        puzzleImgSwitchView.setTouchCallback(targetMode -> swapShapeFilePath(shapeMode, puzzleImgSwitchView, targetMode));
    }

    /**
     * Exchanges the photo paths of two slots. For example, origin holding a.jpg and target holding
     * b.jpg end with target a.jpg and origin b.jpg. With a null origin nothing is swapped, but the
     * editor is still reset and the overlay is still removed.
     */
    private void swapShapeFilePath(PuzzleImgModel.ShapeMode originMode, PuzzleImgSwitchView view, PuzzleImgModel.ShapeMode targetMode) {
        String filePath = targetMode.getFilePath();
        if (originMode != null) {
            targetMode.setFilePath(originMode.getFilePath());
            originMode.setFilePath(filePath);
        }
        resetEditor();
        this.videoLayout.removeView(view);
    }

    /**
     * The onXxxClick methods ignore their view argument and only forward to the matching action.
     */
    private void onSwitchClick(View view) {
        showShapeSwitcher();
    }

    private void onFlipVerticalClick(View view) {
        flipVertical();
    }

    private void onFlipHorizontalClick(View view) {
        flipHorizontal();
    }

    private void onDeleteClick(View view) {
        deleteShape();
    }

    private void onCropClick(View view) {
        cropShape();
    }

    private void onRotateClick(View view) {
        rotateShape();
    }

    private void onPhotoClick(View view) {
        replacePhoto();
    }

    /**
     * The selected shape is captured before the picker opens, so the result is written to that
     * shape even if the selection changes meanwhile. An empty result is ignored, any exception
     * while applying it is logged rather than thrown, and cancelling changes nothing.
     */
    private void replacePhoto() {
        final PuzzleImgModel.ShapeMode shapeMode = ConfigManager.getInstance().getSelectedShapeMode();
        if (shapeMode == null) {
            return;
        }
        ScreenUtils.openPickerWithConfigPermission(getActivity(), 1, false, null, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                try {
                    if (result.isEmpty()) {
                        return;
                    }
                    LocalMedia localMedia = result.get(0);
                    // The picked item's real path replaces the slot's image, and the editor is
                    // then rebuilt from it.
                    shapeMode.setFilePath(localMedia.getRealPath());
                    PuzzleImgEditHandler.this.resetEditor();
                } catch (Exception e) {
                    Logger.error(PuzzleImgEditHandler.this.logTag, e);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * The output name is crop_ plus a hash of the source path, so cropping the same source again
     * reuses the same cache file name. The request code 10021 must match the one checked in
     * dispatchActivityResult.
     */
    private void cropShape() {
        PuzzleImgModel.ShapeMode shapeMode = ConfigManager.getInstance().getSelectedShapeMode();
        if (shapeMode == null) {
            return;
        }
        String cropPath = FileUtil.getCacheRootPath(getActivity()) + "/crop_" + HashUtils.hash(shapeMode.getFilePath()) + ".jpg";
        CropUtils.Companion.startCrop(getActivity(), shapeMode.getFilePath(), cropPath, 10021);
    }

    /**
     * Does nothing when no edit target is set.
     */
    private void deleteShape() {
        EditorListener editListener = this.editTarget;
        if (editListener != null) {
            ((Deletable) editListener).delete();
        }
    }

    /**
     * Toggles the flag, so two clicks restore the original orientation.
     */
    private void flipHorizontal() {
        PuzzleImgModel.ShapeMode shapeMode = ConfigManager.getInstance().getSelectedShapeMode();
        if (shapeMode == null) {
            return;
        }
        shapeMode.setFlipX(!shapeMode.getFlipX());
        resetEditor();
    }

    private void flipVertical() {
        PuzzleImgModel.ShapeMode shapeMode = ConfigManager.getInstance().getSelectedShapeMode();
        if (shapeMode == null) {
            return;
        }
        shapeMode.setFlipY(!shapeMode.getFlipY());
        resetEditor();
    }

    public void hideShapeEditor() {
        this.controlLayout.setVisibility(View.GONE);
    }

    /**
     * The base class handles the result first. Only an OK result (-1) for the crop request is
     * handled here. The returned path is applied only if a shape is still selected, the
     * crop_filePath extra is non-empty and the file exists on disk.
     */
    @Override
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        super.dispatchActivityResult(requestCode, resultCode, data);
        if (requestCode == 10021 && resultCode == -1) {
            if (data != null) {
                String stringExtra = data.getStringExtra("crop_filePath");
                PuzzleImgModel.ShapeMode shapeMode = ConfigManager.getInstance().getSelectedShapeMode();
                if (shapeMode == null) {
                    return;
                }
                if (TextUtils.isEmpty(stringExtra)) {
                    return;
                }
                File file = new File(stringExtra);
                if (file.exists()) {
                    shapeMode.setFilePath(stringExtra);
                    resetEditor();
                }
            }
            // Reached when data is null or after the file check, but skipped by the two early
            // returns above.
            FileUtil.deleteImgsWithPrefix("crop_img");
        }
    }

    /**
     * If there is no puzzle model, the bar is left as it was. The switch button is shown only when
     * the model has more than one shape, since a swap needs a second slot.
     */
    public void showShapeEditor() {
        PuzzleImgModel model = ConfigManager.getInstance().getPuzzleModel();
        if (model == null) {
            return;
        }
        boolean hasMultipleShapes = model.getShapeModes().size() > 1;
        this.switchView.setVisibility(hasMultipleShapes ? View.VISIBLE : View.GONE);
        this.controlLayout.setVisibility(View.VISIBLE);
    }
}
