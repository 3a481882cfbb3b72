/*
 * Binds UserAgreementActivity's login, tick, agreement and privacy views from the source view.
 * Clicks on the login, agreement and privacy views are routed to onViewClick through
 * DebouncingOnClickListener. Those three views are also kept in fields so that unbind can remove
 * their listeners. unbind also nulls the activity's four view fields and throws
 * IllegalStateException if called twice. The tick image gets no listener here, because the
 * activity attaches its own.
 */
package com.aldatro.video.ui.other;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

public class UserAgreementActivity_ViewBinding implements Unbinder {
  private UserAgreementActivity target;

  /**
   * Kept only so that unbind can detach the click listener; the same applies to the next two
   * fields.
   */
  private View loginView;

  private View agreementView;

  private View privacyView;

  @UiThread
  public UserAgreementActivity_ViewBinding(UserAgreementActivity target, View source) {
    this.target = target;

    View view;
    // Lookup and the type check are separate steps so that the same view can be used both for the
    // field and for the click listener.
    view = Utils.findRequiredView(source, R.id.tv_login, "field 'loginBtn' and method 'onViewClick'");
    target.loginBtn = Utils.castView(view, R.id.tv_login, "field 'loginBtn'", TextView.class);
    loginView = view;
    // ButterKnife's DebouncingOnClickListener ignores further clicks until the main thread has
    // handled the one just accepted, so a fast double tap reaches onViewClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClick(clicked);
      }
    });
    target.checkImageView = Utils.findRequiredViewAsType(source, R.id.im_check, "field 'checkImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_agreement, "field 'tvAgreement' and method 'onViewClick'");
    target.tvAgreement = Utils.castView(view, R.id.tv_agreement, "field 'tvAgreement'", TextView.class);
    agreementView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_privacy, "field 'tvPrivacy' and method 'onViewClick'");
    target.tvPrivacy = Utils.castView(view, R.id.tv_privacy, "field 'tvPrivacy'", TextView.class);
    privacyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UserAgreementActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the rest makes a second unbind call hit the exception above.
    this.target = null;

    target.loginBtn = null;
    target.checkImageView = null;
    target.tvAgreement = null;
    target.tvPrivacy = null;

    // Removing the listeners stops late clicks from calling onViewClick on an activity that is no
    // longer bound.
    loginView.setOnClickListener(null);
    loginView = null;
    agreementView.setOnClickListener(null);
    agreementView = null;
    privacyView.setOnClickListener(null);
    privacyView = null;
  }
}
