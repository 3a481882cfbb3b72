/*
 * Event carrying a picked media file and its lyrics text; both are fixed at construction and read
 * back through getters.
 */
package com.aldatro.video.model;

import media.MediaFileUtils;

public class AddMusicEvent extends BaseEvent {
    MediaFileUtils.FileInfo info;
    String lyrics;
    public AddMusicEvent(MediaFileUtils.FileInfo info, String lyrics) {
        this.info = info;
        this.lyrics = lyrics;
    }

    public MediaFileUtils.FileInfo getInfo() {
        return info;
    }

    public String getLyrics() {
        return lyrics;
    }
}
