package com.aldatro.video.model;

import java.util.List;
import java.util.UUID;

/**
 * The video scripts asked of the AI, newest first, stored as JSON under "ai_script_key".
 */
public class WordScriptBean {
    public List<Item> items;

    public static class Item {
        public String id;
        public String question;
        public String answer;
        /** Asked at, in milliseconds. */
        public long time;

        public Item(String question, String answer) {
            this.id = UUID.randomUUID().toString();
            this.question = question;
            this.answer = answer;
            this.time = System.currentTimeMillis();
        }
    }
}
