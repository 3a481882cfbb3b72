package binding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Click listener of the *_ViewBinding classes. Clicks are debounced across all these listeners:
 * after one click, further clicks are dropped until the main thread has run once more, so a double
 * tap fires a single action. Bindings override doClick or handleClick.
 */
public abstract class ClickListener implements View.OnClickListener {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean enabled = true;
    private static final Runnable ENABLE_AGAIN = () -> enabled = true;

    @Override
    public final void onClick(View v) {
        if (enabled) {
            enabled = false;
            MAIN.post(ENABLE_AGAIN);
            doClick(v);
        }
    }

    public void doClick(View v) {
        handleClick(v);
    }

    public void handleClick(View v) {
    }
}
