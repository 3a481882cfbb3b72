/*
 * The server's answer nests the pairs as data.result. Each Item keeps the source text in src and
 * its translation in dst, and both are read through getters.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * Subtitles translated by the server: pairs of source text and translation.
 */
public class TranslationCaptionsBean extends ApiResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Item> result;

        public List<Item> getResult() {
            return result;
        }
    }

    public static class Item {
        private String src;
        private String dst;

        public String getSrc() {
            return src;
        }

        public String getDst() {
            return dst;
        }
    }
}
