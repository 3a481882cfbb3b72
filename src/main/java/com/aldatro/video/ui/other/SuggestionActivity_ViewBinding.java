/*
 * Looks up the feedback text field and the submit button in the source view and stores them on the
 * activity. unbind nulls both fields and the stored activity, and calling unbind a second time
 * throws IllegalStateException.
 */
package com.aldatro.video.ui.other;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

public class SuggestionActivity_ViewBinding implements Unbinder {
  private SuggestionActivity target;

  @UiThread
  public SuggestionActivity_ViewBinding(SuggestionActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or the view is of a different type.
    target.etFeedContent = Utils.findRequiredViewAsType(source, R.id.et_feed_content, "field 'etFeedContent'", EditText.class);
    target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.btn_submit, "field 'btnSubmit'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SuggestionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etFeedContent = null;
    target.btnSubmit = null;
  }
}
