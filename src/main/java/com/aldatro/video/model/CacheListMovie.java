package com.aldatro.video.model;

import java.util.List;

/**
 * The collected photo movie templates, stored as JSON under "cacheListMovie".
 */
public class CacheListMovie {
    public List<PhotoMovieListBean.PhotoMovieItem> items;
}
