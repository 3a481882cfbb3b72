/*
 * Adds stickers picked from the category panel as picture-in-picture layers. A pick starts a
 * chain: StickerParseTask parses the sticker's metadata on a background thread, and PagLoadTask
 * continues on the main thread. If the metadata already has frames, the layer is added at once. If
 * it has only a PAG animation, that animation is drawn into a temporary PAGView, and after 200 ms
 * its bitmap is saved as a frame before the layer is added. addStickerLayer turns a frame into a
 * 3-second asset, adds it to the composition and the timeline, and posts it as the selection.
 */
package app.editor.overlay;

import android.widget.RelativeLayout;

import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.StickerHandler.StickerCategoryPanel;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Sticker;
import com.aldatro.video.ui.template.model.TimeRange;

import org.greenrobot.eventbus.EventBus;

import app.file.FileUtil;

import java.io.File;

import log.Logger;

import org.libpag.PAGFile;
import org.libpag.PAGView;

import editor.EditorContext;

import app.editor2.ViewUtils;

import util.HashUtils;
import util.MainHandler;

import timeline.EditorListener;
import timeline.TimelinePresenter;

public class StickerEditHandler extends TimelineEditHandler<EditorListener> {
    /**
     * Created on the first showEditView and reused afterwards, so the callback is wired only once.
     */
    private StickerCategoryPanel<StickerCategoryPanel.StickerInfoCallback> pickerHandler;

    public StickerEditHandler(EditorContext editorContext, RelativeLayout relativeLayout, TimelinePresenter<EditorListener> timelineController) {
        super(editorContext, relativeLayout, timelineController);
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        if (this.pickerHandler == null) {
            this.pickerHandler = new StickerCategoryPanel<>(this.editorContext, this.parentLayout, createEditCallback(new StickerCategoryPanel.StickerInfoCallback() {
                @Override
                public void onStickerApply(String url, String value, int index) {
                    StickerEditHandler.this.addCenteredSticker(url);
                }
            }));
        }
        this.pickerHandler.setShowBottomBar(false);
        this.pickerHandler.showEditView(getSelected());
    }

    /**
     * Both size and center are (0.5, 0.5). Because the size is non-null, addStickerLayer uses it
     * as given instead of fitting the frame.
     */
    private void addCenteredSticker(String url) {
        addStickerFromUrl(url, new Point(0.5d, 0.5d), new Point(0.5d, 0.5d));
    }

    /**
     * Only the url is set on the new sticker. Parsing is handed to the background thread, and its
     * result returns to the main thread through PagLoadTask.
     */
    private void addStickerFromUrl(String url, Point size, Point center) {
        Sticker sticker = new Sticker();
        sticker.url = url;
        MainHandler.getInstance().runInBackground(new StickerParseTask(this, sticker, url, size, center));
    }

    /**
     * Carries the handler and the original inputs so that the main-thread step receives them
     * unchanged.
     */
    class StickerParseTask implements Runnable {
        final Point center;
        final StickerEditHandler handler;
        final Sticker sticker;
        final Point size;
        final String url;

        StickerParseTask(StickerEditHandler stickerEditHandler, Sticker sticker, String url, Point size, Point center) {
            this.handler = stickerEditHandler;
            this.sticker = sticker;
            this.url = url;
            this.size = size;
            this.center = center;
        }

        @Override
        public void run() {
            Sticker.GifMetadata gifMetadata = this.sticker.parseToGifMetadata(this.handler.getComposition().editorDirectory);
            MainHandler.getInstance().postOnMain(new PagLoadTask(this, gifMetadata));
        }
    }

    /**
     * Main-thread step. It adds the layer straight from decoded frames, falls back to rendering a
     * PAG animation when there are no frames, and adds nothing when the metadata is null or has
     * neither frames nor a PAG.
     */
    class PagLoadTask implements Runnable {
        final Sticker.GifMetadata gifMetadata;
        final StickerParseTask parseTask;

        PagLoadTask(StickerParseTask stickerParseTask, Sticker.GifMetadata gifMetadata) {
            this.parseTask = stickerParseTask;
            this.gifMetadata = gifMetadata;
        }

