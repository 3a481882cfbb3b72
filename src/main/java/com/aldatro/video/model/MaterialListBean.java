/*
 * Response model with a total count and a result list of media items. Each item has its size,
 * type, duration, thumbnail and position.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class MaterialListBean extends ApiResponse {
    public Data data;

    public static class Data {
        public int count;
        public List<Item> result;
    }

    public static class Item {
        public String id;
        public String url;
        public int width;
        public int height;
        public String type;
        public float duration;
        public String thumbnail;
        public float position;
    }
}
