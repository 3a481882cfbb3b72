/*
 * Response model whose data.items lists effect entries. Each entry also records whether a face is
 * required and an integer try count.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class ImageEffectsListBean extends ApiResponse {
    public Data data;

    public static class Data {
        public List<Item> items;
    }

    public static class Item {
        public String title;
        public String snapshot;
        public String type;
        public boolean faceRequired;
        public int tryTimes;
    }
}
