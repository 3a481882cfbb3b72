/*
 * Assigns the fragment's three ButterKnife view fields from a root view and clears them again on
 * unbind.
 */
package com.aldatro.video.ui.editor.music;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class MusicFavoriteFragment_ViewBinding implements Unbinder {
  private MusicFavoriteFragment target;

  /**
   * Looks up each view by id in source and assigns it to the field of the matching type.
   */
  @UiThread
  public MusicFavoriteFragment_ViewBinding(MusicFavoriteFragment target, View source) {
    this.target = target;

    target.rvAudios = ViewFinder.findRequiredViewAsType(source, R.id.rv_audios, "field 'rvAudios'", RecyclerView.class);
    target.rlEmpty = ViewFinder.findRequiredViewAsType(source, R.id.rl_empty, "field 'rlEmpty'", RelativeLayout.class);
    target.emptyTitleView = ViewFinder.findRequiredViewAsType(source, R.id.iv_empty, "field 'emptyTitleView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MusicFavoriteFragment target = this.target;
    // A second unbind throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvAudios = null;
    target.rlEmpty = null;
    target.emptyTitleView = null;
  }
}
