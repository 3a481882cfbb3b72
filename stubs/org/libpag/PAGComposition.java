// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets; currentImage draws the layers' images and texts.
package org.libpag;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class PAGComposition extends PAGLayer {
    private int width;
    private int height;
    final List<PAGLayer> layers = new ArrayList<>();

    PAGComposition(int width, int height, long duration) {
        super(LayerTypePreCompose, duration);
        this.width = width;
        this.height = height;
    }

    public static PAGComposition Make(int width, int height) {
        return new PAGComposition(width, height, 0);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public void setContentSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int numChildren() {
        return layers.size();
    }

    public PAGLayer getLayerAt(int index) {
        return index >= 0 && index < layers.size() ? layers.get(index) : null;
    }

    /** A composition lasts as long as its longest layer. */
    public void addLayer(PAGLayer layer) {
        if (layer == null) {
            return;
        }
        layers.add(layer);
        layer.parent = this;
        duration = Math.max(duration, layer.startTime() + layer.duration());
    }

    public void addLayerAt(PAGLayer layer, int index) {
        if (layer == null) {
            return;
        }
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
        layer.parent = this;
        duration = Math.max(duration, layer.startTime() + layer.duration());
    }

    public void removeAllLayers() {
        for (PAGLayer layer : layers) {
            layer.parent = null;
        }
        layers.clear();
    }

    /** The visible layers, bottom (index 0) first. */
    @Override
    void draw(Canvas canvas) {
        for (PAGLayer layer : layers) {
            if (layer.visible()) layer.draw(canvas);
        }
    }

    public PAGLayer[] getLayersByName(String name) {
        List<PAGLayer> found = new ArrayList<>();
        for (PAGLayer layer : layers) {
            if (layer.layerName().equals(name)) found.add(layer);
        }
        return found.toArray(new PAGLayer[0]);
    }
}
