/*
 * Response model wrapping a single URL string in an inner Data object.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * Hifi音乐链接
 */
public class HifiMusicUrlBean extends ApiResponse {

    public Data data;

    public class Data {
        public String url;
    }

}
