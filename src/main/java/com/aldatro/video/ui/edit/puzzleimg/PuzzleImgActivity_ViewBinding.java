/*
 * Extends the base binding to fill fifteen more view fields of a PuzzleImgActivity. It also routes
 * clicks on the output button and the resolution row to the activity's onViewClick. The superclass
 * constructor runs first and binds the four shared views, then this class binds its own. unbind
 * works in the reverse order: it clears its own fields and click listeners, then calls
 * super.unbind to release the shared ones. A second unbind therefore throws here, before it
 * reaches the base.
 */
package com.aldatro.video.ui.edit.puzzleimg;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.view.ResolutionView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.VipTipView;

import binding.ClickListener;
import binding.ViewFinder;

public class PuzzleImgActivity_ViewBinding extends BasePuzzleImgActivity_ViewBinding {
    /**
     * This typed reference points to the same object the base holds, kept so this class can reach
     * subclass fields and detect its own repeated unbind.
     */
    private PuzzleImgActivity target5;

    /**
     * The two clickable views are kept as plain View references so unbind can still detach their
     * listeners after the activity's fields are nulled.
     */
    private View btnOutputView;
    private View llResolutionView;

    @UiThread
    public PuzzleImgActivity_ViewBinding(PuzzleImgActivity target5, View source) {
        super(target5, source);
        this.target5 = target5;

        target5.ivClose = ViewFinder.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
        // The view is found as a plain View first, so one reference serves both the typed field
        // cast and the click listener.
        btnOutputView = ViewFinder.findRequiredView(source, R.id.btn_output, "field 'btnOutput' and method 'onViewClick'");
        target5.btnOutput = ViewFinder.castView(btnOutputView, R.id.btn_output, "field 'btnOutput'", TextView.class);
        // Both clickable views share the activity's single onViewClick handler, and each passes
        // itself in as the clicked view.
        btnOutputView.setOnClickListener(new ClickListener(){
            @Override
            public void doClick(View v) {
                target5.onViewClick(v);
            }
        });
        target5.rlMainVideo = ViewFinder.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
        target5.rlVideo = ViewFinder.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
        target5.bannerContainer = ViewFinder.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
        // mPreviewView is bound without a type cast, so the field stays a plain View.
        target5.mPreviewView = ViewFinder.findRequiredView(source, R.id.mPreviewView, "field 'mPreviewView'");
        target5.rlEditParent = ViewFinder.findRequiredViewAsType(source, R.id.rl_edit_parent, "field 'rlEditParent'", RelativeLayout.class);
        target5.mTimeLineEditorLayout = ViewFinder.findRequiredViewAsType(source, R.id.mTimeLineEditorLayout, "field 'mTimeLineEditorLayout'", TimelineEditorLayout.class);
        target5.rlItemView = ViewFinder.findRequiredViewAsType(source, R.id.rl_item_view, "field 'rlItemView'", RelativeLayout.class);
        llResolutionView = ViewFinder.findRequiredView(source, R.id.ll_resolution, "field 'llResolution' and method 'onViewClick'");
        target5.llResolution = ViewFinder.castView(llResolutionView, R.id.ll_resolution, "field 'llResolution'", LinearLayout.class);
        llResolutionView.setOnClickListener(new ClickListener(){
            @Override
            public void doClick(View v) {
                target5.onViewClick(v);
            }
        });
        target5.tvResolution = ViewFinder.findRequiredViewAsType(source, R.id.tv_resolution, "field 'tvResolution'", TextView.class);
        target5.ivResolution = ViewFinder.findRequiredViewAsType(source, R.id.iv_resolution, "field 'ivResolution'", ImageView.class);
        target5.vResolution = ViewFinder.findRequiredViewAsType(source, R.id.v_resolution, "field 'vResolution'", ResolutionView.class);
        target5.menuRV = ViewFinder.findRequiredViewAsType(source, R.id.menuView, "field 'menuRV'", RecyclerView.class);
        target5.vipTipsView = ViewFinder.findRequiredViewAsType(source, R.id.vipTipsView, "field 'vipTipsView'", VipTipView.class);
    }

    @Override
    public void unbind() {
        PuzzleImgActivity target5 = this.target5;
        // A repeated call throws before any field is nulled or the base is reached.
        if (target5 == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target5 = null;

        target5.ivClose = null;
        target5.btnOutput = null;
        target5.rlMainVideo = null;
        target5.rlVideo = null;
        target5.bannerContainer = null;
        target5.mPreviewView = null;
        target5.rlEditParent = null;
        target5.mTimeLineEditorLayout = null;
        target5.rlItemView = null;
        target5.llResolution = null;
        target5.tvResolution = null;
        target5.ivResolution = null;
        target5.vResolution = null;
        target5.menuRV = null;
        target5.vipTipsView = null;

        // The listeners are removed because each anonymous ClickListener holds a reference to
        // target5.
        btnOutputView.setOnClickListener(null);
        btnOutputView = null;
        llResolutionView.setOnClickListener(null);
        llResolutionView = null;

        // The base runs last, clearing the four shared fields and its own target.
        super.unbind();
    }
}
