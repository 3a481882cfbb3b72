/*
 * Response model carrying an image URL and its float ratio inside a static Data holder.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

public class FormatTextToImageBean extends ApiResponse {


    public Data data;

    public static class Data {
        public String url;
        public float ratio;
    }

}
