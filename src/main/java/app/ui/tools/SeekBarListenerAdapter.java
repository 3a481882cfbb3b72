package app.ui.tools;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;

/**
 * Empty bodies for a and b let subclasses implement only the remaining callback.
 */
public abstract class SeekBarListenerAdapter implements OnSeekChangeListener {
    @Override
    public void a(IndicatorSeekBar seekBar) {

    }

    @Override
    public void b(IndicatorSeekBar seekBar) {

    }
}
