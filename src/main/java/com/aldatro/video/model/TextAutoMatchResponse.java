package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * The pictures and videos matched to texts: per item the text's id, the media type ("video" or
 * an image) and the media URL.
 */
public class TextAutoMatchResponse extends ApiResponse {

    public Data data;

    public static class Data {
        public List<Item> items;
    }

    public static class Item {
        public String id;
        public String type;
        public String url;
    }
}
