// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets; currentImage draws the layers' images and texts.
// The real .pag format is the renderer's and is not read. A file in the stand-in's own text form
// gives the composition and its layers (see Load); any other file that exists loads as an empty
// 720x1280 composition of 3 s with no editable images or texts. Replaced images and texts are kept.
package org.libpag;

import android.graphics.Color;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PAGFile extends PAGComposition {
    static final int DEFAULT_WIDTH = 720;
    static final int DEFAULT_HEIGHT = 1280;
    static final long DEFAULT_DURATION_US = 3_000_000L;
    private final String path;
    private final Map<Integer, PAGImage> images = new HashMap<>();
    private final Map<Integer, PAGText> texts = new HashMap<>();
    private int timeStretchMode = PAGTimeStretchMode.Repeat;

    private PAGFile(String path, int width, int height, long duration) {
        super(width, height, duration);
        this.path = path;
    }

    /**
     * Null when the file does not exist, as with the real loader. The stand-in's text form is a
     * first line "composition <width> <height> <duration us>", then one layer a line, bottom first:
     * "<name> image <left> <top> <width> <height>" or
     * "<name> text <left> <top> <width> <height> <font size> <#fill colour> <default text>".
     * Each kind's layers are editable in file order (editable index 0, 1 ...).
     */
    public static PAGFile Load(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        String[] lines;
        try {
            lines = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).split("\n");
        } catch (IOException e) {
            lines = new String[]{""};
        }
        String[] head = lines[0].trim().split("\\s+");
        if (!head[0].equals("composition")) {
            return new PAGFile(path, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_DURATION_US);
        }
        PAGFile file = new PAGFile(path, Integer.parseInt(head[1]), Integer.parseInt(head[2]), Long.parseLong(head[3]));
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].trim().split("\\s+", 9);
            if (f.length < 6) continue;
            PAGLayer layer;
            if (f[1].equals("text")) {
                PAGText text = new PAGText();
                text.fontSize = Float.parseFloat(f[6]);
                text.fillColor = Color.parseColor(f[7]);
                text.text = f.length > 8 ? f[8] : "";
                layer = new PAGTextLayer(text, file.duration());
            } else {
                layer = new PAGImageLayer(Integer.parseInt(f[4]), Integer.parseInt(f[5]), file.duration());
            }
            layer.setLayerName(f[0]);
            float left = Float.parseFloat(f[2]), top = Float.parseFloat(f[3]);
            layer.frame = new RectF(left, top, left + Float.parseFloat(f[4]), top + Float.parseFloat(f[5]));
            layer.editableIndex = file.editable(layer.layerType()).size();
            file.addLayer(layer);
        }
        return file;
    }

    public String path() {
        return path;
    }

    public int numTexts() {
        return editable(PAGLayer.LayerTypeText).size();
    }

    public int numImages() {
        return editable(PAGLayer.LayerTypeImage).size();
    }

    public PAGText getTextData(int index) {
        PAGText text = texts.get(index);
        return text != null ? text : new PAGText();
    }

    public void replaceText(int index, PAGText text) {
        texts.put(index, text);
    }

    public void replaceImage(int index, PAGImage image) {
        images.put(index, image);
    }

    public PAGImage getReplacedImage(int index) {
        return images.get(index);
    }

    private List<PAGLayer> editable(int layerType) {
        List<PAGLayer> found = new ArrayList<>();
        for (PAGLayer layer : layers) {
            if (layer.layerType() == layerType && layer.editableIndex >= 0) found.add(layer);
        }
        return found;
    }

    public PAGLayer[] getLayersByEditableIndex(int editableIndex, int layerType) {
        return editable(layerType).stream().filter(layer -> layer.editableIndex == editableIndex).toArray(PAGLayer[]::new);
    }

    public int timeStretchMode() {
        return timeStretchMode;
    }

    public void setTimeStretchMode(int mode) {
        timeStretchMode = mode;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** The file as loaded, without what was set since. */
    public PAGFile copyOriginal() {
        return Load(path);
    }
}
