/*
 * Connects ImageEffectsActivity to its layout. The constructor finds the pager, the banner
 * container and the close button in the given view and writes them into the activity's fields, and
 * unbind writes null back into those fields. A binding can be unbound once; a second call throws
 * IllegalStateException because target has already been cleared.
 */
package com.aldatro.video.ui.imgeffects;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class ImageEffectsActivity_ViewBinding implements Unbinder {
    private ImageEffectsActivity target;

    @UiThread
    public ImageEffectsActivity_ViewBinding(ImageEffectsActivity target, View source) {
        this.target = target;

        target.viewpager = ViewFinder.findRequiredViewAsType(source,
                R.id.viewpager, "field 'viewpager'", ViewPager.class);
        target.bannerContainer = ViewFinder.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
        // The close button field is a plain View, so no type cast is requested.
        target.ivAdClose =  ViewFinder.findRequiredView(source, R.id.iv_ad_close, "field 'ivAdClose'");
    }

    @Override
    @CallSuper
    public void unbind() {
        ImageEffectsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields makes any repeat call fail at the check above.
        this.target = null;

        target.viewpager = null;
        target.bannerContainer = null;
        target.ivAdClose = null;
    }
}
