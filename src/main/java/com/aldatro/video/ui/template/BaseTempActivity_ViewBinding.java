package com.aldatro.video.ui.template;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

/**
 * Binding of BaseTempActivity, which binds no views of its own; the template screens' bindings
 * extend it.
 */
public class BaseTempActivity_ViewBinding implements Unbinder {
  private BaseTempActivity target;

  @UiThread
  public BaseTempActivity_ViewBinding(BaseTempActivity target, View source) {
    this.target = target;
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }
}
