/*
 * Response model whose data object wraps a further list, data.data, of PhotoMovieItem entries.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class PhotoMovieSearchResponse extends ApiResponse {
    public Data data;


    public static class Data {
        public List<PhotoMovieListBean.PhotoMovieItem> data;
    }
}
