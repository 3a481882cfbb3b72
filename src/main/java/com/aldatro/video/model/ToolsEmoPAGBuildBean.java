package com.aldatro.video.model;

import android.graphics.Bitmap;

import java.util.HashMap;

import org.libpag.PAGFile;
import org.libpag.PAGLayer;

/**
 * An emoticon template being edited: the loaded PAG file and its replaceable image and text
 * layers, keyed by their index in the composition.
 */
public class ToolsEmoPAGBuildBean {
    public PAGFile pagFile;
    public HashMap<Integer, AssetPAGLayer> imageLayerHashMap = new HashMap<>();
    public HashMap<Integer, AssetPAGLayer> textLayerHashMap = new HashMap<>();

    /**
     * One replaceable layer with what the user put in it: text, or a picture (file and bitmap).
     */
    public static class AssetPAGLayer {
        public PAGLayer layer;
        public String text;
        public String filePath;
        public Bitmap bitmap;
    }
}
