package com.aldatro.video.ui.template.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One progress bar style, read by gson from a style file of the jy_progress folder and saved with
 * the progress layer. style is the style number (it names the style's image files), colorIndex and
 * pendantIndex the chosen entries of colorList and pendantList (pendantIndex -1: the pendant of the
 * chosen colour). layout holds the sizes in dp.
 */
public class ProgressStyleBean {
    public float style;
    public float colorIndex;
    public float pendantIndex = -1;
    public List<ProgressColor> colorList = new ArrayList<>();
    public List<PendantItem> pendantList = new ArrayList<>();
    public LayoutData layout = new LayoutData();

    /**
     * first fills the elapsed part of the bar, second the rest; both are colour strings.
     */
    public static class ProgressColor {
        public String first;
        public String second;
    }

    public static class PendantItem {
        public String url;
    }

    public static class LayoutData {
        public TransformData transform = new TransformData();
        public PendantData pendant = new PendantData();
        public SeparatorData separator = new SeparatorData();
        public TextData text = new TextData();
    }

    /**
     * The bar: its height, margins to the frame edges, corner radius, the inset of the elapsed
     * part (frontMarginTop, frontHeight) and its border.
     */
    public static class TransformData {
        public float height;
        public float marginBottom;
        public float marginLeft;
        public float marginRight;
        public float topLeftRadius;
        public float frontMarginTop;
        public float frontHeight;
        public float border;
        public String borderColor = "#00000000";
    }

    /**
     * The image that rides on the bar at the playhead: its size, and either centred on the bar
     * (panelIsMiddle) or marginBottom above it.
     */
    public static class PendantData {
        public boolean hasPendant;
        public float width;
        public float height;
        public boolean panelIsMiddle;
        public float marginBottom;
    }

    /**
     * The mark between two ranges: a picture or a bar of the given colour.
     */
    public static class SeparatorData {
        public boolean hasSeparator;
        public float width;
        public float height;
        public float centerYOffset;
        public boolean isPicture;
        public String color = "#ffffff";
    }

    public static class TextData {
        public float marginBottom;
    }
}
