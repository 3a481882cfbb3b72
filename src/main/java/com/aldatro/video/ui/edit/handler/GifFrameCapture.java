/*
 * Runs on the main thread after StickerFileLoader has copied a sticker, and turns its GIF metadata
 * into a sticker layer. If the metadata already has frames, it hands them straight to
 * StickerHandler.addGifSticker. If it has no frames but has a PAG source, it builds a temporary
 * PAGView, centred in the handler's content view, and seeks the animation near its end. After 200
 * ms it saves the view's bitmap as a png frame and then adds the sticker, and addGifSticker
 * removes the temporary view again. Null metadata, or metadata with neither frames nor a PAG
 * source, adds nothing.
 */
package com.aldatro.video.ui.edit.handler;

import android.view.View;
import android.widget.RelativeLayout;

import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Sticker;

import java.io.File;

import app.file.FileUtil;
import util.HashUtils;
import util.MainHandler;

import org.libpag.PAGFile;
import org.libpag.PAGView;

class GifFrameCapture implements Runnable {

    private final StickerFileLoader stickerFileLoader;
    private final Sticker.GifMetadata gifMetadata;

    GifFrameCapture(StickerFileLoader stickerFileLoader, Sticker.GifMetadata gifMetadata) {
        this.stickerFileLoader = stickerFileLoader;
        this.gifMetadata = gifMetadata;
    }

    // Captures the rendered PAG frame as a png and adds it as the sticker's frame
    private void saveFrame(String url, PAGView pagView, Sticker.GifMetadata metadata, Sticker sticker, Point size, Point center) {
        // The name is the current time hashed, inside a folder keyed by the hashed url, so each
        // capture normally gets a fresh file. If a file with that name already exists, no frame is
        // saved and no sticker is added.
        String framePath = FileUtil.getMovieUnzipDownloadDir() + "/" + HashUtils.hash(url) + "/" + HashUtils.hash("" + System.currentTimeMillis()) + ".png";
        if (!new File(framePath).exists()) {
            // The bitmap is first written to a cache file, then copied to the final path, and the
            // cache copy is deleted.
            String cachedBitmap = FileUtil.saveBitmapToCache(pagView.getBitmap());
            FileUtil.copyFile(cachedBitmap, framePath);
            FileUtil.deleteFile(cachedBitmap);
            metadata.frames.add(framePath);
            StickerHandler.addGifStickerFor(stickerFileLoader.stickerHandler, sticker, metadata, size, center, pagView);
        }
    }

    @Override
    public void run() {
        // With no frames, only a PAG source can still supply one.
        if (gifMetadata == null || gifMetadata.frames.isEmpty()) {
            if (gifMetadata == null || !gifMetadata.isHasPag()) {
                return;
            }
            final PAGView pagView = new PAGView(stickerFileLoader.stickerHandler.getActivity());
            final PAGFile pagFile = PAGFile.Load(gifMetadata.getPagUri());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pagFile.width(), pagFile.height());
            // Rule 13 is RelativeLayout.CENTER_IN_PARENT, so the view is centred at the PAG file's
            // own width and height.
            layoutParams.addRule(13);
            pagView.setLayoutParams(layoutParams);
            pagView.setVisibility(View.VISIBLE);
            stickerFileLoader.stickerHandler.contentView.addView(pagView);
            pagView.setRepeatCount(-1);
            pagView.setPath(pagFile.path());
            pagView.setVideoEnabled(true);
            // Seeks to 99% of the animation before flushing, so the captured frame is one from
            // near the end.
            pagView.setProgress(0.99f);
            pagView.flush();
            pagView.addPAGFlushListener(new FlushListenerRemover(this, pagView));
            final String url = stickerFileLoader.url;
            final Sticker.GifMetadata metadata = gifMetadata;
            final Sticker sticker = stickerFileLoader.sticker;
            final Point size = stickerFileLoader.size;
            final Point center = stickerFileLoader.center;
            // Values are copied into finals for the lambda. The 200 ms delay runs the capture on a
            // later main-thread turn, after the flush above.
            MainHandler.getInstance().postOnMainDelayed(() -> {
                GifFrameCapture.this.saveFrame(url, pagView, metadata, sticker, size, center);
            }, 200L);
        } else {
            // Frames already exist, so there is no temporary view to remove and null is passed.
            StickerHandler.addGifStickerFor(stickerFileLoader.stickerHandler, stickerFileLoader.sticker, gifMetadata, stickerFileLoader.size, stickerFileLoader.center, null);
        }
    }

}
