/*
 * Response model whose data can carry two Item lists, items and music, plus a list of HifiMusic
 * records with name, duration, avatar and id.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class MusicInfoBean extends ApiResponse {

    public Data data;

    public class Data {
        public List<Item> items;
        public List<HifiMusic> hifiMusics;
        public List<Item> music;
    }

    public static class Item {

        public String title;
        public String id;
        public float order;

        public String name;
        public String url;
        public int duration;
        public String avatarUrl;
        public String hifiMusicId;

        /**
         * Builds an Item from values shaped like a HifiMusic record. url is set to the empty
         * string rather than left null, while title, id and order keep their defaults. Item has no
         * no-argument constructor.
         */
        public Item(String name,String avatarUrl,int duration,String hifiMusicId ) {
            this.name=name;
            this.avatarUrl=avatarUrl;
            this.duration =duration;
            this.hifiMusicId =hifiMusicId;
            this.url ="";
        }
    }

    public static class HifiMusic {
        public String name;
        public int duration;
        public String avatarUrl;
        public String hifiMusicId;
    }

}
