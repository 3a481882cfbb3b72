package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * One page of pictures or videos found in the material library; isEnd is true on the last page.
 */
public class VideoSearchBean extends ApiResponse {

    public Data data;

    public static class Data {
        public boolean isEnd;
        public List<Item> items;
    }

    public static class Item {
        public String url;
        public String thumbnail;
        public String previewURL;
        /** MIME type or file extension; empty means the URL's extension tells. */
        public String type;
        public int width;
        public int height;
        /** In seconds. */
        public float duration;
    }
}
