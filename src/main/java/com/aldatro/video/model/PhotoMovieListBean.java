/*
 * Response model whose data is a flat list of PhotoMovieItem entries. An item can also carry a
 * nested FaceMagic, itself a PhotoMovieItem subclass, plus an integer free value and a hideVipIcon
 * flag.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class PhotoMovieListBean extends ApiResponse {
    public List<PhotoMovieItem> data;

    public static class PhotoMovieItem {

        public String title;
        public String id;
        public String preview;
        public String zip;
        public float ratio;
        public String type;
        public String desc;
        public String thumbnail;
        public float order;
        public MagicListBean.FaceMagic faceMagic;
        public int free;
        public boolean hideVipIcon;
    }
}
