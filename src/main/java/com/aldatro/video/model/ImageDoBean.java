/*
 * Response model whose data carries a single image URL string.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

public class ImageDoBean extends ApiResponse {


    public Data data;

    public class Data {
        public String imageUrl;
    }

}
