/*
 * Fills rvItems and btnAddWords on a TeleprompterActivity from its root view and sends taps on the
 * add button to onViewClick. unbind clears those fields and the click listener. It may run only
 * once, and a second call throws.
 */
package com.aldatro.video.ui.teleprompter;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

public class TeleprompterActivity_ViewBinding implements Unbinder {
  private TeleprompterActivity target;

  private View btnAddWordsView;

  @UiThread
  public TeleprompterActivity_ViewBinding(final TeleprompterActivity target, View source) {
    this.target = target;

    View view;
    target.rvItems = Utils.findRequiredViewAsType(source, R.id.rv_items, "field 'rvItems'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_add_words, "field 'btnAddWords' and method 'onViewClick'");
    target.btnAddWords = Utils.castView(view, R.id.btn_add_words, "field 'btnAddWords'", Button.class);
    btnAddWordsView = view;
    // The debouncing wrapper passes a tap through to onViewClick with the tapped view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    TeleprompterActivity target = this.target;
    // The target is nulled on the first unbind, so a repeat call fails here before touching any
    // field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvItems = null;
    target.btnAddWords = null;

    btnAddWordsView.setOnClickListener(null);
    btnAddWordsView = null;
  }
}
