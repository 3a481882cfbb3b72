/*
 * Dispatches edit actions for the selected main-track clip, either to child panels or to private
 * operations on the composition. showEditView creates each missing child handler once and adds it
 * to childHandlers, and release later releases every entry in that list. handleAction maps integer
 * action ids to those children or to local methods, and each child call is guarded by a null
 * check, so an id that arrives before its child exists is skipped. Local operations edit the
 * composition's asset list or the selected MediaAsset and then refresh the timeline. Frame grabs
 * and file writes run on the application executor and post back to the main thread before they
 * touch the UI or the list.
 */
package com.aldatro.video.ui.edit.handler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import app.editor.TemplateEditor;
import app.editor.handlers.EmptyBlendCallback;
import app.editor.handlers.FlipHandler;
import handlers.PreviewHandler;
import app.editor.handlers.ReverseHandler;
import app.editor.handlers.RotateHandler;
import app.editor.handlers.SplitPanel;
import app.editor.preview.EditorTimelinePresenter;
import app.editor2.CropUtils;
import app.file.FileUtil;
import app.overlay.MaskHandler;
import app.overlay.OpacityHandler;

import hms.ImageSegmenter;

import com.google.gson.JsonObject;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.quickshear.QuickShearActivity;
import com.aldatro.video.ui.template.model.MagicEffect;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.utils.PickerUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsStreamingContext;

import com.alibaba.android.arouter.launcher.ARouter;

import log.Logger;

import media.MediaFileUtils;

import util.MainHandler;

import util2.StringUtils;

import app.network2.ApiConfig;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import display.DensityUtils;

import editor.EditorContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * T must also act as a ContainerProvider, because getContainerLayout casts editTarget to that
 * interface to give the mask child its layout.
 */
public class CropHandler<T extends CropHandler.ContainerProvider> extends BaseTimelineItemHandler<T> {
    /**
     * Created in showEditView; it removes the selected asset for actions 6 and 36869 and seeks the
     * timeline after copyAsset.
     */
    protected AssetEditHandler<AssetEditHandler.AssetClickListener> rangeHandler;
    /**
     * Told about clip moves reported by rangeHandler; a null controller makes onAssetMoved do
     * nothing.
     */
    private final EditorTimelinePresenter assetController;
    /**
     * Read for the current playhead position in the three split actions.
     */
    private final NvsStreamingContext streamingContext = NvsStreamingContext.getInstance();
    /**
     * Holds a SpeedHandler and is opened by action 7.
     */
    private SpeedHandler<SpeedHandler.PlayerControl> splitHandler;
    private FlipHandler<EditorListener> speedHandler;
    /**
     * Receives the copy built by duplicateForReverse; stays null until setAssetListener is called,
     * and while null that copy is dropped.
     */
    private OnAssetRangeListener assetListener;
    private ChromaKeyHandler<Object> maskHandler;
    private TransformPopup<Object> stickerHandler;
    private LutFilterHandler<Object> clipHandler;
    private ClipCutHandler<Object> filterHandler;
    private ImageDurationHandler<Object> imageHandler;
    private VolumeSelectHandler<VolumeSelectHandler.VolumeCallback> volumeHandler;
    private ReverseHandler<Object> reverseHandler;
    private OpacityHandler<Object> formatHandler;
    private ExtractAudioHandler<Object> deleteHandler;
    private RotateHandler<EditorListener> audioHandler;
    private SplitPanel<Object> seekHandler;
    private MaskHandler<MaskHandler.LayoutProvider> cropHandler;
    private AnimationHandler<Object> replaceHandler;
    private PreviewHandler<EditorListener> lastAsset;
    private ParamsAdjustView<Object> copyHandler;
    /**
     * Kept in a field so the dialog's own callbacks can dismiss it.
     */
    private ExitInputDialog segmentDialog;

    /**
     * The controller is stored only for onAssetMoved; the context, container and timeline go to
     * the base class.
     */
    public CropHandler(EditorContext context, EditorTimelinePresenter controller, RelativeLayout container, TimelinePresenter<T> timeline) {
        super(context, container, timeline);
        this.assetController = controller;
    }

    @Override
    protected int getLayoutResId() {
        return com.douchuangzuo.ttcreate.R.layout.crop_handler_layout;
    }

