/*
 * Connects AudioAccompanyActivity to its layout. It finds both rows and the list by id, stores
 * them in the activity's fields, and sends clicks on either row to onViewClick. unbind undoes all
 * of this, and it may run only once.
 */
package com.aldatro.video.ui.edit.func;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ClickListener;
import binding.ViewFinder;

public class AudioAccompanyActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private AudioAccompanyActivity target;

  /**
   * Kept with viewAccompany so unbind can remove the click listeners it installed.
   */
  private View viewVoice;

  private View viewAccompany;

  @UiThread
  public AudioAccompanyActivity_ViewBinding(AudioAccompanyActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView is given a description naming the field and method it serves.
    view = ViewFinder.findRequiredView(source, R.id.ll_voice, "field 'llVoice' and method 'onViewClick'");
    target.llVoice = ViewFinder.castView(view, R.id.ll_voice, "field 'llVoice'", ViewGroup.class);
    viewVoice = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.ll_accompany, "field 'llAccompany' and method 'onViewClick'");
    target.llAccompany = ViewFinder.castView(view, R.id.ll_accompany, "field 'llAccompany'", ViewGroup.class);
    viewAccompany = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.rvItems = ViewFinder.findRequiredViewAsType(source, R.id.rv_items, "field 'rvItems'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AudioAccompanyActivity target = this.target;
    if (target == null) {
      // A second unbind throws because target is already null.
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before the fields are nulled, so a repeated call fails even if a later step throws.
    this.target = null;

    target.llVoice = null;
    target.llAccompany = null;
    target.rvItems = null;

    viewVoice.setOnClickListener(null);
    viewVoice = null;
    viewAccompany.setOnClickListener(null);
    viewAccompany = null;
  }
}
