/*
 * Binds MainV3Activity's content frame and bottom navigation bar by id from a root view, and
 * clears both fields on unbind. Each required lookup goes through ViewFinder with a field
 * description for its error message.
 */
package com.aldatro.video.ui;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import binding.ViewFinder;

public class MainV3Activity_ViewBinding implements Unbinder {
  private MainV3Activity target;

  @UiThread
  public MainV3Activity_ViewBinding(MainV3Activity target, View view) {
    this.target = target;
    target.llFrameLayout = ViewFinder.findRequiredViewAsType(view, R.id.ll_frameLayout, "field 'llFrameLayout'", FrameLayout.class);
    target.bottomNavigationView = ViewFinder.findRequiredViewAsType(view, R.id.main_tabs, "field 'bottomNavigationView'", BottomNavigationView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainV3Activity target = this.target;
    // A second unbind call throws, because the first one sets target to null.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;
    target.llFrameLayout = null;
    target.bottomNavigationView = null;
  }
}
