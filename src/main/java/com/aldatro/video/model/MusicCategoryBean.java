/*
 * Response model listing category items under data.items. Each item carries ids, a float order, an
 * image URL and an isHifi flag that defaults to false.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class MusicCategoryBean extends ApiResponse {
    public Data data;

    public static class Item {

        public String title;
        public String id;
        public String categoryId;
        public float order;
        public String imageUrl;
        public String engTitle;
        public String channelId;
        public boolean isHifi;
    }

    public static class Data {
        public List<Item> items;
    }

}
