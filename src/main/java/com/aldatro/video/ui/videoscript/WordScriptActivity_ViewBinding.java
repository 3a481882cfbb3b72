/*
 * Binds WordScriptActivity's list, question input, style label and commit button to views found
 * under the given root. Clicks on the style and commit views go to the activity's onViewClick
 * through debouncing listeners. unbind clears those fields and detaches both listeners, and a
 * second call throws.
 */
package com.aldatro.video.ui.videoscript;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

public class WordScriptActivity_ViewBinding implements Unbinder {
  private WordScriptActivity target;

  private View styleButtonView;

  private View commitButtonView;

  @UiThread
  public WordScriptActivity_ViewBinding(final WordScriptActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails when the id is missing from the layout or the view has another
    // type, naming the field in its message.
    target.rvItems = Utils.findRequiredViewAsType(source, R.id.rv_items, "field 'rvItems'", RecyclerView.class);
    target.questionEditText = Utils.findRequiredViewAsType(source, R.id.et_content, "field 'questionEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_style, "field 'styleTextView' and method 'onViewClick'");
    target.styleTextView = Utils.castView(view, R.id.btn_style, "field 'styleTextView'", TextView.class);
    // The view is kept so unbind can detach its listener later.
    styleButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_commit, "field 'commitBtn' and method 'onViewClick'");
    target.commitBtn = Utils.castView(view, R.id.btn_commit, "field 'commitBtn'", Button.class);
    commitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClick(view);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WordScriptActivity target = this.target;
    // Setting target to null right after this check makes a second unbind fail here instead of
    // clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvItems = null;
    target.questionEditText = null;
    target.styleTextView = null;
    target.commitBtn = null;

    // Removing the listeners stops the views from calling onViewClick on an activity whose
    // bindings are gone.
    styleButtonView.setOnClickListener(null);
    styleButtonView = null;
    commitButtonView.setOnClickListener(null);
    commitButtonView = null;
  }
}
