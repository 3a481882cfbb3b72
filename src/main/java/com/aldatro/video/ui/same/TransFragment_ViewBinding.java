package com.aldatro.video.ui.same;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

/**
 * 转场选择 Fragment 的 ButterKnife 视图绑定类
 * 用于绑定布局文件中的 RecyclerView 控件
 */
public class TransFragment_ViewBinding implements Unbinder {
    /**
     * 目标 Fragment
     */
    private TransFragment target;

    /**
     * 构造函数
     * 初始化视图绑定
     *
     * @param target  目标 Fragment
     * @param source  布局视图容器
     */
    @UiThread
    public TransFragment_ViewBinding(TransFragment target, View source) {
        this.target = target;

        // 绑定 rvSames 控件 - RecyclerView，用于显示转场类型列表
        target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
    }

    /**
     * 解除视图绑定
     * 清理目标 Fragment 的控件引用
     */
    @Override
    @CallSuper
    public void unbind() {
        TransFragment target = this.target;
        // A second unbind throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After unbinding, rvSames is null until the view is bound again.
        target.rvSames = null;
    }
}
