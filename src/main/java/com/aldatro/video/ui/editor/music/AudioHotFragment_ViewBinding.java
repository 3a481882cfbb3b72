/*
 * Links AudioHotFragment's two RecyclerView fields to views in the inflated layout and nulls them
 * again on unbind. The constructor fails if either id is missing or is not a RecyclerView.
 */
package com.aldatro.video.ui.editor.music;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

public class AudioHotFragment_ViewBinding implements Unbinder {
    private AudioHotFragment target;

    @UiThread
    public AudioHotFragment_ViewBinding(AudioHotFragment target, View source) {
        this.target = target;

        target.rvAudios = Utils.findRequiredViewAsType(source, R.id.rv_audios, "field 'rvAudios'", RecyclerView.class);
        target.moreMusic = Utils.findRequiredViewAsType(source, R.id.more_music, "field 'moreMusic'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AudioHotFragment target = this.target;
        // A binding can be cleared only once; a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvAudios = null;
        target.moreMusic = null;
    }
}
