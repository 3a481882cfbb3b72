/*
 * Response model whose data holds a count, an isEnd flag and a result list. Its items have the
 * same fields as MaterialListBean.Item but are a separate type.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class MaterialVideoBean extends ApiResponse {

    public Data data;

    public static class Data {
        public int count;
        public boolean isEnd;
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
