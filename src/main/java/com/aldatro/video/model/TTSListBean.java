/*
 * Response holding the server's voice list as data.categories, where each CategoryItem names a
 * group and holds its voices. CategoryItem and Item are Serializable, so a category or a single
 * voice can be handed to another screen whole.
 */
package com.aldatro.video.model;

import java.io.Serializable;
import java.util.List;

import app.model.ApiResponse;

/**
 * The text-to-speech voices offered by the server, grouped in categories.
 */
public class TTSListBean extends ApiResponse {

    public Data data;

    public static class Data {
        public List<CategoryItem> categories;
    }

    public static class CategoryItem implements Serializable {
        public String title;
        public List<Item> items;
    }

    /**
     * One voice; passed between screens as a Serializable extra.
     */
    public static class Item implements Serializable {
        public String id;
        public String title;
        public String desc;
        public String gender;
        public String preview;

        public Item(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Returns a new Item with the same five fields; TextAudioItem.copyWithOutContent uses it
         * so a new row can change its voice's fields without changing the row it was copied from.
         */
        public Item copy() {
            Item item = new Item(id, title);
            item.desc = desc;
            item.gender = gender;
            item.preview = preview;
            return item;
        }
    }
}
