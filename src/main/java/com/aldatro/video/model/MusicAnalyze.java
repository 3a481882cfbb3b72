/*
 * Response model whose inner Data object holds a URL, a type, a picture, lyrics and a title, all
 * as strings.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * uri数据解析
 */
public class MusicAnalyze extends ApiResponse {

    public Data data;

    public class Data {
        public String url;
        public String type;
        public String pic;
        public String lyrics;
        public String title;
    }

}
