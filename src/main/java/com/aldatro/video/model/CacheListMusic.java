package com.aldatro.video.model;

import java.util.List;

/**
 * The favourite music, stored as JSON by MusicLocalCache; entries are unique by url.
 */
public class CacheListMusic {
    public List<MusicItem> items;

    public static class MusicItem {
        public String name;
        public String url;
        public String avatarUrl;
        /** In milliseconds. */
        public int duration;
        /** Local copy of the music file, when one was downloaded. */
        public String cachePath;
    }

    public static MusicItem covertFromInfoBean(MusicInfoBean.Item item) {
        MusicItem musicItem = new MusicItem();
        musicItem.name = item.name;
        musicItem.url = item.url;
        musicItem.avatarUrl = item.avatarUrl;
        musicItem.duration = item.duration;
        return musicItem;
    }

    /**
     * MusicListBean keeps the duration as a long; it is narrowed to int here.
     */
    public static MusicItem covertFromListBean(MusicListBean.MusicItem item) {
        MusicItem musicItem = new MusicItem();
        musicItem.name = item.name;
        musicItem.url = item.url;
        musicItem.avatarUrl = item.avatarUrl;
        musicItem.duration = (int) item.duration;
        return musicItem;
    }
}