        @Override
        public void run() {
            try {
                Sticker.GifMetadata metadata = this.gifMetadata;
                if (metadata == null || metadata.frames.isEmpty()) {
                    Sticker.GifMetadata pagMetadata = this.gifMetadata;
                    if (pagMetadata != null && pagMetadata.isHasPag()) {
                        // Render the PAG animation off-screen to capture a preview frame
                        final PAGView pagView = new PAGView(this.parseTask.handler.getActivity());
                        final PAGFile pagFile = PAGFile.Load(this.gifMetadata.getPagUri());
                        // The view is sized to the PAG file's own width and height and centered in
                        // its parent (rule 13 is RelativeLayout.CENTER_IN_PARENT).
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pagFile.width(), pagFile.height());
                        layoutParams.addRule(13);
                        pagView.setLayoutParams(layoutParams);
                        pagView.setVisibility(0);
                        // It is attached to the content view so that it actually draws;
                        // saveFrameAndAdd later captures it with getBitmap.
                        this.parseTask.handler.contentView.addView(pagView);
                        pagView.setRepeatCount(-1);
                        pagView.setPath(pagFile.path());
                        pagView.setVideoEnabled(true);
                        // Progress 0.99 selects a frame near the end of the animation as the
                        // preview.
                        pagView.setProgress(0.99f);
                        pagView.flush();
                        // The listener removes itself on the first flush, so it fires only once.
                        pagView.addPAGFlushListener(new PagFlushCallback(this, pagView));
                        final String url = this.parseTask.url;
                        final Sticker.GifMetadata gifMetadata = this.gifMetadata;
                        final Sticker sticker = this.parseTask.sticker;
                        final Point size = this.parseTask.size;
                        final Point center = this.parseTask.center;
                        // The capture runs 200 ms later on the main thread, after the view has had
                        // time to draw. The needed fields are copied into final locals for the
                        // runnable.
                        MainHandler.getInstance().postOnMainDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                PagLoadTask.this.saveFrameAndAdd(url, pagView, gifMetadata, sticker, size, center);
                            }
                        }, 200L);
                    }
                } else {
                    this.parseTask.handler.addStickerLayer(this.parseTask.sticker, metadata, this.parseTask.size, this.parseTask.center, null);
                }
            } catch (Exception e) {
                Logger.error(this.parseTask.handler.logTag, e);
            }
        }

        /**
         * The frame is saved under the unzip download directory, in a folder named by the url's
         * hash, with a file name from a short hash of the current time. If that file already
         * exists, the method returns without adding a layer.
         */
        private void saveFrameAndAdd(String url, PAGView pagView, Sticker.GifMetadata metadata, Sticker sticker, Point size, Point center) {
            String framePath = FileUtil.getMovieUnzipDownloadDir() + "/" + HashUtils.hash(url) + "/" + HashUtils.shortHash("" + System.currentTimeMillis()) + ".png";
            if (new File(framePath).exists()) {
                return;
            }
            // The bitmap is written to the cache first, then copied to its final path, and the
            // cache copy is deleted.
            String cachePath = FileUtil.saveBitmapToCache(pagView.getBitmap());
            FileUtil.copyFile(cachePath, framePath);
            FileUtil.deleteFile(cachePath);
            // In this branch the frame list was empty, so the captured frame becomes its only
            // entry and is the one addStickerLayer picks.
            metadata.frames.add(framePath);
            this.parseTask.handler.addStickerLayer(sticker, metadata, size, center, pagView);
        }

        /**
         * One-shot flush listener that only unregisters itself.
         */
        class PagFlushCallback implements PAGView.PAGFlushListener {
            final PagLoadTask loadTask;
            final PAGView view;

            PagFlushCallback(PagLoadTask pagLoadTask, PAGView pagView) {
                this.loadTask = pagLoadTask;
                this.view = pagView;
            }

            @Override
            public void onFlush() {
                this.view.removePAGFlushListener(this);
            }
        }
    }

    /**
     * The temporary PAGView, if any, is removed first. The middle frame is used as the layer
     * image: 5 frames give index 5/2 = 2, and 1 frame gives index 0. The asset spans 0 to
     * 3,000,000 µs, which is 3 s. The sticker is attached only when its url is not a common image
     * file, so plain images become static layers.
     */
    private void addStickerLayer(Sticker sticker, Sticker.GifMetadata gifMetadata, Point layerSize, Point center, PAGView pagView) {
        if (pagView != null) {
            this.contentView.removeView(pagView);
        }
        reportEdit("添加贴纸");
        int size = gifMetadata.frames.size();
        String framePath = gifMetadata.frames.get(size >= 2 ? size / 2 : 0);
        MediaAsset mediaAsset = new MediaAsset(framePath, TimeRange.fromMicrosecond(0L, 3000000L), getComposition().editorDirectory, MediaAsset.AssetType.PINP);
        if (center != null) {
            mediaAsset.metadata.center = center;
        }
        LayerAssetComposition layerAssetComposition = new LayerAssetComposition(mediaAsset, true);
        if (!FileUtil.isCommonImageFile(sticker.url)) {
            layerAssetComposition.sticker = sticker;
        }
        // With no size given, the fitted size is halved; a fit of 800×600, for example, becomes
        // 400×300.
        if (layerSize == null) {
            Point assetSize = ViewUtils.fitSize(mediaAsset, getTimelineController().getPreviewSize());
            layerAssetComposition.size = assetSize;
            layerAssetComposition.size = new Point(assetSize.x / 2.0d, assetSize.y / 2.0d);
        } else {
            layerAssetComposition.size = layerSize;
        }
        getComposition().layers.add(layerAssetComposition);
        // The current time is in microseconds and showingTime is in seconds, so 2,500,000 becomes
        // 2.5.
        layerAssetComposition.showingTime = getCurrentTime() / 1000000.0d;
        getTimelineController().addLayer(layerAssetComposition);
        // Posting the new asset makes it the current selection.
        EventBus.getDefault().post(new SelectedAsset(mediaAsset));
    }
}
