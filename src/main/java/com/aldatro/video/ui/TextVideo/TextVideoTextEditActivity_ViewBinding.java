/*
 * Connects the layout views of a TextVideoTextEditActivity to its fields and sends their clicks
 * back to it, following Butter Knife's Unbinder contract. The constructor looks up each view by
 * resource id inside the given source view, casts it to the field's type and stores it on the
 * activity. Eleven of these views also get a ClickListener that forwards to the activity's single
 * onViewClick handler. Those clickable views are also kept in this object's own fields so that
 * unbind can detach their listeners later. unbind may run only once; it clears both the activity's
 * fields and this object's references.
 */
package com.aldatro.video.ui.TextVideo;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ClickListener;
import binding.ViewFinder;

public class TextVideoTextEditActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind runs; a null value means the bindings have already been
   * cleared.
   */
  private TextVideoTextEditActivity target;

  /**
   * Each view* field keeps one clickable view found in the constructor, so that unbind can remove
   * its click listener. The activity's own field for the same view is nulled separately.
   */
  private View viewClose;

  private View viewOk;

  private View viewSplit;

  private View viewMergeUp;

  private View viewMergeDown;

  private View viewKeyboard;

  private View viewAddPage;

  private View viewDeletePage;

  private View viewAddPageAuto;

  private View viewDeletePageAuto;

  private View viewKeyboardAuto;

  /**
   * Runs on the UI thread, and source is the root in which every id is looked up. The text passed
   * with each lookup names the field, and the method when there is one, being bound for that id.
   */
  @UiThread
  public TextVideoTextEditActivity_ViewBinding(final TextVideoTextEditActivity target,
      View source) {
    this.target = target;

    View view;
    view = ViewFinder.findRequiredView(source, R.id.iv_close, "field 'closeImageView' and method 'onViewClick'");
    target.closeImageView = ViewFinder.castView(view, R.id.iv_close, "field 'closeImageView'", ImageView.class);
    viewClose = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        // Every bound click goes to the same onViewClick, so the activity must tell the buttons
        // apart from v, for example by its id.
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.iv_ok, "field 'okImageView' and method 'onViewClick'");
    target.okImageView = ViewFinder.castView(view, R.id.iv_ok, "field 'okImageView'", ImageView.class);
    viewOk = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    // Views that take no clicks are found and cast in one call and are not kept here, because
    // unbind has no listener to remove from them.
    target.listView = ViewFinder.findRequiredViewAsType(source, R.id.sv_listView, "field 'listView'", ScrollView.class);
    target.contentView = ViewFinder.findRequiredViewAsType(source, R.id.ll_scroll_content, "field 'contentView'", LinearLayout.class);
    target.rlNormal = ViewFinder.findRequiredViewAsType(source, R.id.rl_normal, "field 'rlNormal'", RelativeLayout.class);
    view = ViewFinder.findRequiredView(source, R.id.tv_split, "field 'splitView' and method 'onViewClick'");
    target.splitView = ViewFinder.castView(view, R.id.tv_split, "field 'splitView'", TextView.class);
    viewSplit = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_merge_up, "field 'mergeUpView' and method 'onViewClick'");
    target.mergeUpView = ViewFinder.castView(view, R.id.tv_merge_up, "field 'mergeUpView'", TextView.class);
    viewMergeUp = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_merge_down, "field 'mergeDownView' and method 'onViewClick'");
    target.mergeDownView = ViewFinder.castView(view, R.id.tv_merge_down, "field 'mergeDownView'", TextView.class);
    viewMergeDown = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.iv_keyboard, "field 'keyboardView' and method 'onViewClick'");
    target.keyboardView = ViewFinder.castView(view, R.id.iv_keyboard, "field 'keyboardView'", ImageView.class);
    viewKeyboard = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.pageView = ViewFinder.findRequiredViewAsType(source, R.id.ll_page, "field 'pageView'", LinearLayout.class);
    view = ViewFinder.findRequiredView(source, R.id.tv_add_page, "field 'addPage' and method 'onViewClick'");
    target.addPage = ViewFinder.castView(view, R.id.tv_add_page, "field 'addPage'", TextView.class);
    viewAddPage = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_delete_page, "field 'deletePage' and method 'onViewClick'");
    target.deletePage = ViewFinder.castView(view, R.id.tv_delete_page, "field 'deletePage'", TextView.class);
    viewDeletePage = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    target.rl_auto = ViewFinder.findRequiredViewAsType(source, R.id.rl_autoResource, "field 'rl_auto'", RelativeLayout.class);
    // The _auto ids fill the fields suffixed 02 and use the same onViewClick handler as the other
    // clickable views.
    view = ViewFinder.findRequiredView(source, R.id.tv_add_page_auto, "field 'addPage02' and method 'onViewClick'");
    target.addPage02 = ViewFinder.castView(view, R.id.tv_add_page_auto, "field 'addPage02'", TextView.class);
    viewAddPageAuto = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.tv_delete_page_auto, "field 'deletePage02' and method 'onViewClick'");
    target.deletePage02 = ViewFinder.castView(view, R.id.tv_delete_page_auto, "field 'deletePage02'", TextView.class);
    viewDeletePageAuto = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
    view = ViewFinder.findRequiredView(source, R.id.iv_keyboard_auto, "field 'keyboardView02' and method 'onViewClick'");
    target.keyboardView02 = ViewFinder.castView(view, R.id.iv_keyboard_auto, "field 'keyboardView02'", ImageView.class);
    viewKeyboardAuto = view;
    view.setOnClickListener(new ClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClick(v);
      }
    });
  }

  /**
   * Because target is nulled first, a second call throws IllegalStateException. After clearing the
   * activity's sixteen view fields, it detaches the listener from each of the eleven clickable
   * views and then drops them. The anonymous listeners capture the activity, so this also breaks
   * the views' link to it. CallSuper means any subclass that overrides this must still call this
   * version.
   */
  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local before the field is nulled, so the rest of the method can still reach the
    // activity's fields.
    TextVideoTextEditActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.closeImageView = null;
    target.okImageView = null;
    target.listView = null;
    target.contentView = null;
    target.rlNormal = null;
    target.splitView = null;
    target.mergeUpView = null;
    target.mergeDownView = null;
    target.keyboardView = null;
    target.pageView = null;
    target.addPage = null;
    target.deletePage = null;
    target.rl_auto = null;
    target.addPage02 = null;
    target.deletePage02 = null;
    target.keyboardView02 = null;

    viewClose.setOnClickListener(null);
    viewClose = null;
    viewOk.setOnClickListener(null);
    viewOk = null;
    viewSplit.setOnClickListener(null);
    viewSplit = null;
    viewMergeUp.setOnClickListener(null);
    viewMergeUp = null;
    viewMergeDown.setOnClickListener(null);
    viewMergeDown = null;
    viewKeyboard.setOnClickListener(null);
    viewKeyboard = null;
    viewAddPage.setOnClickListener(null);
    viewAddPage = null;
    viewDeletePage.setOnClickListener(null);
    viewDeletePage = null;
    viewAddPageAuto.setOnClickListener(null);
    viewAddPageAuto = null;
    viewDeletePageAuto.setOnClickListener(null);
    viewDeletePageAuto = null;
    viewKeyboardAuto.setOnClickListener(null);
    viewKeyboardAuto = null;
  }
}
