/*
 * Offers three ways to hide faces in the edited video: a mosaic, an album image cropped square, or
 * one frame of a sticker chosen from a sticker panel. The album and sticker paths both end in
 * applyFaceMask, which copies the image into the editor directory and builds a face-mask
 * VideoEffects spanning the whole timeline. The mosaic path builds the same effect without an
 * image. Sticker parsing runs on a background thread and hands its result back to the main thread.
 * On success each path gives the effect to the host, calls release(), records the effect in the
 * composition and refreshes the timeline.
 */
package app.ui.effects;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.StickerHandler.StickerCategoryPanel;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.Sticker;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.utils.ScreenUtils;

import editor.EditorContext;

import files.FileNameUtils;

import app.file.FileUtil;

import java.util.List;

import log.Logger;

import picker.CropConfig;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import util.HashUtils;
import util.MainHandler;

public class FaceMaskHandler<T extends FaceMaskHandler.FaceMaskHost> extends TimelineEditHandler<T> {
    /**
     * Created on the first sticker click and reused after that; applyFaceMask releases it once a
     * mask has been applied.
     */
    private StickerCategoryPanel<StickerCategoryPanel.StickerInfoCallback> stickerPicker;

    public FaceMaskHandler(EditorContext ctx, RelativeLayout parentLayout, TimelinePresenter<T> presenter) {
        super(ctx, parentLayout, presenter);
    }

    /**
     * Album images are cropped to a 1:1 ratio at 240 by 240 before they are used.
     */
    private static void configureMediaPicker(CropConfig _config) {
        _config.setCropEnabled(true);
        _config.setCropRatio(1, 1);
        _config.setCropSize(240, 240);
    }

    private void showUnsupportedToast() {
        getActivity().showToast("此贴纸不支持，换一个试试");
    }

    /**
     * Uses the middle frame when there are at least two, otherwise the first: 5 frames give index
     * 5 / 2 = 2, and a single frame gives index 0. The caller has already ruled out an empty list.
     */
    private void applyGifFrame(Sticker.GifMetadata metadata) {
        applyFaceMask(metadata.frames.get(metadata.frames.size() >= 2 ? metadata.frames.size() / 2 : 0));
    }

    private void applyFaceMask(String sticker) {
        VideoEffects videoEffects = new VideoEffects();
        // The stored path stays relative to the editor directory, while the copy goes to the
        // absolute path. Naming the file by a hash of the source path maps the same source to the
        // same file name, and the extension is kept.
        String copied = FileUtil.joinPaths("effects/facemask", HashUtils.hash(sticker) + "." + FileNameUtils.getExtension(sticker));
        String path = FileUtil.joinPaths(getEditorDirectory(),
                copied);
        // Only a result of 0 leads on to the effect; any other result is logged and nothing is
        // applied.
        switch (FileUtil.copyFile(sticker, path)) {
            case 0: {
                reportEdit("挡脸");
                videoEffects.faceMask = new VideoEffects.FaceMask(copied);
                // The mask covers the timeline from 0 to its full duration in seconds.
                videoEffects.range = new TimeRange(0, getTimelineController().getTimelineDurationSeconds());
                videoEffects.type = VideoEffects.EffectsType.faceMask;
                editTarget.applyEffects(videoEffects);
                if (stickerPicker != null)
                    stickerPicker.release();
                release();
                // The effect goes to the host before it is added to the composition and the
                // timeline, and the timeline is refreshed last so it draws the new entry.
                getComposition().getEffects().add(videoEffects);
                getTimelineController().applyEffect(videoEffects, false);
                getTimelineController().refreshTimeline();
                break;
            }
            default:
                Logger.error(logTag, "copy file err to: " + path);
                break;
        }
    }

    /**
     * Runs on the background thread started by downloadSticker. Both outcomes are posted to the
     * main thread because they show a toast or change the editor. A null result, or one with no
     * frames, shows the unsupported toast and applies nothing.
     */
    private void parseStickerGif(Sticker sticker) {
        Sticker.GifMetadata metadata = sticker.parseToGifMetadata(getComposition().editorDirectory);
        if (metadata == null || metadata.frames.isEmpty()) {
            MainHandler.getInstance().postOnMain(() -> {
                showUnsupportedToast();
            });
            return;
        }
        MainHandler.getInstance().postOnMain(() -> {
            applyGifFrame(metadata);
        });
    }

    private void downloadSticker(String stickerUrl) {
        Sticker sticker = new Sticker();
        sticker.url = stickerUrl;
        MainHandler.getInstance().runInBackground(() -> {
            parseStickerGif(sticker);
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.effect_face_mask_layout;
    }

    /**
     * Same steps as applyFaceMask, but the FaceMask is built from a flag rather than an image
     * path, so no file is copied and no copy can fail.
     */
    private void addMosaicEffect() {
        reportEdit("挡脸");
        VideoEffects videoEffects = new VideoEffects();
        videoEffects.faceMask = new VideoEffects.FaceMask(true);
        videoEffects.range = new TimeRange(0, getTimelineController().getTimelineDurationSeconds());
        videoEffects.type = VideoEffects.EffectsType.faceMask;
        editTarget.applyEffects(videoEffects);
        release();
        getComposition().getEffects().add(videoEffects);
        getTimelineController().applyEffect(videoEffects, false);
        getTimelineController().refreshTimeline();
    }

    /**
     * The panel's selection callback leads to onStickerSelected, then to downloadSticker and the
     * background parse. The category id is fixed when the panel is created.
     */
    private void showStickerPicker() {
        if (stickerPicker == null) {
            stickerPicker = new StickerCategoryPanel<>(editorContext, parentLayout,
                    createEditCallback((StickerCategoryPanel.StickerInfoCallback) (url, name, position) -> {
                        onStickerSelected(url, name, position);
                    }));
            stickerPicker.targetCategoryId = "62f858b81ee0c421fd00c30e";
        }
        stickerPicker.showEditView(getSelected());
    }

    private void onAlbumClick(View view) {
        openAlbum();
    }

    /**
     * Allows a single selection. On a result only the first item's local path is used, an empty
     * result is ignored, and cancelling does nothing.
     */
    private void openAlbum() {
        ScreenUtils.openPickerWithConfigPermission(getActivity(),
                1, true, (_config) -> {
                    configureMediaPicker(_config);
                }, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        if (result.isEmpty())
                            return;
                        applyFaceMask(result.get(0).getLocalPath());
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void onStickerClick(View view) {
        showStickerPicker();
    }

    private void onStickerSelected(String url, String name, int position) {
        downloadSticker(url);
    }

    private void onMosaicClick(View view) {
        addMosaicEffect();
    }

    @Override
    public void showEditView(SelectedAsset selected) {
        // Listeners are bound after the superclass call, which supplies contentView.
        super.showEditView(selected);
        TextView stickerHeader = (TextView) contentView.findViewById(R.id.tv_sticker);
        TextView mosaicHeader = (TextView) contentView.findViewById(R.id.tv_mosaic);
        LinearLayout albumLayout = (LinearLayout) contentView.findViewById(R.id.ll_album);
        stickerHeader.setOnClickListener(v -> onStickerClick(v));
        mosaicHeader.setOnClickListener(v -> onMosaicClick(v));
        albumLayout.setOnClickListener(v -> onAlbumClick(v));
    }

    /**
     * Implemented by the editor target that receives the finished face-mask effect.
     */
    public interface FaceMaskHost extends EditorListener {
        void applyEffects(VideoEffects effects);
    }
}
