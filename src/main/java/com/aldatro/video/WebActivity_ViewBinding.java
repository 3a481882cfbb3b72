/*
 * Looks up the WebView and the fullscreen container of a WebActivity by id in a source view and
 * stores them in its fields. unbind clears those fields again. Each binding object can be unbound
 * only once: a second unbind throws, because target is already null.
 */
package com.aldatro.video;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class WebActivity_ViewBinding implements Unbinder {
  private WebActivity target;

  @UiThread
  public WebActivity_ViewBinding(WebActivity target, View source) {
    this.target = target;

    target.mWebView = ViewFinder.findRequiredViewAsType(source, R.id.mWebView, "field 'mWebView'", WebView.class);
    target.mTargetView = ViewFinder.findRequiredViewAsType(source, R.id.targetView, "field 'mTargetView'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WebActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mTargetView = null;
  }
}
