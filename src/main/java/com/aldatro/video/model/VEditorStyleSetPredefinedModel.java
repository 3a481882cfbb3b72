/*
 * A preset of the text style panel. Everything except select is final and is set by the private
 * six-argument constructor. The two public constructors fill the fields they don't take with empty
 * strings.
 */
package com.aldatro.video.model;

/**
 * A preset text style: text, border, outer border, background and shadow colours and a fill
 * image. Its name is the sample text the preset is shown with; a preset without a text colour
 * is an empty cell and has no name.
 */
public class VEditorStyleSetPredefinedModel {
    private static final String SAMPLE_TEXT = "T";

    private final String name;
    private final String imageName;
    private final String textColor;
    private final String textBorderColor;
    private final String textOuterBorderColor;
    private final String textBackgroundColor;
    private final String shadowColor;
    private boolean select;

    /**
     * Colour-only preset: imageName, outer border and shadow are empty, and only this form sets a
     * background colour.
     */
    public VEditorStyleSetPredefinedModel(String textColor, String textBorderColor, String textBackgroundColor) {
        this("", textColor, textBorderColor, "", "", textBackgroundColor);
    }

    /**
     * Preset with a fill image, a second border colour and a shadow; the background colour is left
     * empty.
     */
    public VEditorStyleSetPredefinedModel(String imageName, String textColor, String textBorderColor, String textBorderColor2, String shadowColor) {
        this(imageName, textColor, textBorderColor, textBorderColor2, shadowColor, "");
    }

    private VEditorStyleSetPredefinedModel(String imageName, String textColor, String textBorderColor, String textBorderColor2, String shadowColor, String textBackgroundColor) {
        // textColor must not be null, or isEmpty throws NullPointerException. For example,
        // textColor "" gives name "", and any other colour gives "T".
        this.name = textColor.isEmpty() ? "" : SAMPLE_TEXT;
        this.imageName = imageName;
        this.textColor = textColor;
        this.textBorderColor = textBorderColor;
        this.textOuterBorderColor = textBorderColor2;
        this.shadowColor = shadowColor;
        this.textBackgroundColor = textBackgroundColor;
    }

    public String getName() {
        return name;
    }

    public String getImageName() {
        return imageName;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTextBorderColor() {
        return textBorderColor;
    }

    public String getTextOuterBorderColor() {
        return textOuterBorderColor;
    }

    public String getTextBackgroundColor() {
        return textBackgroundColor;
    }

    public String getShadowColor() {
        return shadowColor;
    }

    public boolean isSelect() {
        return select;
    }

    /**
     * The only mutable state; the panel sets it on the tapped preset.
     */
    public void setSelect(boolean select) {
        this.select = select;
    }
}