    /**
     * Runs the base handler first, then dispatches on the id. Several ids share a branch, such as
     * 15 with 36865 and 6 with 36869. Any exception from the base call or from a branch is caught
     * and logged here, so callers never see a failure.
     */
    @Override
    public void handleAction(int item) {
        try {
            super.handleAction(item);
            SelectedAsset asset = getSelected();
            switch (item) {
                case 15:
                case 36865:
                    copyAsset();
                    break;
                case 6:
                case 36869:
                    if (rangeHandler != null) {
                        rangeHandler.removeAsset(getSelectedAsset());
                    }
                    break;
                case 7:
                    if (splitHandler != null) {
                        splitHandler.showEditView(asset);
                    }
                    break;
                case 89:
                    if (audioHandler != null) {
                        audioHandler.rotateLeft(getSelectedAsset());
                    }
                    break;
                case 90:
                    if (audioHandler != null) {
                        audioHandler.rotateRight(getSelectedAsset());
                    }
                    break;
                case 85:
                    fixFormat();
                    break;
                case 16:
                    if (replaceHandler != null) {
                        replaceHandler.showEditView(asset);
                    }
                    break;
                case 5:
                case 36867:
                    // Opens the split panel on the current selection, then splits at the playhead
                    // read from the streaming context; ids 36866 and 36868 do the same with
                    // splitLeft and splitRight.
                    if (seekHandler != null) {
                        seekHandler.showEditView(getSelected());
                        long time = streamingContext.getTimelineCurrentPosition(getTimeline());
                        seekHandler.splitAt(time);
                    }
                    break;
                case 41:
                    if (formatHandler != null) {
                        formatHandler.showEditView(getSelected());
                    }
                    break;
                case 9:
                    if (maskHandler != null) {
                        maskHandler.showEditView(asset);
                    }
                    break;
                case 75:
                    if (deleteHandler != null) {
                        deleteHandler.extractAudio(asset);
                    }
                    break;
                case 2: {
                    // images get the duration panel, videos the clip cut panel
                    MediaAsset selectedMediaAsset = asset.selectedMediaAsset;
                    if (selectedMediaAsset != null && selectedMediaAsset.getMediaType() == MediaAsset.MediaType.IMAGE) {
                        if (imageHandler != null) {
                            imageHandler.showEditView(asset);
                        }
                    } else if (filterHandler != null) {
                        filterHandler.showEditView(asset);
                    }
                    break;
                }
                case 14:
                    if (reverseHandler != null) {
                        reverseHandler.reverseAsset(getSelectedAsset());
                    }
                    break;
                case 20:
                    if (clipHandler != null) {
                        clipHandler.showEditView(asset);
                    }
                    break;
                case 87:
                    if (stickerHandler != null) {
                        stickerHandler.showEditView(getSelected());
                    }
                    break;
                case 82:
                    if (cropHandler != null) {
                        cropHandler.showEditView(asset);
                    }
                    break;
                case 76:
                    if (copyHandler != null) {
                        copyHandler.showEditView(asset);
                    }
                    break;
                case 29:
                    if (speedHandler != null) {
                        speedHandler.flipHorizontal(getSelectedAsset());
                    }
                    break;
                case 30:
                    if (speedHandler != null) {
                        speedHandler.flipVertical(getSelectedAsset());
                    }
                    break;
                case 36866:
                    if (seekHandler != null) {
                        seekHandler.showEditView(getSelected());
                        long time = streamingContext.getTimelineCurrentPosition(getTimeline());
                        seekHandler.splitLeft(time);
                    }
                    break;
                case 36868:
                    if (seekHandler != null) {
                        seekHandler.showEditView(getSelected());
                        long time = streamingContext.getTimelineCurrentPosition(getTimeline());
                        seekHandler.splitRight(time);
                    }
                    break;
                case 108:
                    duplicateForReverse();
                    break;
                case 25:
                    // Needs a selected MediaAsset, because the panel is bound to its url, volume
                    // and range; showApplyAll exposes the choice that later reaches applyVolume as
                    // its applyAll flag.
                    if (volumeHandler != null && getSelectedAsset() != null) {
                        volumeHandler.bindAsset(asset, getComposition().getUrl(getSelectedAsset()), getSelectedAsset().volume, getSelectedAsset().range);
                        volumeHandler.showApplyAll();
                    }
                    break;
                case 37:
                    segmentBody();
                    break;
                case 48:
                    replaceAssetAt(getCurrentTime());
                    break;
                case 74: {
                    // The clip's in/out span limits what the picker offers. For example, in
                    // 2,000,000 and out 7,000,000 passes 5,000,000. With no clip for the
                    // selection, the whole action returns before the picker opens.
                    NvsClip clip = getTimelineController().getVideoClip(getSelectedAsset());
                    if (clip == null) {
                        return;
                    }
                    long duration = clip.getOutPoint() - clip.getInPoint();
                    PickerUtils.openReplacePicker(getActivity(), duration, new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(List<LocalMedia> list) {
                            try {
                                // Only the first picked item is used, and picking the file already
                                // in place changes nothing.
                                String localPath = list.get(0).getLocalPath();
                                if (StringUtils.isEqual(getComposition().getUrl(getSelectedAsset()), localPath)) {
                                    return;
                                }
                                reportEdit("替换");
                                // The temporary asset exists only to derive a url and composition
                                // uri for the new file. The selected asset keeps its identity and
                                // range, and its start is reset to 0 so the new file is read from
                                // its start.
                                MediaAsset newAsset = new MediaAsset(localPath, getSelectedAsset().range, getComposition().editorDirectory);
                                getSelectedAsset().range.setStartTime(0L);
                                getSelectedAsset().setRealPath(getComposition().getUrl(newAsset));
                                getSelectedAsset().setCompositionUri(newAsset.getCompositionUri());
                                stopAndReset();
                            } catch (Exception ex) {
                                Logger.logError(logTag, ex);
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    break;
                }
                case 88:
                    // Pushes the asset-edit menu with handleAction as its callback, so items
                    // chosen there come back through this same dispatch.
                    EditMenuManager.getInstance().pushMenu(FuncItemType.VideoMainAssetEdit, getSelected(), this::handleAction);
                    break;
                case 111:
                    refreshCrop();
                    break;
                case 112:
                    openImageFix();
                    break;
                case 107:
                    openQuickShear();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            Logger.logError(logTag, ex);
        }
    }

    /**
     * Opens the cropper for the asset under the given time, always with request code 10021. An
     * image goes straight in with its own url and an empty output path. A video first has its
     * frame at the playhead saved as a PNG in the temp download directory. Without an editor, an
     * asset or a playhead position it returns silently.
     */
    private void replaceAssetAt(long time) {
        TemplateEditor editor = getTimelineController();
        if (editor == null) {
            return;
        }

        MediaAsset asset = editor.getAssetAtPosition(time);
        if (asset == null) {
            return;
        }

        if (asset.getMediaType() == MediaAsset.MediaType.IMAGE) {
            CropUtils.Companion.startCrop(getActivity(), getComposition().getUrl(asset), "", 10021);
            return;
        }

        // The frame is taken from the asset and offset under the playhead, which pos supplies, not
        // from the time argument.
        TemplateEditor.AssetPosition pos = editor.findAssetAtPlayhead();
        if (pos == null) {
            return;
        }

        showLoadingAsync(TimelineEditHandler.LoadingType.NONE);
        // grab the current video frame off the main thread, then open the cropper with it
        JFTBaseApplication.instance.getExecutor().execute(() -> {
            Bitmap bitmap = MediaFileUtils.getFrameBitmap(getComposition().getUrl(pos.getAsset()), pos.getAssetPosition());
            String inputPath = FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), UUID.randomUUID() + ".png");
            // If the PNG cannot be saved, only the loading indicator is dismissed and the cropper
            // never opens.
            if (!FileUtil.saveBitmapAsPng(bitmap, inputPath)) {
                MainHandler.getInstance().postOnMain(this::dismissLoadingAsync);
                return;
            }

            // The output path is fixed, so each video crop writes over the previous result file.
            String outPath = FileUtil.getTmpDownloadDir() + "imgs/crop_imgimgPathResult.jpg";
            MainHandler.getInstance().postOnMain(() -> {
                dismissLoadingAsync();
                CropUtils.Companion.startCrop(getActivity(), inputPath, outPath, 10021);
            });
        });
    }

    /**
     * Builds a JSON copy of the selected asset with bezier speed cleared and zoom mode set to
     * none. It hands that copy, with the original's timeline range, to assetListener. Nothing is
     * inserted into the composition here.
     */
    private void duplicateForReverse() {
        MediaAsset asset = getSelectedAsset();
        TemplateEditor editor = getTimelineController();
        if (asset == null || editor == null) {
            return;
        }

        MediaAsset newAsset = new MediaAsset((JsonObject) getSelectedAsset().toJson(), getComposition().editorDirectory, true);
        newAsset.setBezierSpeed(null);
        newAsset.zoomMode = MediaAsset.ZoomMode.none;
        TimeRange range = editor.getAssetTimeRange(asset);
        if (assetListener != null) {
            assetListener.onAssetRangeChanged(newAsset, range);
        }
    }

    @Override
    public float adjustDensity(float height) {
        // Ignores the passed height and always returns 62dp converted to pixels, for example 186
        // px at a density of 3.
        return DensityUtils.dpToPx(getActivity(), 62.0F);
    }

    /**
     * type is the second value from the AssetEditHandler click callback, passed through unchanged.
     */
    private void onAssetMoved(final MediaAsset asset, int type) {
        if (assetController != null) {
            assetController.onClipSelected(asset, type);
        }
    }

    private RelativeLayout getContainerLayout() {
        // Throws ClassCastException if editTarget does not implement ContainerProvider.
        return ((ContainerProvider) editTarget).getContainer();
    }

    /**
     * Inserts a JSON copy at the selected asset's index, so the copy comes before the original.
     * For example, with the selection at index 2 the copy takes index 2 and the original moves to
     * 3. The new copy is then posted as the selection.
     */
    private void copyAsset() {
        reportEdit("复制");
        List<MediaAsset> assetList = getComposition().getAssets();
        int index = assetList.indexOf(getSelectedAsset());
        MediaAsset asset = new MediaAsset((JsonObject) getSelectedAsset().toJson(), getComposition().editorDirectory, true);

        assetList.add(index, asset);
        // The clip is read before refreshAll rebuilds the timeline. The seek target is its out
        // point, or the playhead if no clip is found.
        NvsClip obj = getTimelineController().getVideoClip(getSelectedAsset());
        long time = getCurrentTime();
        if (obj != null) {
            time = obj.getOutPoint();
        }
        refreshAll();
        if (rangeHandler != null) {
            rangeHandler.seekTimeline(time, 0, true);
        }
        getEventBus().post(new SelectedAsset(asset));
    }

    /**
     * Inserts a still frame, and only when the selected asset is in the list and is the same
     * object that sits under the playhead, because both the grabbed frame and the split point come
     * from pos. The frame work runs on the executor, and prepareSplit posts splitClipAt back to
     * the main thread.
     */
    private void fixFormat() {
        List<MediaAsset> list = getComposition().getAssets();
        int index = list.indexOf(getSelectedAsset());
        TemplateEditor.AssetPosition pos = getTimelineController().findAssetAtPlayhead();
        if (index < 0 || pos == null || getSelectedAsset() != pos.getAsset()) {
            return;
        }
        showLoadingAsync(TimelineEditHandler.LoadingType.NONE);
        JFTBaseApplication.instance.getExecutor().execute(() -> {
            prepareSplit(pos, list, index);
        });
    }

    /**
     * Works only on image assets. The result arrives in dispatchActivityResult, which reacts when
     * both the request code and the result code are 10011.
     */
    private void openImageFix() {
        MediaAsset selected = getSelectedAsset();
        if (selected == null)return;
        if (selected.getMediaType() !=  MediaAsset.MediaType.IMAGE)return;
        ARouter.getInstance().build("/ui/edit/func/ImageFixActivity")
                .withString("imageUrl" , selected.getRealPath())
                .withBoolean("fromEdit" , true)
                .navigation(getActivity() , 10011);
    }

    /**
     * The path list goes to QuickShearActivity through its static pendingPaths field rather than
     * the route extras; it uses the origin path, while the asset id and editor directory travel as
     * extras.
     */
    private void openQuickShear() {
        ArrayList<String> imgPaths = new ArrayList<>();
        MediaAsset selected = getSelectedAsset();
        if (selected == null)return;
        imgPaths.add(selected.getOriginPath());
        QuickShearActivity.pendingPaths = imgPaths;
        ARouter.getInstance()
                .build("/ui/quickshear/QuickShearActivity")
                .withBoolean("fromTool" , false)
                .withString("selectedAssetId" , selected.getId())
                .withString("editorDirectory" , getComposition().editorDirectory)
                .navigation(getActivity() , QuickShearActivity.requestCodeEdit);
    }

    /**
     * Reopens the PreviewHandler child on the current selection, if it has been created.
     */
    private void refreshCrop() {
        if (lastAsset != null) {
            lastAsset.showEditView(getSelected());
        }
    }

    /**
     * If the asset already carries the video_body_segment effect, a dialog offers to restore it by
     * swapping in an empty MagicEffect. Otherwise, assets whose getFileType is not 2 go to remote
     * segmentation, while type 2 is segmented by ImageSegmenter and its foreground replaces the
     * asset file.
     */
    private void segmentBody() {
        MediaAsset asset = getSelectedAsset();
        if (asset == null) {
            return;
        }

        if (asset.magicEffect != null && "video_body_segment".equals(asset.magicEffect.type)) {
            (segmentDialog = new ExitInputDialog(getActivity(), new ExitInputDialog.InputCallback() {
                @Override
                public void cancel() {
                    segmentDialog.dismiss();
                }

                @Override
                public void sure(String input) {
                    asset.magicEffect = new MagicEffect();
                    getTimelineController().refreshAsset(asset);
                    resetEditor();
                    segmentDialog.dismiss();
                }
            }, ExitInputDialog.DialogMode.EXIT, false)).setTipsText("智能抠图已存在，是否还原？").setTitleText("提示").setSureText("还原");
            segmentDialog.show();
            return;
        }

        int type = getFileType(asset);
        if (type != 2) {
            // Refuses, with a toast, when the asset is already in face segment mode for this
            // editor directory.
            if (asset.isInFaceSegmentMode(getComposition().editorDirectory)) {
                getActivity().showToast("视频已经分割，无法继续分割");
                return;
            }
            MagicEffect effect = new MagicEffect("video_body_segment", true);
            ApiConfig api = new ApiConfig();
            // The output location comes from the new effect and the asset's composition uri. The
            // effect is attached only in onSuccess, and onError does nothing, so a failed request
            // leaves the asset unchanged.
            api.segmentVideoBody(getActivity(), getComposition().getUrl(asset), effect.createFileUri(getComposition().editorDirectory, asset.getCompositionUri()), new ApiConfig.DownloadCallback() {
                @Override
                public void onSuccess(String path) {
                    reportEdit("人像分割");
                    asset.magicEffect = effect;
                    getTimelineController().refreshAsset(asset);
                    resetEditor();
                }

                @Override
                public void onError(String error) {

                }
            });
        } else {
            ImageSegmenter.getInstance().loadImageAndSegment(getActivity(), getComposition().getUrl(asset), imageResult -> applySegmentation(asset, imageResult));
        }
    }

    /**
     * Saves the foreground bitmap as a randomly named PNG under editorDirectory/assets and points
     * the asset at it. Success is judged by whether the file exists afterward, not by the save
     * call's return value.
     */
    private void applySegmentation(MediaAsset asset, MLImageSegmentation imageResult) {
        String path = FileUtil.joinPaths(getComposition().editorDirectory, "assets", FileUtil.generateRandomPngName());
        FileUtil.saveBitmapAsPng(imageResult.foreground, path);
        if (new File(path).exists()) {
            reportEdit("人像分割");
            asset.setRealPath(path, getComposition().editorDirectory, MediaAsset.AssetType.Asset);
            getTimelineController().refreshAsset(asset);
            resetEditor();
        } else {
            getActivity().showToast("分割失败");
        }
    }

    // replaces the clip by: part before the playhead, a 3s still frame, part after the playhead
    private void splitClipAt(List<MediaAsset> list, int index, TemplateEditor.AssetPosition pos, String imgPath) {
        // Runs on the main thread, posted by prepareSplit. Positions are scaled by speed to get
        // source time. For example, with speed 2, range start 1,000,000, playhead offset 1,500,000
        // and timeline duration 4,000,000, asset0 starts at 1,000,000 with length 3,000,000, and
        // asset1 starts at its end, 4,000,000, with length 5,000,000.
        TemplateEditor editor = getTimelineController();
        TimeRange parent = editor.getAssetTimeRange(getSelectedAsset());
        dismissLoadingAsync();
        reportEdit("定格");
        // The original is removed first, so the pieces can be inserted at its old index.
        list.remove(index);
        MediaAsset asset0 = new MediaAsset((JsonObject) getSelectedAsset().toJson(), getComposition().editorDirectory, true);
        MediaAsset asset1 = new MediaAsset((JsonObject) getSelectedAsset().toJson(), getComposition().editorDirectory, true);
        // Keyframes are cleared on both pieces, because each one covers only part of the original
        // source range.
        asset0.keyframes = new ArrayList<>();
        asset1.keyframes = new ArrayList<>();
        asset0.range = TimeRange.fromMicrosecond(getSelectedAsset().getRange().getStartTimeL(), (long) (pos.getPositionUs() * getSelectedAsset().speed));
        asset1.range = TimeRange.fromMicrosecond(asset0.range.getEndTimeL(), (long) ((parent.getDurationL() - pos.getPositionUs()) * getSelectedAsset().speed));
        // The still frame is a third JSON copy with speed 1, volume 0, its file switched to the
        // grabbed PNG and a range from 0 to 3.
        MediaAsset imgAsset = new MediaAsset((JsonObject) getSelectedAsset().toJson(), getComposition().editorDirectory, true);
        imgAsset.speed = 1.0F;
        imgAsset.volume = 0;
        imgAsset.setRealPath(imgPath, getComposition().editorDirectory, MediaAsset.AssetType.Asset);
        imgAsset.range = new TimeRange(0d, 3.0);
        // A piece shorter than 0.1 is dropped, and the other side keeps the original full range.
        // So a playhead at the clip start gives still frame then whole clip, and one at the end
        // gives whole clip then still frame.
        if (asset0.range.duration < 0.1) {
            list.add(index, imgAsset);
            asset1.range = getSelectedAsset().range;
            list.add(index + 1, asset1);
        } else if (asset1.range.duration < 0.1) {
            asset0.range = getSelectedAsset().range;
            list.add(index, asset0);
            list.add(index + 1, imgAsset);
        } else {
            list.add(index, asset0);
            list.add(index + 1, imgAsset);
            list.add(index + 2, asset1);
        }
        refreshAll();
    }

    /**
     * Runs on the executor. It grabs the frame at the playhead offset inside the asset and saves
     * it under editorDirectory/assets, not a temp directory, because the PNG becomes a timeline
     * asset. On a failed save it dismisses loading and shows a toast on the main thread.
     */
    private void prepareSplit(TemplateEditor.AssetPosition pos, List<MediaAsset> list, int index) {
        Bitmap bitmap = MediaFileUtils.getFrameBitmap(getComposition().getUrl(pos.getAsset()), pos.getAssetPosition());
        String imgPath = FileUtil.joinPaths(getComposition().editorDirectory, "assets", UUID.randomUUID() + ".png");
        if (!FileUtil.saveBitmapAsPng(bitmap, imgPath)) {
            MainHandler.getInstance().postOnMain(() -> {
                dismissLoadingAsync();
                getActivity().showToast("定格出错了，看看存储空间是否充足。");
            });
            return;
        }
        MainHandler.getInstance().postOnMain(() -> {
            splitClipAt(list, index, pos, imgPath);
        });
    }

    /**
     * With applyAll, every asset gets the volume and the editor is reset once after the loop.
     * Otherwise only the selected asset changes, with no reset, and nothing happens when there is
     * no selection.
     */
    private void applyVolume(int volume, boolean applyAll) {
        if (applyAll) {
            for (MediaAsset asset : getComposition().getAssets()) {
                asset.volume = volume;
                getTimelineController().applyVolume(asset);
            }
            resetEditor();
        } else if (getSelectedAsset() != null) {
            getSelectedAsset().volume = volume;
            getTimelineController().applyVolume(getSelectedAsset());
        }
    }

    /**
     * True only once the mask child exists and reports a content view.
     */
    public boolean isCropReady() {
        return cropHandler != null && cropHandler.hasContentView();
    }

    /**
     * Returns null until showEditView has run at least once.
     */
    public TransformPopup<?> getTransformPopup() {
        return stickerHandler;
    }

    /**
     * A null intent is ignored. The returned image replaces the selected asset's file in the same
     * way the picker replacement in action 74 does: the range is kept and its start is reset to 0.
     */
    @Override
    public void dispatchActivityResult(int req, int res, Intent data) {
        super.dispatchActivityResult(req, res, data);
        if (req == 10011 && res == 10011) {
            if (data == null)return;
            String imgPath = data.getStringExtra("fix_img_path");
            reportEdit("AI擦除");
            MediaAsset iconAsset = new MediaAsset(imgPath, getSelectedAsset().range, getComposition().editorDirectory);
            getSelectedAsset().range.setStartTime(0L);
            getSelectedAsset().setRealPath(getComposition().getUrl(iconAsset));
            getSelectedAsset().setCompositionUri(iconAsset.getCompositionUri());
            stopAndReset();
        }
    }

    @Override
    public void release() {
        // Releases the base first, then each child collected in showEditView.
        super.release();
        for (TimelineEditHandler<?> handler : childHandlers) {
            if (handler != null) {
                handler.release();
            }
        }
    }

    public void setAssetListener(OnAssetRangeListener listener) {
        this.assetListener = listener;
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        // A delete event reuses action 6, so removal goes through rangeHandler exactly as the menu
        // action does.
        if (event instanceof DeleteMediaAsset) {
            handleAction(6);
        }
    }

    @Override
    public void showEditView(SelectedAsset asset) {
        super.showEditView(asset);
        EditMenuManager.getInstance().pushMenu(FuncItemType.VideoMain, asset, this::handleAction);
        if (rangeHandler == null) {
            // Created without parentLayout, unlike most children; its click callback supplies the
            // moved asset and an index.
            childHandlers.add(rangeHandler = new AssetEditHandler(editorContext, false, createEditCallback((AssetEditHandler.AssetClickListener) (movedAsset, index) -> {
                onAssetMoved(movedAsset, index);
            })));
        }

        if (maskHandler == null) {
            childHandlers.add(maskHandler = new ChromaKeyHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }

        if (clipHandler == null) {
            childHandlers.add(clipHandler = new LutFilterHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }

        if (replaceHandler == null) {
            childHandlers.add(replaceHandler = new AnimationHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }

        if (speedHandler == null) {
            childHandlers.add(speedHandler = new FlipHandler<>(editorContext, createEditCallback(new EditorListener() {
            })));
        }

        if (filterHandler == null) {
            childHandlers.add(filterHandler = new ClipCutHandler(editorContext, parentLayout, createEditCallback(new EmptyBlendCallback())));
        }
        if (imageHandler == null) {
            childHandlers.add(imageHandler = new ImageDurationHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }

        if (reverseHandler == null) {
            childHandlers.add(reverseHandler = new ReverseHandler(editorContext, createEditCallback(new EditorListener() {
            })));
        }

        if (splitHandler == null) {
            // The SpeedHandler's PlayerControl callback is an empty lambda.
            childHandlers.add(splitHandler = new SpeedHandler(editorContext, parentLayout, createEditCallback((SpeedHandler.PlayerControl) () -> {
            })));
        }

        if (seekHandler == null) {
            childHandlers.add(seekHandler = new SplitPanel(editorContext, createEditCallback(new EditorListener() {
            })));
        }

        if (volumeHandler == null) {
            childHandlers.add(volumeHandler = new VolumeSelectHandler(editorContext, parentLayout, createEditCallback((VolumeSelectHandler.VolumeCallback) (volume, applyAll) -> applyVolume(volume, applyAll))));
        }

        if (deleteHandler == null) {
            childHandlers.add(deleteHandler = new ExtractAudioHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }

        if (copyHandler == null) {
            childHandlers.add(copyHandler = new ParamsAdjustView(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }

        if (cropHandler == null) {
            // The mask child asks for its layout lazily, through getContainerLayout, each time the
            // provider is called.
            childHandlers.add(cropHandler = new MaskHandler(editorContext, parentLayout, false, createEditCallback((MaskHandler.LayoutProvider) () -> getContainerLayout())));
        }

        if (stickerHandler == null) {
            childHandlers.add(stickerHandler = new TransformPopup(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }

        if (formatHandler == null) {
            childHandlers.add(formatHandler = new OpacityHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }

        if (audioHandler == null) {
            childHandlers.add(audioHandler = new RotateHandler(editorContext, createEditCallback(new EditorListener() {
            })));
        }

        if (lastAsset == null) {
            childHandlers.add(lastAsset = new PreviewHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }
    }

    /**
     * Receives a copied asset together with the timeline range to place it at, as sent by
     * duplicateForReverse.
     */
    public interface OnAssetRangeListener {
        void onAssetRangeChanged(MediaAsset asset, TimeRange range);
    }

    /**
     * Supplies the layout that getContainerLayout returns to the mask child.
     */
    public interface ContainerProvider extends EditorListener {
        RelativeLayout getContainer();
    }
}
