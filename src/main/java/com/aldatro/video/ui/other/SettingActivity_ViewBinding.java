/*
 * Connects SettingActivity's layout to its fields and click handling. The constructor looks up
 * each required view in the given root, assigns it to the matching activity field (cast where the
 * field has a narrower type), and gives each clickable view a listener that forwards the tapped
 * view to target.onViewClick. Each clickable view is also kept in a private field so unbind can
 * detach its listener. unbind can succeed only once: it drops the activity reference, nulls the
 * activity's fields and removes every listener it set.
 */
package com.aldatro.video.ui.other;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ClickListener;
import binding.ViewFinder;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  /**
   * These views are held only so unbind can remove their listeners. Four of them (continue, clean
   * cache, copy, customer service) have no matching field on the activity.
   */
  private View viewVipcode;

  private View viewCopy;

  private View viewKefuQq;

  private View viewContinue;

  private View viewCleanCache;

  private View viewPay;

  private View viewDevelop;

  private View viewLogout;

  private View viewPrivacy;

  private View viewSuggestion;

  private View viewExportVideo;

  private View viewAboutUs;

  private View viewAgreement;

  private View viewShare;

  private View viewRemoveAccount;

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    // Clickable views follow one pattern: look up, cast into the activity field, keep a local
    // reference, then set a listener that forwards to onViewClick.
    view = ViewFinder.findRequiredView(source, R.id.tv_about_us, "field 'tvAboutUs' and method 'onViewClick'");
    target.tvAboutUs = ViewFinder.castView(view, R.id.tv_about_us, "field 'tvAboutUs'", TextView.class);
    viewAboutUs = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_share, "field 'tvShare' and method 'onViewClick'");
    target.tvShare = ViewFinder.castView(view, R.id.tv_share, "field 'tvShare'", TextView.class);
    viewShare = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    // Display-only views are looked up already typed and get no listener.
    target.tvVersion = ViewFinder.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
    view = ViewFinder.findRequiredView(source, R.id.tv_agreement, "field 'tvAgreement' and method 'onViewClick'");
    target.tvAgreement = ViewFinder.castView(view, R.id.tv_agreement, "field 'tvAgreement'", TextView.class);
    viewAgreement = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_export_video, "field 'tvExportVideo' and method 'onViewClick'");
    target.tvExportVideo = ViewFinder.castView(view, R.id.tv_export_video, "field 'tvExportVideo'", TextView.class);
    viewExportVideo = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_suggestion, "field 'tvSuggestion' and method 'onViewClick'");
    target.tvSuggestion = ViewFinder.castView(view, R.id.tv_suggestion, "field 'tvSuggestion'", TextView.class);
    viewSuggestion = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_privacy, "field 'tvPrivacy' and method 'onViewClick'");
    target.tvPrivacy = ViewFinder.castView(view, R.id.tv_privacy, "field 'tvPrivacy'", TextView.class);
    viewPrivacy = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.ll_pay, "field 'llPay' and method 'onViewClick'");
    target.llPay = ViewFinder.castView(view, R.id.ll_pay, "field 'llPay'", LinearLayout.class);
    viewPay = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_logout, "field 'tvLogout' and method 'onViewClick'");
    target.tvLogout = ViewFinder.castView(view, R.id.tv_logout, "field 'tvLogout'", TextView.class);
    viewLogout = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.tvUserName = ViewFinder.findRequiredViewAsType(source, R.id.tv_userName, "field 'tvUserName'", TextView.class);
    target.lineUser = ViewFinder.findRequiredView(source, R.id.line_user, "field 'lineUser'");
    target.llUser = ViewFinder.findRequiredView(source, R.id.ll_user, "field 'llUser'");
    view = ViewFinder.findRequiredView(source, R.id.tv_remove_account, "field 'tvRemoveAccount' and method 'onViewClick'");
    // The activity declares this field as View, so it is assigned without a cast.
    target.tvRemoveAccount = view;
    viewRemoveAccount = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.lineRemoveUser = ViewFinder.findRequiredView(source, R.id.line_remove_user, "field 'lineRemoveUser'");
    view = ViewFinder.findRequiredView(source, R.id.ll_develop, "field 'llDevelop' and method 'onViewClick'");
    target.llDevelop = view;
    viewDevelop = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.llVip = ViewFinder.findRequiredView(source, R.id.ll_vip, "field 'llVip'");
    target.lineVip = ViewFinder.findRequiredView(source, R.id.line_vip, "field 'lineVip'");
    target.tvVipTime = ViewFinder.findRequiredViewAsType(source, R.id.tv_vip_time, "field 'tvVipTime'", TextView.class);
    view = ViewFinder.findRequiredView(source, R.id.ll_vipcode, "field 'llVipcode' and method 'onViewClick'");
    target.llVipcode = view;
    viewVipcode = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.aSwitch = ViewFinder.findRequiredViewAsType(source, R.id.st_switch, "field 'aSwitch'", Switch.class);
    // Only a click target: the view is kept for unbind but not written to any activity field.
    view = ViewFinder.findRequiredView(source, R.id.btn_continue, "method 'onViewClick'");
    viewContinue = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_clean_cache, "method 'onViewClick'");
    viewCleanCache = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.btn_copy, "method 'onViewClick'");
    viewCopy = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_kefu_qq, "method 'onViewClick'");
    viewKefuQq = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void handleClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = this.target;
    // A second call finds target already null and throws, so unbind cannot run twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so any later unbind call fails the
    // check above.
    this.target = null;

    target.tvAboutUs = null;
    target.tvShare = null;
    target.tvVersion = null;
    target.tvAgreement = null;
    target.tvExportVideo = null;
    target.tvSuggestion = null;
    target.tvPrivacy = null;
    target.llPay = null;
    target.tvLogout = null;
    target.tvUserName = null;
    target.lineUser = null;
    target.llUser = null;
    target.tvRemoveAccount = null;
    target.lineRemoveUser = null;
    target.llDevelop = null;
    target.llVip = null;
    target.lineVip = null;
    target.tvVipTime = null;
    target.llVipcode = null;
    target.aSwitch = null;

    // Removing each listener stops these views from calling back into the activity after unbind;
    // the local references are then dropped as well.
    viewAboutUs.setOnClickListener(null);
    viewAboutUs = null;
    viewShare.setOnClickListener(null);
    viewShare = null;
    viewAgreement.setOnClickListener(null);
    viewAgreement = null;
    viewExportVideo.setOnClickListener(null);
    viewExportVideo = null;
    viewSuggestion.setOnClickListener(null);
    viewSuggestion = null;
    viewPrivacy.setOnClickListener(null);
    viewPrivacy = null;
    viewPay.setOnClickListener(null);
    viewPay = null;
    viewLogout.setOnClickListener(null);
    viewLogout = null;
    viewRemoveAccount.setOnClickListener(null);
    viewRemoveAccount = null;
    viewDevelop.setOnClickListener(null);
    viewDevelop = null;
    viewVipcode.setOnClickListener(null);
    viewVipcode = null;
    viewContinue.setOnClickListener(null);
    viewContinue = null;
    viewCleanCache.setOnClickListener(null);
    viewCleanCache = null;
    viewCopy.setOnClickListener(null);
    viewCopy = null;
    viewKefuQq.setOnClickListener(null);
    viewKefuQq = null;
  }
}
