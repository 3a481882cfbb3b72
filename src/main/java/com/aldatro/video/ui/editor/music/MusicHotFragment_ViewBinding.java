/*
 * Finds the two RecyclerViews in a source view and stores them in a MusicHotFragment's fields;
 * unbind clears them again.
 */
package com.aldatro.video.ui.editor.music;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

public class MusicHotFragment_ViewBinding implements Unbinder {
  private MusicHotFragment target;

  @UiThread
  public MusicHotFragment_ViewBinding(MusicHotFragment target, View source) {
    this.target = target;

    // Throws if either id is missing from the source view or is not a RecyclerView.
    target.rvAudios = Utils.findRequiredViewAsType(source, R.id.rv_audios, "field 'rvAudios'", RecyclerView.class);
    target.moreMusic = Utils.findRequiredViewAsType(source, R.id.more_music, "field 'moreMusic'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MusicHotFragment target = this.target;
    // Works only once: target is nulled below, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvAudios = null;
    target.moreMusic = null;
  }
}
