package com.aldatro.video.model;

/**
 * One row of the multi-text dubbing screen: its text, the voice (boeingCrew), the speech speed,
 * the length of the generated audio and whether it is playing.
 */
public class TextAudioItem {
    public TTSListBean.Item boeingCrew;
    public String content = "";
    public float speed = 1.0f;
    public long duration;
    public boolean playing;

    public TextAudioItem(TTSListBean.Item boeingCrew) {
        this.boeingCrew = boeingCrew;
    }

    /**
     * A new row with the same voice and speed but no text.
     */
    public TextAudioItem copyWithOutContent() {
        TextAudioItem item = new TextAudioItem(boeingCrew == null ? null : boeingCrew.copy());
        item.speed = speed;
        return item;
    }
}
