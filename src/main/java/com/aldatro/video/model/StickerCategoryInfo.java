package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * The sticker categories; iconDrawable is set by the app for its own entries (search, emoji).
 */
public class StickerCategoryInfo extends ApiResponse {

    public List<Item> data;

    public static class Item {
        public String id;
        public String title;
        public transient int iconDrawable;
    }
}
