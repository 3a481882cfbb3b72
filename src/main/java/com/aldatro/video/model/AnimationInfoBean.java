/*
 * Response listing animations with preview, zip and shader URLs and a float order, plus a
 * client-side loading flag and progress that start as false and 0.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class AnimationInfoBean extends ApiResponse {

    public List<Item> data;

    public static class Item {

        public String title;
        public String id;
        public String previewUrl;
        public String zipUrl;
        public String shaderUrl;
        public boolean isTest;
        public String titleEng;
        public int type;
        public float order;
        public boolean showLoading = false;
        public float progress = 0;
    }
}
