/*
 * Connects a ToolsPhotoFragment to its layout. The constructor looks up each view by id and stores
 * it in the fragment's field. For the four clickable views it also installs a ClickListener that
 * forwards to onViewClick and keeps the view in a field of its own. unbind must run only once,
 * after which the fragment's view fields and the four click listeners are cleared.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ClickListener;
import binding.ViewFinder;

public class ToolsPhotoFragment_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and nulled by unbind; a null value marks the bindings as cleared.
     */
    private ToolsPhotoFragment target;

    /**
     * These four are kept so unbind can detach their listeners after the fragment's own fields are
     * nulled.
     */
    private View materialClickView;
    private View photosClickView;
    private View cameraClickView;
    private View startCreateClickView;

    @UiThread
    public ToolsPhotoFragment_ViewBinding(ToolsPhotoFragment target, View source) {
        this.target = target;

        target.viewPager = ViewFinder.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
        View view;
        // One looked-up view serves both the llMaterial field, after a cast to ViewGroup, and the
        // click handler.
        view = ViewFinder.findRequiredView(source, R.id.ll_material, "field 'llMaterial' and method 'onViewClick'");
        target.llMaterial = ViewFinder.castView(view, R.id.ll_material, "field 'llMaterial'", ViewGroup.class);
        materialClickView = view;
        // Each listener captures the constructor's target, so it would keep calling the fragment
        // after unbind if unbind did not remove it.
        view.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        view = ViewFinder.findRequiredView(source, R.id.ll_photos, "field 'llPhotos' and method 'onViewClick'");
        target.llPhotos = ViewFinder.castView(view, R.id.ll_photos, "field 'llPhotos'", ViewGroup.class);
        photosClickView = view;
        view.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        // The three icons are bound as plain Views with no click handler; the fragment only
        // changes their selected state.
        target.ivMaterial = ViewFinder.findRequiredView(source, R.id.iv_material, "field 'ivMaterial'");
        target.ivImage = ViewFinder.findRequiredView(source, R.id.iv_image, "field 'ivImage'");
        target.ivCamera = ViewFinder.findRequiredView(source, R.id.iv_camera, "field 'ivCamera'");
        view = ViewFinder.findRequiredView(source, R.id.ll_camera, "field 'llCamera' and method 'onViewClick'");
        target.llCamera = ViewFinder.castView(view, R.id.ll_camera, "field 'llCamera'", ViewGroup.class);
        cameraClickView = view;
        view.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        // flSelected and tvTotal are display-only and are changed by onSelectionChanged.
        target.flSelected = ViewFinder.findRequiredViewAsType(source, R.id.fl_selected, "field 'flSelected'", ViewGroup.class);
        view = ViewFinder.findRequiredView(source, R.id.tv_start_create, "field 'tvStartCreate' and method 'onViewClick'");
        target.tvStartCreate = ViewFinder.castView(view, R.id.tv_start_create, "field 'tvStartCreate'", TextView.class);
        startCreateClickView = view;
        view.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        target.tvTotal = ViewFinder.findRequiredViewAsType(source, R.id.tv_total, "field 'tvTotal'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ToolsPhotoFragment target = this.target;
        // A second unbind finds target null and throws, so the owner must call unbind only once
        // per binding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every view field set in the constructor is nulled here; a field added there needs a
        // matching line here.
        target.viewPager = null;
        target.llMaterial = null;
        target.llPhotos = null;
        target.ivMaterial = null;
        target.ivImage = null;
        target.ivCamera = null;
        target.llCamera = null;
        target.flSelected = null;
        target.tvStartCreate = null;
        target.tvTotal = null;

        // Removing the listeners means the detached views no longer call into the fragment.
        materialClickView.setOnClickListener(null);
        materialClickView = null;
        photosClickView.setOnClickListener(null);
        photosClickView = null;
        cameraClickView.setOnClickListener(null);
        cameraClickView = null;
        startCreateClickView.setOnClickListener(null);
        startCreateClickView = null;
    }
}
