package app.ui.tools;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;

/**
 * Empty bodies for onStartTrackingTouch and onStopTrackingTouch let subclasses implement only
 * the remaining callback.
 */
public abstract class SeekBarListenerAdapter implements OnSeekChangeListener {
    @Override
    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

    }
}
