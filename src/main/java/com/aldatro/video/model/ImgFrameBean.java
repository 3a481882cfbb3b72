package com.aldatro.video.model;

import java.util.List;

/**
 * The frames of a sticker sheet (config JSON beside the image): file name and rectangle of each.
 */
public class ImgFrameBean {
    public List<FrameItem> frames;

    public static class FrameItem {
        public String filename;
        public Frame frame;
    }

    public static class Frame {
        public float x;
        public float y;
        public float w;
        public float h;
    }
}
