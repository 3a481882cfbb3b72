/*
 * Response model whose data is a single item holding a URL and a long timestamp.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

public class ImageFixBean extends ApiResponse {


    public ImageFixItem data;

    public static class ImageFixItem {
        public String url;
        public long timestamp;
    }

}
