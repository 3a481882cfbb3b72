/*
 * Binds the history screen's rvTtsResult field from the given root view when constructed, and
 * clears it on unbind. unbind nulls target first, so a second call throws IllegalStateException.
 */
package com.aldatro.video.ui.edit.func;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class TextAudioHistoryActivity_ViewBinding implements Unbinder {
    private TextAudioHistoryActivity target;

    @UiThread
    public TextAudioHistoryActivity_ViewBinding(TextAudioHistoryActivity target, View source) {
        this.target = target;

        // The field description string is passed to the finder along with the id and expected
        // type.
        target.rvTtsResult = ViewFinder.findRequiredViewAsType(source, R.id.rv_tts_result, "field 'rvTtsResult'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TextAudioHistoryActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        target.rvTtsResult = null;

    }
}
