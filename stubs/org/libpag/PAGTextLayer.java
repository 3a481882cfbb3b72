// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
package org.libpag;

public class PAGTextLayer extends PAGLayer {
    private final PAGText original;
    private String text;
    private PAGFont font;
    private int fillColor;
    private float fontSize;
    private int strokeColor;

    PAGTextLayer(PAGText original, long duration) {
        super(LayerTypeText, duration);
        this.original = original;
        reset();
    }

    public String text() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public PAGFont font() {
        return font;
    }

    public void setFont(PAGFont font) {
        this.font = font;
    }

    public int fillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public float fontSize() {
        return fontSize;
    }

    public void setFontSize(float size) {
        fontSize = size;
    }

    public int strokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    /** Back to the text the file holds. */
    public void reset() {
        text = original.text;
        font = new PAGFont(original.fontFamily, original.fontStyle);
        fillColor = original.fillColor;
        fontSize = original.fontSize;
        strokeColor = original.strokeColor;
    }
}
