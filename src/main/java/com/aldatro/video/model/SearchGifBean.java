/*
 * Response model listing GIF entries under data.gifs. The preview sizes are boxed Integers, so
 * they stay null rather than 0 when absent.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class SearchGifBean extends ApiResponse {


    public Data data;

    public class Data {
        public List<GifBean> gifs;
    }

    public class GifBean {
        public Integer previewWidth;
        public String previewUrl;
        public  String originalUrl;
        public Integer previewHeight;
    }


}
