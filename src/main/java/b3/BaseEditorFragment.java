package b3;

import android.view.View;

/**
 * Click hook of the base activities and fragments.
 */
public interface BaseEditorFragment {
    void onViewClick(View view);
}
