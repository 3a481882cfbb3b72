package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * The text templates of one group: a preview image (or GIF) and the URL of the template archive.
 */
public class TextTemplateBean extends ApiResponse {

    public List<TemplateItem> data;

    public static class TemplateItem {
        public String preview;
        public String url;
    }
}
