// Stand-in for IndicatorSeekBar (com.github.warkiz.widget), not on Maven Central: values passed to onSeeking.
package com.warkiz.widget;

public class SeekParams {
    public IndicatorSeekBar seekBar;
    public int progress;
    public float progressFloat;
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
