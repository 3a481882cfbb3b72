package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * The text-to-video templates.
 */
public class TextVideo extends ApiResponse {
    /** Style of the templates that pick their pictures automatically. */
    public static final String autoResource = "autoResource";

    public List<Item> data;

    public static class Item {
        public String id;
        public String title;
        public String style;
        public String thumbnail;
        public String preview;
        public String url;
        /** Width / height of the thumbnail; 0 or less when unknown. */
        public float ratio;
    }
}
