/*
 * Binds the views of AudioRecorderActivity's layout to the activity's fields and sends clicks on
 * nine of them to its one onViewClick handler; unbind undoes all of it. The constructor looks up
 * each view by id under the given root and casts it where a typed field receives it. It also keeps
 * a private reference to every clickable view, so that unbind can detach its listener later.
 * unbind can only succeed once per instance: it clears the target first, so a second call fails at
 * once. It then nulls every activity field and listener.
 */
package com.aldatro.video.ui.edit.videorecorder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.timeline.TouchScaleView;
import com.aldatro.video.ui.edit.videorecorder.widget.AudioRecorderTimelineLayout;
import com.meicam.sdk.NvsLiveWindowExt;
import com.warkiz.widget.IndicatorSeekBar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AudioRecorderActivity_ViewBinding implements Unbinder {

    /**
     * The activity that receives the views; unbind sets it to null, and that is how a repeated
     * unbind is detected.
     */
    private AudioRecorderActivity target;

    /**
     * Clickable views are kept here, apart from the activity's fields, because five of them (back,
     * add, close, output, edit size) have no activity field but still need their listener removed.
     */
    private View recordTextView;

    private View videoPlayView;

    private View recallPreView;

    private View recallNextView;

    private View backView;

    private View addView;

    private View closeView;

    private View outputView;

    private View editSizeView;

    @UiThread
    public AudioRecorderActivity_ViewBinding(AudioRecorderActivity target, View view) {
        this.target = target;

        target.mTimeLineEditorLayout = Utils.findRequiredViewAsType(view, R.id.mTimeLineEditorLayout, "field 'mTimeLineEditorLayout'", AudioRecorderTimelineLayout.class);
        target.tvCurrentTotal = Utils.findRequiredViewAsType(view, R.id.tv_current_total, "field 'tvCurrentTotal'", TextView.class);
        target.tvCurrentTime = Utils.findRequiredViewAsType(view, R.id.tv_current_time, "field 'tvCurrentTime'", TextView.class);
        // tv_record_text is both stored in a field and clicked, so it is found untyped first and
        // then cast. The cast throws the same kind of exception if the layout's view is not a
        // TextView.
        View view1 = Utils.findRequiredView(view, R.id.tv_record_text, "field 'tvRecordText' and method 'onViewClick'");
        target.tvRecordText = Utils.castView(view1, R.id.tv_record_text, "field 'tvRecordText'", TextView.class);
        recordTextView = view1;
        // Each listener captures target, so the activity stays reachable from the view until
        // unbind clears it. DebouncingOnClickListener drops rapid repeat clicks that arrive before
        // the current one has been handled.
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        target.etContent = Utils.findRequiredViewAsType(view, R.id.et_content, "field 'etContent'", EditText.class);
        // view1 is reused for every clickable view; the copy kept in the matching private field is
        // what unbind later works with.
        view1 = Utils.findRequiredView(view, R.id.iv_video_play, "field 'ivVideoPlay' and method 'onViewClick'");
        target.ivVideoPlay = Utils.castView(view1, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
        videoPlayView = view1;
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        target.rlVideo = Utils.findRequiredViewAsType(view, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
        target.liveWindow = Utils.findRequiredViewAsType(view, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
        target.touchScaleView = Utils.findRequiredViewAsType(view, R.id.touchScaleView, "field 'touchScaleView'", TouchScaleView.class);
        target.flMenu = Utils.findRequiredViewAsType(view, R.id.fl_menu, "field 'flMenu'", ViewGroup.class);
        target.rvItems = Utils.findRequiredViewAsType(view, R.id.rv_items, "field 'rvItems'", RecyclerView.class);
        view1 = Utils.findRequiredView(view, R.id.iv_recallPre, "field 'ivRecallPre' and method 'onViewClick'");
        target.ivRecallPre = Utils.castView(view1, R.id.iv_recallPre, "field 'ivRecallPre'", ImageView.class);
        recallPreView = view1;
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        view1 = Utils.findRequiredView(view, R.id.iv_recallNext, "field 'ivRecallNext' and method 'onViewClick'");
        target.ivRecallNext = Utils.castView(view1, R.id.iv_recallNext, "field 'ivRecallNext'", ImageView.class);
        recallNextView = view1;
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        target.rlEditParent = Utils.findRequiredViewAsType(view, R.id.rl_edit_parent, "field 'rlEditParent'", RelativeLayout.class);
        target.flTextSize = Utils.findRequiredViewAsType(view, R.id.fl_text_size, "field 'flTextSize'", ViewGroup.class);
        target.bubbleSeekBar = Utils.findRequiredViewAsType(view, R.id.bubbleSeekBar, "field 'bubbleSeekBar'", IndicatorSeekBar.class);
        // From here on, views bind only a click handler, so there is no cast and no activity
        // field; the private field is their only reference.
        view1 = Utils.findRequiredView(view, R.id.iv_back_container, "method 'onViewClick'");
        backView = view1;
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        view1 = Utils.findRequiredView(view, R.id.iv_add, "method 'onViewClick'");
        addView = view1;
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        view1 = Utils.findRequiredView(view, R.id.iv_close, "method 'onViewClick'");
        closeView = view1;
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        view1 = Utils.findRequiredView(view, R.id.btn_output, "method 'onViewClick'");
        outputView = view1;
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        view1 = Utils.findRequiredView(view, R.id.fl_edit_size, "method 'onViewClick'");
        editSizeView = view1;
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // The target is read into a local and the field is nulled before anything else, so a
        // second call hits the check and throws instead of clearing the views twice.
        AudioRecorderActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // After this block the activity's view fields are null, so any activity code that runs
        // after unbind must not assume they are set.
        target.mTimeLineEditorLayout = null;
        target.tvCurrentTotal = null;
        target.tvCurrentTime = null;
        target.tvRecordText = null;
        target.etContent = null;
        target.ivVideoPlay = null;
        target.rlVideo = null;
        target.liveWindow = null;
        target.touchScaleView = null;
        target.flMenu = null;
        target.rvItems = null;
        target.ivRecallPre = null;
        target.ivRecallNext = null;
        target.rlEditParent = null;
        target.flTextSize = null;
        target.bubbleSeekBar = null;

        // Removing each listener drops the reference to the activity that the view held. Each
        // field is nulled only after its listener is cleared, because the removal goes through
        // that field.
        recordTextView.setOnClickListener(null);
        recordTextView = null;
        videoPlayView.setOnClickListener(null);
        videoPlayView = null;
        recallPreView.setOnClickListener(null);
        recallPreView = null;
        recallNextView.setOnClickListener(null);
        recallNextView = null;
        backView.setOnClickListener(null);
        backView = null;
        addView.setOnClickListener(null);
        addView = null;
        closeView.setOnClickListener(null);
        closeView = null;
        outputView.setOnClickListener(null);
        outputView = null;
        editSizeView.setOnClickListener(null);
        editSizeView = null;
    }
}
