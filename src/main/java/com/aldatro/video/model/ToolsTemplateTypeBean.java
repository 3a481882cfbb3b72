/*
 * Response holding the categories as data.list; each Item has a numeric id and a display name,
 * both private and read through getters.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * The categories of the emoticon templates.
 */
public class ToolsTemplateTypeBean extends ApiResponse {

    public Data data;

    public static class Data {
        public List<Item> list;
    }

    public static class Item {
        private long id;
        private String categoryName;

        public long getId() {
            return id;
        }

        public String getCategoryName() {
            return categoryName;
        }
    }
}
