package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * The colour text styles offered by the server: a preview image and the URL of the style archive.
 */
public class ColorTextListBean extends ApiResponse {

    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    /**
     * Non-static inner class, so callers create one with bean.new Data().
     */
    public class Data {
        private String id;
        private String preview;
        private String url;

        public String getId() {
            return id;
        }

        public String getPreview() {
            return preview;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
