package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * The transitions offered by the server; the download state of each is kept on the item.
 */
public class TranslationBean extends ApiResponse {

    public List<TranslationItem> data;

    public static class TranslationItem {
        public String title;
        public String previewUrl;
        public String zipUrl;
        public transient boolean isDownloading;
        public transient float downloadingProgress;
    }
}
