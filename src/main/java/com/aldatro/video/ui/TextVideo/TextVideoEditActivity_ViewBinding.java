/*
 * Binds 13 views of a TextVideoEditActivity by id and clears them again. The constructor looks up
 * each view under the given root, cast to the type of its field, and stores it directly in the
 * activity's field. unbind must be called at most once after construction: it nulls the same 13
 * fields plus the stored target, and a second call throws.
 */
package com.aldatro.video.ui.TextVideo;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsLiveWindowExt;

import binding.ViewFinder;

public class TextVideoEditActivity_ViewBinding implements Unbinder {
    /**
     * Activity whose fields were filled; null marks the bindings as already cleared.
     */
    private TextVideoEditActivity target;

    /**
     * Expects the activity's layout to be inflated under view; each lookup passes the field's
     * description along with the id and the expected class.
     */
    @UiThread
    public TextVideoEditActivity_ViewBinding(TextVideoEditActivity textVideoEditActivity, View view) {
        this.target = textVideoEditActivity;
        textVideoEditActivity.parentView = ViewFinder.findRequiredViewAsType(view, R.id.ll_parent_view, "field 'parentView'", RelativeLayout.class);
        textVideoEditActivity.liveWindow = ViewFinder.findRequiredViewAsType(view, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
        textVideoEditActivity.ivClose = ViewFinder.findRequiredViewAsType(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
        textVideoEditActivity.llVipOut = ViewFinder.findRequiredViewAsType(view, R.id.ll_vip_out, "field 'llVipOut'", LinearLayout.class);
        textVideoEditActivity.btnOutput = ViewFinder.findRequiredViewAsType(view, R.id.btn_output, "field 'btnOutput'", TextView.class);
        textVideoEditActivity.ivVipLogo = ViewFinder.findRequiredViewAsType(view, R.id.iv_vip_logo, "field 'ivVipLogo'", ImageView.class);
        textVideoEditActivity.rlMainVideo = ViewFinder.findRequiredViewAsType(view, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
        textVideoEditActivity.rlVideo = ViewFinder.findRequiredViewAsType(view, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
        textVideoEditActivity.tvCurrentTime = ViewFinder.findRequiredViewAsType(view, R.id.tv_current_time, "field 'tvCurrentTime'", TextView.class);
        textVideoEditActivity.tvTotalTime = ViewFinder.findRequiredViewAsType(view, R.id.tv_total_time, "field 'tvTotalTime'", TextView.class);
        textVideoEditActivity.ivVideoPlay = ViewFinder.findRequiredViewAsType(view, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
        textVideoEditActivity.listView = ViewFinder.findRequiredViewAsType(view, R.id.rv_textList, "field 'listView'", RecyclerView.class);
        // The menu view is a nested type declared inside TextVideoEditActivity.
        textVideoEditActivity.menuView = ViewFinder.findRequiredViewAsType(view, R.id.menuView, "field 'menuView'", TextVideoEditActivity.TextVideoMenuView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TextVideoEditActivity textVideoEditActivity = this.target;
        // A second unbind reaches this check because target was set to null by the first one.
        if (textVideoEditActivity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is dropped before the fields, so the guard above holds even if a field reset
        // fails.
        this.target = null;
        // Nulling every bound field stops the activity from holding its views after unbinding.
        textVideoEditActivity.parentView = null;
        textVideoEditActivity.liveWindow = null;
        textVideoEditActivity.ivClose = null;
        textVideoEditActivity.llVipOut = null;
        textVideoEditActivity.btnOutput = null;
        textVideoEditActivity.ivVipLogo = null;
        textVideoEditActivity.rlMainVideo = null;
        textVideoEditActivity.rlVideo = null;
        textVideoEditActivity.tvCurrentTime = null;
        textVideoEditActivity.tvTotalTime = null;
        textVideoEditActivity.ivVideoPlay = null;
        textVideoEditActivity.listView = null;
        textVideoEditActivity.menuView = null;
    }
}
