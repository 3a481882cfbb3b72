/*
 * Looks up each required view of the editor screen by resource id. It stores most of them in
 * VEditorActivity fields and gives twelve of them a debouncing click listener that calls
 * target.onViewClick with the clicked view. The base binding's constructor runs first. unbind()
 * undoes this class's work and then hands off to the base unbind(). A binding may be unbound at
 * most once, because a second unbind() throws. The binding object holds the only references to the
 * click-only views, which the activity has no fields for.
 */
package com.aldatro.video.ui.edit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.timeline.TouchScaleView;
import com.aldatro.video.ui.edit.view.ResolutionView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.VipTipView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the editor screen's views into VEditorActivity fields and routes their clicks to
 * onViewClick. unbind() undoes both. Each clickable view is kept in a viewIdsN field so unbind() can detach
 * its listener later.
 */
public class VEditorActivity_ViewBinding extends BaseEditorActivity_ViewBinding {
    private VEditorActivity target;
    /**
     * Click-bound views in binding order: viewIds btn_output, viewIds2 iv_video_play, viewIds3
     * iv_recallPre, viewIds4 iv_recallNext, viewIds5 iv_key_frame, viewIds6 ll_scale, viewIds7
     * ll_scale_all, viewIds8 iv_preview, viewIds9 iv_add, viewIds10 ll_resolution, viewIds11
     * btn_test_shader, viewIds12 clear_test_shader; adding a clickable view means adding a field
     * here and a matching release in unbind().
     */
    private View viewIds;
    private View viewIds2;
    private View viewIds3;
    private View viewIds4;
    private View viewIds5;
    private View viewIds6;
    private View viewIds7;
    private View viewIds8;
    private View viewIds9;
    private View viewIds10;
    private View viewIds11;
    private View viewIds12;

