/*
 * Assigns the activity's view fields from views looked up by id under a root view. Clicks on the
 * confirm, image-tab, text-tab and back views are routed to onViewClick through debounced
 * listeners. unbind clears those fields and listeners, and may be called only once.
 */
package com.aldatro.video.ui.picselect.tools.fragment.template;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import org.libpag.PAGImageView;

public class ToolsEmoTemplateActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private ToolsEmoTemplateActivity target;

  /**
   * The four clickable views are kept so that unbind can remove their listeners.
   */
  private View flSureView;

  private View llImageView;

  private View llTextView;

  private View flBackView;

  /**
   * Each lookup is required, so a layout missing any of these ids fails during binding.
   */
  @UiThread
  public ToolsEmoTemplateActivity_ViewBinding(ToolsEmoTemplateActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.fl_sure, "field 'flSure' and method 'onViewClick'");
    target.flSure = view;
    flSureView = view;
    // The debouncing listener drops rapid repeat taps, so onViewClick is not run twice in quick
    // succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.vSpace = Utils.findRequiredView(source, R.id.v_space, "field 'vSpace'");
    target.rvImageItems = Utils.findRequiredViewAsType(source, R.id.rv_image_items, "field 'rvImageItems'", RecyclerView.class);
    target.rvTextItems = Utils.findRequiredViewAsType(source, R.id.rv_text_items, "field 'rvTextItems'", RecyclerView.class);
    target.pagView = Utils.findRequiredViewAsType(source, R.id.pag_view, "field 'pagView'", PAGImageView.class);
    view = Utils.findRequiredView(source, R.id.ll_image, "field 'llImage' and method 'onViewClick'");
    target.llImage = Utils.castView(view, R.id.ll_image, "field 'llImage'", LinearLayout.class);
    llImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_text, "field 'llText' and method 'onViewClick'");
    target.llText = Utils.castView(view, R.id.ll_text, "field 'llText'", LinearLayout.class);
    llTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.iv_image, "field 'ivImage'", ImageView.class);
    target.ivText = Utils.findRequiredViewAsType(source, R.id.iv_text, "field 'ivText'", ImageView.class);
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'tvDesc'", TextView.class);
    target.bannerContainer = Utils.findRequiredViewAsType(source, R.id.banner_container, "field 'bannerContainer'", FrameLayout.class);
    // The back button has no field in the activity; only its click is wired.
    view = Utils.findRequiredView(source, R.id.fl_back, "method 'onViewClick'");
    flBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  /**
   * Clearing the fields and listeners stops the views and the activity from holding references to
   * each other after teardown. A second call throws IllegalStateException.
   */
  @Override
  @CallSuper
  public void unbind() {
    ToolsEmoTemplateActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flSure = null;
    target.vSpace = null;
    target.rvImageItems = null;
    target.rvTextItems = null;
    target.pagView = null;
    target.llImage = null;
    target.llText = null;
    target.ivImage = null;
    target.ivText = null;
    target.tvDesc = null;
    target.bannerContainer = null;

    flSureView.setOnClickListener(null);
    flSureView = null;
    llImageView.setOnClickListener(null);
    llImageView = null;
    llTextView.setOnClickListener(null);
    llTextView = null;
    flBackView.setOnClickListener(null);
    flBackView = null;
  }
}
