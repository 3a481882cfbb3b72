/*
 * Supplies the editor's text settings panel: createContentView inflates its layout without a
 * parent view, and initViews runs the base setup before hiding the status bar.
 */
package com.aldatro.video.ui.editor.view.text;

import android.view.View;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;

public class TextSettingFragment extends JFTBaseFragment {

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_text_setting, null);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
    }
}
