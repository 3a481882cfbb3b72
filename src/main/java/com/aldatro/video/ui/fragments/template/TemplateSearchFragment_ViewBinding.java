/*
 * Assigns the fragment's keyword field and result grid from the inflated view, and sets both back
 * to null on unbind.
 */
package com.aldatro.video.ui.fragments.template;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class TemplateSearchFragment_ViewBinding implements Unbinder {
  private TemplateSearchFragment target;

  @UiThread
  public TemplateSearchFragment_ViewBinding(TemplateSearchFragment target, View source) {
    this.target = target;

    // Each view is looked up in source by its id and expected class, with a description naming the
    // field it fills.
    target.etKey = ViewFinder.findRequiredViewAsType(source, R.id.et_key, "field 'etKey'", EditText.class);
    target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TemplateSearchFragment target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etKey = null;
    target.rvSames = null;
  }
}
