package com.aldatro.video.model;

import java.util.List;

/**
 * config.json of a colour text style: text size and colour, strokes, fill (image or gradient),
 * text layers, shadows, colour gradients and per-character colours. Offsets and widths are in
 * the same units as text_size.
 */
public class ColorTextLocalBean {
    public float text_size;
    public String text_color;
    public List<Stroke> stroke;
    public FillContent fill_content;
    public List<TextLayer> multi_text_layer;
    public TextLayer text_layer;
    public List<Shadow> shadows;
    public List<ColorGradient> colorgradient;
    public List<Color> character_color;

    public static class Stroke {
        public String color;
        public int alpha;
        public float width;
        public float offset_x;
        public float offset_y;
    }

    public static class FillContent {
        public String fill_image;
        public FillGradients fill_gradients;
    }

    public static class FillGradients {
        public List<String> colors;
    }

    public static class TextLayer {
        public String color;
        public int alpha;
        public float offset_x;
        public float offset_y;
    }

    public static class Shadow {
        public String color;
        public int alpha;
        public Shift shift;
    }

    public static class Shift {
        public float x;
        public float y;
    }

    public static class ColorGradient {
        public List<LinearGradient> lineargradient;
    }

    public static class LinearGradient {
        public String color;
    }

    public static class Color {
        public String color;
    }
}
