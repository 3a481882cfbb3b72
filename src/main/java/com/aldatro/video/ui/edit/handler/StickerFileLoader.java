/*
 * Background task that copies a chosen sticker file or folder into the composition's editor
 * directory and points the sticker's uri at the copy. It then parses the sticker into GIF metadata
 * and posts a GifFrameCapture to the main thread, which reads this object's fields to finish
 * adding the sticker.
 */
package com.aldatro.video.ui.edit.handler;

import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Sticker;

import java.io.File;

import app.file.FileUtil;
import files.FileNameUtils;
import util.MainHandler;

class StickerFileLoader implements Runnable {

    final StickerHandler stickerHandler;
    final String path;
    final Sticker sticker;
    final String url;
    final Point size;
    final Point center;

    StickerFileLoader(StickerHandler stickerHandler, String path, Sticker sticker, String url, Point size, Point center) {
        this.stickerHandler = stickerHandler;
        this.path = path;
        this.sticker = sticker;
        this.url = url;
        this.size = size;
        this.center = center;
    }

    @Override
    public void run() {
        // A missing path skips copying, but parsing and posting still happen below.
        if (new File(path).exists()) {
            if (!new File(path).isDirectory()) {
                String target = FileUtil.joinPaths(stickerHandler.getComposition().editorDirectory, "stickers", FileNameUtils.getBaseName(path), FileUtil.getFileKey(path));
                if (FileUtil.copyFile(path, target) == 0) {
                    sticker.uri = FileUtil.joinPaths("stickers", FileNameUtils.getBaseName(path));
                }
            } else if (FileUtil.copyDirectory(path, FileUtil.joinPaths(stickerHandler.getComposition().editorDirectory, "stickers", FileUtil.getFileKey(path))) == 0) {
                sticker.uri = FileUtil.joinPaths("stickers", FileUtil.getFileKey(path));
            }
        }

        // Parsing runs even when the copy failed, using whatever uri the sticker has at this
        // point.
        final Sticker.GifMetadata metadata = sticker.parseToGifMetadata(stickerHandler.getComposition().editorDirectory);
        MainHandler.getInstance().postOnMain(new GifFrameCapture(this, metadata));

    }


}
