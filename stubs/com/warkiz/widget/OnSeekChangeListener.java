// Stand-in for IndicatorSeekBar (com.github.warkiz.widget), not on Maven Central: listener of IndicatorSeekBar.
package com.warkiz.widget;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
