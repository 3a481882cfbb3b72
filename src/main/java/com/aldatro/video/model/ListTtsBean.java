/*
 * Response model with data.items holding id and title pairs. TtsItem declares only a two-argument
 * constructor, so it has no no-argument constructor.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class ListTtsBean extends ApiResponse {

    public Data data;

    public static class TtsItem {
        public String id;
        public String title;

        public TtsItem(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public static class Data {
        public List<TtsItem> items;
    }
}