    /**
     * Must run on the UI thread once the layout is inflated; findRequiredView throws
     * IllegalStateException, quoting the field and method text, when the id is absent, and
     * castView throws when the view has another type. If any lookup throws, the fields and
     * listeners set before it stay in place and no binding object is returned to unbind them.
     */
    @UiThread
    public VEditorActivity_ViewBinding(VEditorActivity target, View source) {
        // The base class binds its views before any lookup below, so a failure there leaves every
        // field of this class untouched.
        super(target, source);

        // Kept so unbind() can detect a second call and clear the same activity's fields.
        this.target = target;

        target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
        target.llTestShader = Utils.findRequiredView(source, R.id.ll_test_shader, "field 'llTestShader'");
        // Reused scratch reference: each click-bound view is looked up, cast into its field,
        // remembered in a viewIdsN field and given its listener before the next lookup overwrites
        // this variable.
        View view;
        view = Utils.findRequiredView(source, R.id.btn_output, "field 'btnOutput' and method 'onViewClick'");
        target.btnOutput = Utils.castView(view, R.id.btn_output, "field 'btnOutput'", TextView.class);
        // Each click-bound view is held here until unbind() sets its listener back to null.
        this.viewIds = view;
        // DebouncingOnClickListener drops any click, on this or another debounced view, that
        // arrives before the main thread runs the re-enable step it posts after a click, so a
        // quick double tap on btnOutput reaches onViewClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // Captures the constructor's target parameter rather than this.target, so clearing
                // the field in unbind() does not stop the listener; only detaching it from the
                // view does.
                target.onViewClick(view);
            }
        });
        target.rlMainVideo = Utils.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
        target.rlVideo = Utils.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
        target.bannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
        target.tvCurrentTotal = Utils.findRequiredViewAsType(source, R.id.tv_current_total, "field 'tvCurrentTotal'", TextView.class);
        target.tvCurrentTime = Utils.findRequiredViewAsType(source, R.id.tv_current_time, "field 'tvCurrentTime'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_video_play, "field 'ivVideoPlay' and method 'onViewClick'");
        target.ivVideoPlay = Utils.castView(view, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
        this.viewIds2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        target.mPreviewView = Utils.findRequiredView(source, R.id.mPreviewView, "field 'mPreviewView'");
        target.rlEditParent = Utils.findRequiredViewAsType(source, R.id.rl_edit_parent, "field 'rlEditParent'", RelativeLayout.class);
        target.rlEditParent2 = Utils.findRequiredViewAsType(source, R.id.rl_edit_parent2, "field 'rlEditParent2'", RelativeLayout.class);
        target.mTimeLineEditorLayout = Utils.findRequiredViewAsType(source, R.id.mTimeLineEditorLayout, "field 'mTimeLineEditorLayout'", TimelineEditorLayout.class);
        view = Utils.findRequiredView(source, R.id.iv_recallPre, "field 'ivRecallPre' and method 'onViewClick'");
        target.ivRecallPre = Utils.castView(view, R.id.iv_recallPre, "field 'ivRecallPre'", ImageView.class);
        this.viewIds3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_recallNext, "field 'ivRecallNext' and method 'onViewClick'");
        target.ivRecallNext = Utils.castView(view, R.id.iv_recallNext, "field 'ivRecallNext'", ImageView.class);
        this.viewIds4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        target.llBottomAction = Utils.findRequiredViewAsType(source, R.id.ll_bottom_action, "field 'llBottomAction'", ViewGroup.class);
        target.nsViewAbove = Utils.findRequiredViewAsType(source, R.id.ns_view_above, "field 'nsViewAbove'", NestedScrollView.class);
        target.tvResolution = Utils.findRequiredViewAsType(source, R.id.tv_resolution, "field 'tvResolution'", TextView.class);
        target.ivResolution = Utils.findRequiredViewAsType(source, R.id.iv_resolution, "field 'ivResolution'", ImageView.class);
        target.vResolution = Utils.findRequiredViewAsType(source, R.id.v_resolution, "field 'vResolution'", ResolutionView.class);
        target.rlPickColor = Utils.findRequiredViewAsType(source, R.id.rl_pick_color, "field 'rlPickColor'", FrameLayout.class);
        target.ivPickCircle = Utils.findRequiredViewAsType(source, R.id.iv_pick_circle, "field 'ivPickCircle'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.iv_key_frame, "field 'ivKeyFrame' and method 'onViewClick'");
        target.ivKeyFrame = Utils.castView(view, R.id.iv_key_frame, "field 'ivKeyFrame'", ImageView.class);
        this.viewIds5 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_scale, "field 'llScale' and method 'onViewClick'");
        // Stored as the plain View with no castView check, unlike the ImageView and TextView
        // fields around it.
        target.llScale = view;
        this.viewIds6 = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        target.ivScale = Utils.findRequiredViewAsType(source, R.id.iv_scale, "field 'ivScale'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.ll_scale_all, "field 'llScaleAll' and method 'onViewClick'");
        target.llScaleAll = view;
        this.viewIds7 = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        target.touchScaleView = Utils.findRequiredViewAsType(source, R.id.touchScaleView, "field 'touchScaleView'", TouchScaleView.class);
        target.vipTipsView = Utils.findRequiredViewAsType(source, R.id.vipTipsView, "field 'vipTipsView'", VipTipView.class);
        view = Utils.findRequiredView(source, R.id.iv_preview, "field 'ivPreview' and method 'onViewClick'");
        target.ivPreview = Utils.castView(view, R.id.iv_preview, "field 'ivPreview'", ImageView.class);
        this.viewIds8 = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });

        // Click-only binding: the activity keeps no field for iv_add, so viewIds9 is the sole
        // reference unbind() can use to detach its listener.
        view = Utils.findRequiredView(source, R.id.iv_add, "method 'onViewClick'");
        this.viewIds9 = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });

        // Also click-only; the resolution widgets tvResolution, ivResolution and vResolution are
        // bound as fields above, but this container only forwards clicks.
        view = Utils.findRequiredView(source, R.id.ll_resolution, "method 'onViewClick'");
        this.viewIds10 = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });

        // The two test-shader buttons are click-only as well; their container llTestShader is
        // bound near the top as a field.
        view = Utils.findRequiredView(source, R.id.btn_test_shader, "method 'onViewClick'");
        this.viewIds11 = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });

        view = Utils.findRequiredView(source, R.id.clear_test_shader, "method 'onViewClick'");
        this.viewIds12 = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
    }

    /**
     * Clears every activity field the constructor set, detaches all twelve listeners, then lets
     * the base class clear its own bindings.
     */
    @Override
    public void unbind() {
        VEditorActivity target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Cleared first so any later call hits the guard above and fails fast instead of touching
        // the activity again.
        this.target = null;
        target.ivClose = null;
        target.llTestShader = null;
        target.btnOutput = null;
        target.rlMainVideo = null;
        target.rlVideo = null;
        target.bannerContainer = null;
        target.tvCurrentTotal = null;
        target.tvCurrentTime = null;
        target.ivVideoPlay = null;
        target.mPreviewView = null;
        target.rlEditParent = null;
        target.rlEditParent2 = null;
        target.mTimeLineEditorLayout = null;
        target.ivRecallPre = null;
        target.ivRecallNext = null;
        target.llBottomAction = null;
        target.nsViewAbove = null;
        target.tvResolution = null;
        target.ivResolution = null;
        target.vResolution = null;
        target.rlPickColor = null;
        target.ivPickCircle = null;
        target.ivKeyFrame = null;
        target.llScale = null;
        target.ivScale = null;
        target.llScaleAll = null;
        target.touchScaleView = null;
        target.vipTipsView = null;
        target.ivPreview = null;

        // Each view still holds its listener and each listener holds the activity, so the listener
        // is set to null on the view; dropping only the viewIdsN reference would leave that chain
        // intact.
        viewIds.setOnClickListener(null);
        this.viewIds = null;
        viewIds2.setOnClickListener(null);
        this.viewIds2 = null;
        viewIds3.setOnClickListener(null);
        this.viewIds3 = null;
        viewIds4.setOnClickListener(null);
        this.viewIds4 = null;
        viewIds5.setOnClickListener(null);
        this.viewIds5 = null;
        viewIds6.setOnClickListener(null);
        this.viewIds6 = null;
        viewIds7.setOnClickListener(null);
        this.viewIds7 = null;
        viewIds8.setOnClickListener(null);
        this.viewIds8 = null;
        viewIds9.setOnClickListener(null);
        this.viewIds9 = null;
        viewIds10.setOnClickListener(null);
        this.viewIds10 = null;
        viewIds11.setOnClickListener(null);
        this.viewIds11 = null;
        viewIds12.setOnClickListener(null);
        this.viewIds12 = null;

        // Runs last, after this subclass has released all of its own references.
        super.unbind();
    }
}
