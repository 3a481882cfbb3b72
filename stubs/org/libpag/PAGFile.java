// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
// A .pag file is not parsed: a file that exists loads as an empty 720x1280 composition of 3 s with
// no editable images or texts; replaced images and texts are kept.
package org.libpag;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PAGFile extends PAGComposition {
    static final int DEFAULT_WIDTH = 720;
    static final int DEFAULT_HEIGHT = 1280;
    static final long DEFAULT_DURATION_US = 3_000_000L;
    private final String path;
    private final Map<Integer, PAGImage> images = new HashMap<>();
    private final Map<Integer, PAGText> texts = new HashMap<>();
    private final long originalDuration;
    private int timeStretchMode = PAGTimeStretchMode.Repeat;

    private PAGFile(String path, long duration) {
        super(DEFAULT_WIDTH, DEFAULT_HEIGHT, duration);
        this.path = path;
        this.originalDuration = duration;
    }

    /** Null when the file does not exist, as with the real loader. */
    public static PAGFile Load(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return new PAGFile(path, DEFAULT_DURATION_US);
    }

    public String path() {
        return path;
    }

    public int numTexts() {
        return 0;
    }

    public int numImages() {
        return 0;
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

    public PAGLayer[] getLayersByEditableIndex(int editableIndex, int layerType) {
        return new PAGLayer[0];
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

    public PAGFile copyOriginal() {
        return new PAGFile(path, originalDuration);
    }
}
