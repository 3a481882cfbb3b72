package com.aldatro.video.model;

import java.io.Serializable;
import java.util.List;

/**
 * The teleprompter texts, newest first, stored as JSON under "word_cache_key".
 */
public class WordsBean {
    public List<WordItem> items;

    /**
     * One text with its display style; passed to the edit screen as a Serializable extra.
     */
    public static class WordItem implements Serializable {
        public String id;
        public String title;
        public String content;
        /** Saved at, in milliseconds. */
        public long time;
        /** "#rrggbb" */
        public String color;
        /** Characters per second; negative means unset. */
        public float textRate = -1;
        /** In pixels; negative means unset. */
        public float textSize = -1;

        public WordItem() {
        }

        public WordItem(String id, String title, long time, String content) {
            this.id = id;
            this.title = title;
            this.time = time;
            this.content = content;
        }
    }
}
