/*
 * Binds the tab strip and the ViewPager of the audio selection screen by resource id into the
 * activity's fields, and nulls them on unbind. No listeners are attached here. The constructor
 * must run on the UI thread, and a second unbind throws because target is already cleared.
 */
package com.aldatro.video.ui.editor.music;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import butterknife.internal.Utils;

public class SelectAudioActivity_ViewBinding implements Unbinder {
    private SelectAudioActivity target;

    @UiThread
    public SelectAudioActivity_ViewBinding(SelectAudioActivity target, View source) {
        this.target = target;

        target.viewPagerTab = Utils.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewPagerTab'", SmartTabLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SelectAudioActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewPagerTab = null;
        target.viewPager = null;
    }
}
