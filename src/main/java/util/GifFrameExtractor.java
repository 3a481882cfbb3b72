/*
 * Splits a GIF into frame image files in a target directory, creating the directory if needed, and
 * returns their paths in decode order. Frames are decoded one at a time through a GifDecoder
 * iterator and written by BitmapSaver. The first positive frame delay is saved as frameDuration in
 * seconds to config.json in the same directory.
 */
package util;

import android.graphics.Bitmap;

import common.BitmapSaver;
import com.google.gson.JsonObject;
import com.waynejo.androidndkgif.GifDecoder;
import com.waynejo.androidndkgif.GifImage;
import com.waynejo.androidndkgif.GifImageIterator;
import app.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GifFrameExtractor {

    public static List<String> extractFrames(String strGifPath, String strPngPath, int count) {
        if (!new File(strPngPath).exists()){
            new File(strPngPath).mkdirs();
        }
        List<String> ret = new ArrayList<>();
        GifDecoder d = new GifDecoder();
        GifImageIterator iterator = d.loadUsingIterator(strGifPath);
        int iter = 0;
        long frameDuration = 0;
        // A count of zero or less extracts every frame; otherwise the loop stops after count saved
        // frames.
        while ( iterator.hasNext() && (count <= 0 || iter < count) ) {
            GifImage frame = iterator.next();
            if (frame != null){
                Bitmap bmp = frame.bitmap;
                // The index is zero-padded to three digits: frame 7 becomes a007.jpg, frame 42
                // a042.jpg and frame 123 a123.jpg.
                String file_name = (iter < 10 ? "a00"
                        : iter < 100 ? "a0" : "a") + iter + ".jpg";
                BitmapSaver.saveBitmap(bmp, strPngPath + "/" + file_name);
                ret.add(strPngPath + "/" + file_name);
                if (frameDuration == 0){
                    int dt = frame.delayMs;
                    if (dt > 0){
                        frameDuration = dt;
                    }
                }
                // Only non-null frames advance the index, so null frames leave no gap in the names
                // and don't count toward count.
                ++iter;
            }
        }
        iterator.close();
        // When no frame had a positive delay, no config.json is written.
        if (frameDuration > 0){
            JsonObject json = new JsonObject();
            // A delay of 100 ms is stored as 100 / 1000 = 0.1.
            json.addProperty("frameDuration", frameDuration / 1000f);
            FileUtil.writeStringToFile(FileUtil.joinPaths(strPngPath, "config.json"), json.toString());
        }
        return ret;
    }
}
