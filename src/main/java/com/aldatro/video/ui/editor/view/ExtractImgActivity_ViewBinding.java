/*
 * Connects ExtractImgActivity's view fields to the views of an inflated layout, routes five
 * clickable views to its single onViewClick handler, and undoes both in unbind. The constructor
 * looks up each id under source and writes the result straight into the activity's fields, so
 * source must already contain every id or the lookup throws. The five clickable views are also
 * kept in this object's own fields, because unbind still needs them to detach the listeners after
 * the activity's fields have been nulled. The activity reference works as a one-shot flag: unbind
 * may run only once.
 */
package com.aldatro.video.ui.editor.view;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.timeline.TouchScaleView;
import com.aldatro.video.ui.edit.view.ObservableScrollView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.meicam.sdk.NvsLiveWindowExt;

public class ExtractImgActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind reads null here as a second call.
     */
    private ExtractImgActivity activity;
    /**
     * Own copies of the clickable views, separate from the activity's fields, so unbind can still
     * reach them to remove listeners.
     */
    private View closeView;
    private View outputView;
    private View playView;
    private View puzzleView;
    private View trackView;

    @UiThread
    public ExtractImgActivity_ViewBinding(final ExtractImgActivity activity, View source) {
        this.activity = activity;
        // findRequiredView throws if the id is absent, and the quoted text only names the field
        // and method in that error message; castView then checks that the view really is an
        // ImageView.
        View view = Utils.findRequiredView(source, R.id.iv_close, "field 'ivClose' and method 'onViewClick'");
        activity.ivClose = Utils.castView(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
        this.closeView = view;
        // DebouncingOnClickListener drops a click that arrives right after another, so a double
        // tap gives one onViewClick call; every clickable view here shares that handler and passes
        // itself as v.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onViewClick(v);
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.btn_output, "field 'btnOutput' and method 'onViewClick'");
        activity.btnOutput = Utils.castView(view2, R.id.btn_output, "field 'btnOutput'", Button.class);
        this.outputView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onViewClick(v);
            }
        });
        // findRequiredViewAsType does the lookup and the type check in one call, for views that
        // need no listener.
        activity.rlMainVideo = Utils.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
        activity.rlVideo = Utils.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
        activity.liveWindow = Utils.findRequiredViewAsType(source, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
        activity.bannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
        activity.tvCurrentTotal = Utils.findRequiredViewAsType(source, R.id.tv_current_total, "field 'tvCurrentTotal'", TextView.class);
        activity.tvCurrentTime = Utils.findRequiredViewAsType(source, R.id.tv_current_time, "field 'tvCurrentTime'", TextView.class);
        View view3 = Utils.findRequiredView(source, R.id.iv_video_play, "field 'ivVideoPlay' and method 'onViewClick'");
        activity.ivVideoPlay = Utils.castView(view3, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
        this.playView = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onViewClick(v);
            }
        });
        // Bound without a type check, so any View at this id is accepted; llPuzzleImg and btnTrack
        // below are handled the same way.
        activity.mPreviewView = Utils.findRequiredView(source, R.id.mPreviewView, "field 'mPreviewView'");
        activity.rlEditParent = Utils.findRequiredViewAsType(source, R.id.rl_edit_parent, "field 'rlEditParent'", RelativeLayout.class);
        activity.rlContentItems = Utils.findRequiredViewAsType(source, R.id.rl_content_items, "field 'rlContentItems'", ObservableScrollView.class);
        activity.rlContentPreviewItems = Utils.findRequiredViewAsType(source, R.id.rl_content_preview_items, "field 'rlContentPreviewItems'", ObservableScrollView.class);
        activity.mTimeLineEditorLayout = Utils.findRequiredViewAsType(source, R.id.mTimeLineEditorLayout, "field 'mTimeLineEditorLayout'", TimelineEditorLayout.class);
        activity.touchScaleView = Utils.findRequiredViewAsType(source, R.id.touchScaleView, "field 'touchScaleView'", TouchScaleView.class);
        View view4 = Utils.findRequiredView(source, R.id.ll_puzzle_img, "field 'llPuzzleImg' and method 'onViewClick'");
        activity.llPuzzleImg = view4;
        this.puzzleView = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onViewClick(v);
            }
        });
        activity.rvItems = Utils.findRequiredViewAsType(source, R.id.rv_items, "field 'rvItems'", RecyclerView.class);
        View view5 = Utils.findRequiredView(source, R.id.btn_track, "field 'btnTrack' and method 'onViewClick'");
        activity.btnTrack = view5;
        this.trackView = view5;
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onViewClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ExtractImgActivity activity = this.activity;
        // activity is cleared at once, so any later unbind throws here rather than nulling the
        // fields twice.
        if (!(activity != null)) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.activity = null;
        // Nulls all 18 view fields the constructor set, so the activity no longer holds the
        // layout's views.
        activity.ivClose = null;
        activity.btnOutput = null;
        activity.rlMainVideo = null;
        activity.rlVideo = null;
        activity.liveWindow = null;
        activity.bannerContainer = null;
        activity.tvCurrentTotal = null;
        activity.tvCurrentTime = null;
        activity.ivVideoPlay = null;
        activity.mPreviewView = null;
        activity.rlEditParent = null;
        activity.rlContentItems = null;
        activity.rlContentPreviewItems = null;
        activity.mTimeLineEditorLayout = null;
        activity.touchScaleView = null;
        activity.llPuzzleImg = null;
        activity.rvItems = null;
        activity.btnTrack = null;
        // Listeners are detached through the kept copies because the activity's matching fields
        // were nulled just above; each copy is then dropped too.
        this.closeView.setOnClickListener(null);
        this.closeView = null;
        this.outputView.setOnClickListener(null);
        this.outputView = null;
        this.playView.setOnClickListener(null);
        this.playView = null;
        this.puzzleView.setOnClickListener(null);
        this.puzzleView = null;
        this.trackView.setOnClickListener(null);
        this.trackView = null;
    }
}
