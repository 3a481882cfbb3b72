/*
 * Binds the recording library's list view to its field and sends btn_add clicks to the activity's
 * onViewClick; unbind undoes both. btn_add has no activity field, so the binding keeps it
 * privately in order to remove its listener. unbind clears the target first, so a second call
 * throws.
 */
package com.aldatro.video.ui.edit.videorecorder;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AudioRecorderHistoryActivity_ViewBinding implements Unbinder {

    private AudioRecorderHistoryActivity target;

    private View addView;

    @UiThread
    public AudioRecorderHistoryActivity_ViewBinding(AudioRecorderHistoryActivity target, View view) {
        this.target = target;

        target.rvItems = Utils.findRequiredViewAsType(view, R.id.rv_items, "field 'rvItems'", RecyclerView.class);
        // Throws IllegalStateException if btn_add is missing from the layout. The listener then
        // holds the activity until unbind removes it.
        View view1 = Utils.findRequiredView(view, R.id.btn_add, "method 'onViewClick'");
        addView = view1;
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
        AudioRecorderHistoryActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.rvItems = null;

        addView.setOnClickListener(null);
        addView = null;
    }
}
