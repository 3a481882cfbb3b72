/*
 * Response listing doodle items with url, id, thumbnail and float order, plus a client-side
 * loading flag and progress that start as false and 0.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class DoodlePaintModule extends ApiResponse {

    public List<Data> data;

    public static class Data {


        public String url;
        public String id;
        public String thumbnail;
        public float order;
        public boolean showLoading = false;
        public float progress = 0;

    }
}
