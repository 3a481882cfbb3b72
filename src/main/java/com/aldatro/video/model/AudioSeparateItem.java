package com.aldatro.video.model;

/**
 * One vocal separation in the history: the source file, the URLs and the downloaded files of the
 * accompaniment (backAudio) and the voice (voidAudio).
 */
public class AudioSeparateItem {
    public String localPath;
    /** In microseconds. */
    public long duration;
    /** Size of the source file in bytes. */
    public long size;
    /** Day of the separation, "yyyy-MM-dd". */
    public String time;
    public String backAudioUrl;
    public String voidAudioUrl;
    public String backAudio;
    public String voidAudio;
}
