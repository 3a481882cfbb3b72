/*
 * Response listing effect categories with an id, two titles and a float order.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class EffectCategoryInfoBean extends ApiResponse {


    public List<Item> data;

    public static class Item {

        public String id;
        public String title;
        public String titleEng;
        public float order;
    }
}
