/*
 * Copies the layout's list, empty-state, delete-all and create-button views into the fragment's
 * fields and routes create-button clicks to onViewClick through a debouncing listener. unbind
 * nulls those fields, detaches the listener, and may run only once per binding.
 */
package com.aldatro.video.ui.editor.view;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * DraftsListFragment的ViewBinding类
 * 用于绑定草稿列表Fragment中的UI控件
 */
public class DraftsListFragment_ViewBinding implements Unbinder {
  private DraftsListFragment target;

  private View sourceView;

  /**
   * 构造函数,用于绑定视图控件
   * @param target 目标Fragment实例
   * @param source 源视图
   */
  @UiThread
  public DraftsListFragment_ViewBinding(final DraftsListFragment target, View source) {
    this.target = target;

    // 绑定列表视图
    target.rvAudios = Utils.findRequiredViewAsType(source, R.id.rv_audios, "field 'rvAudios'", RecyclerView.class);
    // 绑定空布局视图
    target.rlEmpty = Utils.findRequiredViewAsType(source, R.id.rl_empty, "field 'rlEmpty'", RelativeLayout.class);
    // 绑定删除全部按钮
    target.tvDeleteAll = Utils.findRequiredView(source, R.id.tv_delete_all, "field 'tvDeleteAll'");
    View view;
    // 绑定创作按钮及其点击事件
    view = Utils.findRequiredView(source, R.id.btn_cz, "field 'btnCz' and method 'onViewClick'");
    target.btnCz = Utils.castView(view, R.id.btn_cz, "field 'btnCz'", Button.class);
    // The button view is kept so unbind can detach its listener after the fragment's field has
    // been nulled.
    sourceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClick(clicked);
      }
    });
  }

  /**
   * 解绑视图控件
   */
  @Override
  @CallSuper
  public void unbind() {
    DraftsListFragment target = this.target;
    // A second unbind finds target already null and throws, so the fragment must unbind once per
    // bind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // 清除视图引用
    target.rvAudios = null;
    target.rlEmpty = null;
    target.tvDeleteAll = null;
    target.btnCz = null;

    // 移除点击监听器
    sourceView.setOnClickListener(null);
    sourceView = null;
  }
}
