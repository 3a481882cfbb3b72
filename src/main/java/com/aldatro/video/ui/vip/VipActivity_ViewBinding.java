/*
 * Binds VipActivity's title text and two buttons from the given root view. Binding fails if a
 * required id is missing or has the wrong type. unbind nulls those fields and the target
 * reference, so a second unbind throws IllegalStateException.
 */
package com.aldatro.video.ui.vip;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import butterknife.internal.Utils;

public class VipActivity_ViewBinding implements Unbinder {
  private VipActivity target;

  @UiThread
  public VipActivity_ViewBinding(VipActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType reports the quoted field name when the view is absent or of another
    // type.
    target.activityTitle = Utils.findRequiredViewAsType(source, R.id.activity_title, "field 'activityTitle'", TextView.class);
    target.jumpToComment = Utils.findRequiredViewAsType(source, R.id.bt_comment, "field 'jumpToComment'", Button.class);
    target.joinActivity = Utils.findRequiredViewAsType(source, R.id.bt_join, "field 'joinActivity'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VipActivity target = this.target;
    // A cleared target means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.activityTitle = null;
    target.jumpToComment = null;
    target.joinActivity = null;
  }
}
