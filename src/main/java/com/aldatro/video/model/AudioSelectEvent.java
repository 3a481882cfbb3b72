/*
 * Event carrying the media file that was picked, exposed as a public field.
 */
package com.aldatro.video.model;

import media.MediaFileUtils;

public class AudioSelectEvent extends BaseEvent {
    public MediaFileUtils.FileInfo fileInfo;

    public AudioSelectEvent(MediaFileUtils.FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }
}
