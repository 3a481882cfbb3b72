/*
 * Response listing audio effect categories, each with two titles, an image URL, channel and
 * category ids and a float order.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class AudioEffectCategoryBean extends ApiResponse {


    public List<Item> data;

    public static class Item {

        public String engTitle;
        public String title;
        public String imageUrl;
        public String channelId;
        public String id;
        public String categoryId;
        public float order;
    }
}
