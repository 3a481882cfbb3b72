package com.aldatro.video.ui.edit.data;

/**
 * The kind of a text animation: IN plays at the start of a text's range, OUT at its end, LOOP over
 * the whole range. MUSIC marks the lyric layouts of attached music, NONE the empty choice. value is
 * the number AnimHelper.Companion.getAnimTypes takes.
 */
public enum AnimCategoryType {
    NONE(0), IN(1), LOOP(2), OUT(3), MUSIC(4);

    private final int value;

    AnimCategoryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
