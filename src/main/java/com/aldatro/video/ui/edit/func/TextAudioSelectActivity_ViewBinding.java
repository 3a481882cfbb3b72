/*
 * Binds the voice-selection screen's tab layout and view pager from the given root view when
 * constructed, and sets both fields back to null on unbind. Because target is cleared before the
 * fields, a second unbind finds it null and throws IllegalStateException instead of touching the
 * activity again.
 */
package com.aldatro.video.ui.edit.func;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import binding.ViewFinder;

public class TextAudioSelectActivity_ViewBinding implements Unbinder {
    private TextAudioSelectActivity target;

    @UiThread
    public TextAudioSelectActivity_ViewBinding(TextAudioSelectActivity target, View source) {
        this.target = target;

        // Each required lookup resolves its id under source and casts it to the given type.
        target.viewpagertab = ViewFinder.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewpagertab'", SmartTabLayout.class);
        target.viewpager = ViewFinder.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TextAudioSelectActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewpagertab = null;
        target.viewpager = null;
    }
}
