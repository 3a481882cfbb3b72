// Stand-in for Huawei HMS Audio Editor Kit (not served): an audio file handed to or from the editor.
package com.huawei.hms.audioeditor.ui.api;

public class AudioInfo {
    private final String audioPath;
    private String audioName;

    public AudioInfo(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }
}
