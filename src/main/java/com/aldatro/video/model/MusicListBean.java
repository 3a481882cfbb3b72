/*
 * Response model whose data.music lists tracks. Data is a non-static inner class, while MusicItem
 * is static.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class MusicListBean extends ApiResponse {


    public Data data;

    public class Data {
        public List<MusicItem> music;
    }

    public static class MusicItem {

        public String name;
        public long duration;
        public String url;
        public String avatarUrl;
        public String artist;

        /**
         * Renders all five fields, quoting the string values, with duration printed as a bare
         * long.
         */
        @Override
        public String toString() {
            return "MusicItem{" +
                    "name='" + name + '\'' +
                    ", duration=" + duration +
                    ", url='" + url + '\'' +
                    ", avatarUrl='" + avatarUrl + '\'' +
                    ", artist='" + artist + '\'' +
                    '}';
        }
    }
}
