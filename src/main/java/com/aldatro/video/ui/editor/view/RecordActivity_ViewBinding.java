/*
 * Fills RecordActivity's 13 @BindView fields from an inflated layout and nulls them again in
 * unbind. It attaches no click listeners; RecordActivity sets its own listener on ivRecord. Each
 * lookup throws if its id is missing or the view has the wrong type, and the quoted text only
 * names the field in that error message. The constructor must run on the UI thread with source
 * already holding every id.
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

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.widget.WaveView;

public class RecordActivity_ViewBinding  implements Unbinder {
    /**
     * Set by the constructor; unbind clears it first and reads null as a second call.
     */
    private RecordActivity recordActivity;

    @UiThread
    public RecordActivity_ViewBinding(RecordActivity recordActivity, View source) {
        this.recordActivity = recordActivity;
        recordActivity.bannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
        recordActivity.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
        recordActivity.btnOutput = Utils.findRequiredViewAsType(source, R.id.btn_output, "field 'btnOutput'", Button.class);
        recordActivity.audioView = Utils.findRequiredViewAsType(source, R.id.audioView, "field 'audioView'", WaveView.class);
        recordActivity.rlTop = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'rlTop'", RelativeLayout.class);
        recordActivity.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
        recordActivity.ivRecord = Utils.findRequiredViewAsType(source, R.id.iv_record, "field 'ivRecord'", ImageView.class);
        recordActivity.ivRecordDoing = Utils.findRequiredViewAsType(source, R.id.iv_record_doing, "field 'ivRecordDoing'", ImageView.class);
        recordActivity.ivStart = Utils.findRequiredViewAsType(source, R.id.iv_start, "field 'ivStart'", ImageView.class);
        recordActivity.tvNum = Utils.findRequiredViewAsType(source, R.id.tv_num, "field 'tvNum'", TextView.class);
        recordActivity.rlRecord = Utils.findRequiredViewAsType(source, R.id.rl_record, "field 'rlRecord'", RelativeLayout.class);
        recordActivity.ivResume = Utils.findRequiredViewAsType(source, R.id.iv_resume, "field 'ivResume'", ImageView.class);
        recordActivity.ivCmp = Utils.findRequiredViewAsType(source, R.id.iv_cmp, "field 'ivCmp'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        RecordActivity recordActivity = this.recordActivity;
        // A second unbind throws here instead of nulling the fields again.
        if (!(recordActivity != null)) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.recordActivity = null;
        // After this every bound view field in RecordActivity is null, which is what its countdown
        // callbacks guard against by checking tvNum.
        recordActivity.bannerContainer = null;
        recordActivity.ivClose = null;
        recordActivity.btnOutput = null;
        recordActivity.audioView = null;
        recordActivity.rlTop = null;
        recordActivity.tvTime = null;
        recordActivity.ivRecord = null;
        recordActivity.ivRecordDoing = null;
        recordActivity.ivStart = null;
        recordActivity.tvNum = null;
        recordActivity.rlRecord = null;
        recordActivity.ivResume = null;
        recordActivity.ivCmp = null;
    }
}
