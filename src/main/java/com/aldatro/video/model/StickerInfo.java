package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * The stickers of a category: thumbnail, URL of the sticker (file or archive) and its frame rate.
 */
public class StickerInfo extends ApiResponse {

    public List<Item> data;

    public static class Item {
        public String thumbnail;
        public String url;
        public int fps;
    }
}
