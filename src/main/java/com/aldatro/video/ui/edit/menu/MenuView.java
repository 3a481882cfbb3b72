/*
 * Bottom edit-menu bar that mirrors the top entry of the EditMenuManager stack. Each
 * MenuInfoListener notification is posted to the view's thread, where applyMenuInfo fills the
 * horizontal main row and restores its scroll position. It also picks the back control and
 * background from the stack depth and slides the frequently-used row in or out by animating its
 * height. Button clicks are forwarded as type codes to the top entry's PositionListener, and the
 * back controls go through the host's FuncClickCallback. Scroll changes are written back into the
 * top MenuInfo.
 */
package com.aldatro.video.ui.edit.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.VevEditorBean;

import callback.FuncClickCallback;

import display.DensityUtils;

import java.util.List;

import log.Logger;

import util.KeyboardUtils;

import app.editor2.ViewUtils;

public class MenuView extends FrameLayout implements MenuInfoListener {
    public RecyclerView mainRecycler;
    public RecyclerView normalRecycler;
    public RecyclerAdapter<VevEditorBean> mainAdapter;
    private FuncClickCallback funcClickCallback;
    private ImageView backImage;
    public ViewGroup backContainer;
    private RecyclerAdapter<VevEditorBean> normalAdapter;
    public ViewGroup normalContainer;
    public ViewGroup mainContainer;
    private TextView backText;
    private EditMenuManager.MenuInfo currentInfo;
    /**
     * The normal row's running height animation, or null; onAnimationEnd clears it, so
     * applyMenuInfo can tell whether one is in progress.
     */
    private ValueAnimator animator;

    public MenuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Each item shows its name and icon in white when enabled and in color_white_60 when not;
     * setEnabled(false) keeps a disabled item from firing its click listener.
     */
    private RecyclerAdapter<VevEditorBean> createMainAdapter(RecyclerView mainRecycler) {
        //创建主布局layoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mainRecycler.setLayoutManager(layoutManager);

        RecyclerAdapter<VevEditorBean> mainAdapter = new RecyclerAdapter
                <VevEditorBean>(getContext(), new int[]{R.layout.item_action}) {
            @Override
            protected void convert(ViewHolder holder, VevEditorBean bean) {
                TextView tv_action = (TextView) holder.getView(R.id.tv_action);
                tv_action.setText(bean.getName());
                @ColorRes int textReal = bean.isEnable() ? R.color.white : R.color.color_white_60;
                tv_action.setTextColor(MenuView.this.getContext().getResources().getColor(textReal));
                ImageView iv_action_icon = (ImageView) holder.getView(R.id.iv_action_icon);
                @ColorRes int tintReal = bean.isEnable() ? R.color.white : R.color.color_white_60;
                KeyboardUtils.tintImage(MenuView.this.getContext(), iv_action_icon, bean.getResId(), tintReal);
                holder.getItemView().setEnabled(bean.isEnable());
                holder.getItemView().setOnClickListener(view -> onActionClicked(bean, view));
                ViewUtils.addClickEffect(holder.getItemView());
            }
        };

        mainRecycler.setAdapter(mainAdapter);
        //对RecyclerView进行滑动监听
        mainRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //记录当前菜单最后可见的位置
                if (EditMenuManager.getInstance().isStackNotEmpty()) {
                    // Saves the last visible position into the current top entry on each
                    // scroll-state change, so applyMenuInfo can scroll back there when this level
                    // returns.
                    EditMenuManager.getInstance().getTopInfo().setScrollPosition(layoutManager.findLastVisibleItemPosition());
                }
            }
        });
        return mainAdapter;
    }

    /**
     * Icons only, tinted and enabled the same way as the main row, with clicks taking the same
     * path.
     */
    private RecyclerAdapter<VevEditorBean>
    createNormalAdapter(RecyclerView normalRecycler) {

        //创建常用功能layoutManager
        LinearLayoutManager normalManager = new LinearLayoutManager(getContext());
        normalManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        normalRecycler.setLayoutManager(normalManager);

        RecyclerAdapter<VevEditorBean> adapter = new RecyclerAdapter<VevEditorBean>(getContext(), new
                int[]{R.layout.item_action_normal}) {
            @Override
            protected void convert(ViewHolder holder, VevEditorBean bean) {
                ImageView imageView = (ImageView) holder.getView(R.id.iv_action_icon);
                @ColorRes int tintReal = bean.isEnable() ? R.color.white : R.color.color_white_60;
                KeyboardUtils.tintImage(MenuView.this.getContext(), imageView, bean.getResId(), tintReal);
                holder.getItemView().setEnabled(bean.isEnable());
                holder.getItemView().setOnClickListener(v -> onActionClicked(bean,v));
                ViewUtils.addClickEffect(holder.getItemView());
            }
        };
        normalRecycler.setAdapter(adapter);
        return adapter;
    }

    /**
     * Animates the normal row's height between 0 and 20dp converted to pixels, for example 0 to
     * 60px at three pixels per dp. The row becomes VISIBLE when an opening run starts and GONE
     * only when a closing run ends, so it stays shown while shrinking.
     */
    @NonNull
    private ValueAnimator createVisibilityAnimator(boolean visible) {

        float dpToPx = DensityUtils.dpToPx(getContext(), 20);
        ValueAnimator animator;
        if (visible) {
            animator = ValueAnimator.ofFloat(0f, dpToPx);
        } else {
            animator = ValueAnimator.ofFloat(dpToPx, 0f);
        }

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!visible) {
                    normalContainer.setVisibility(GONE);
                }
                // Cleared here so applyMenuInfo sees no running animation; the end() call there
                // also lands here.
                MenuView.this.animator = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (visible) {
                    normalContainer.setVisibility(VISIBLE);
                }
            }
        });

        animator.addUpdateListener(this::applyAnimatedHeight);
        return animator;
    }

    /**
     * Inflates the layout without a parent and adds it as the only child, then builds both
     * adapters once; both back controls lead to onDismissRequested.
     */
    private void initViews() {
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_view, null);
        mainRecycler = inflate.findViewById(R.id.rv_main);
        normalRecycler = inflate.findViewById(R.id.rv_normal_func);
        mainContainer = inflate.findViewById(R.id.ll_main);
        backText = inflate.findViewById(R.id.tv_back);
        normalContainer = inflate.findViewById(R.id.ll_normal);

        backContainer = inflate.findViewById(R.id.iv_back_container);
        backImage = inflate.findViewById(R.id.iv_back_main);
        ViewUtils.addClickEffect(backImage);

        mainAdapter = createMainAdapter(mainRecycler);
        normalAdapter = createNormalAdapter(normalRecycler);
        addView(inflate);
        backImage.setOnClickListener(this::onBackClick);
        backText.setOnClickListener(this::onTextBackClick);
    }

    /**
     * The rows come from info, while back controls, icon and background are read from the
     * manager's state at the time this posted call runs.
     */
    private void applyMenuInfo(EditMenuManager.MenuInfo info) {
        List<VevEditorBean> beans = info.getBeans();
        //当数据更新的时候，刷新
        mainAdapter.setData(beans);
        //当数据更新的时候，顺便更新位置
        mainRecycler.scrollToPosition(info.getScrollPosition());
        //分发backView的显示/隐藏
        backContainer.setVisibility(EditMenuManager.getInstance().getCurrentFuncType() != FuncItemType.NONE && EditMenuManager.getInstance().getCurrentFuncType() != FuncItemType.MusicTextItem ? VISIBLE : GONE);
        // For MusicTextItem the text back button replaces the back icon; the NONE root shows
        // neither.
        backText.setVisibility(EditMenuManager.getInstance().getCurrentFuncType() == FuncItemType.MusicTextItem ? VISIBLE : GONE);
        //为backView设置icon
        if (EditMenuManager.getInstance().getDepth() == 2) {
            backImage.setImageResource(R.drawable.icon_func_back);
        } else if (EditMenuManager.getInstance().getDepth() == 3) {
            backImage.setImageResource(R.drawable.icon_level_2);
        } else {
            backImage.setImageResource(R.drawable.icon_level_3);
        }
        //二三级界面使用内容背景色
        if (EditMenuManager.getInstance().getDepth() <= 1) {
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colo_1a1a1a));
        } else {
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.contentBackgroundColor));
        }
        //处理常用功能栏的显示/隐藏
        if (normalContainer != null) {
            // A running animation is finished first, so getVisibility reflects its end state. A
            // new animation starts only when the target differs, so refreshing the same level
            // again does not re-animate.
            int destVisibility = info.hasNormalFuncs() ? VISIBLE : GONE;
            if (animator != null) {
                animator.end();
            }

            if (destVisibility != normalContainer.getVisibility()) {
                if (info.hasNormalFuncs()) {
                    animator = createVisibilityAnimator(true);
                } else {
                    animator = createVisibilityAnimator(false);
                }
                animator.setDuration(150);
                animator.start();
            }
            // With an empty row the adapter keeps its previous items while the container is
            // collapsed.
            if (!info.getNormalFuncs().isEmpty()) {
                normalAdapter.setData(info.getNormalFuncs());
            }
        }
    }

    /**
     * Both the container and the recycler take the animated height, truncated to whole pixels.
     */
    private void applyAnimatedHeight(ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();
        int layoutHeight = (int) value;
        normalContainer.getLayoutParams().height = layoutHeight;
        normalContainer.requestLayout();
        normalRecycler.getLayoutParams().height = layoutHeight;
        normalRecycler.requestLayout();
    }

    private void onBackClick(View view) {
        onDismissRequested();
    }

    /**
     * Dismisses first, then sends -1000 to the callback of whatever entry is on top afterwards.
     */
    private void onTextBackClick(View view) {
        onDismissRequested();
        EditMenuManager.getInstance().getTopInfo().getCallback().onPositionChanged(-1000);
    }

    /**
     * Sends the button's type code to the top entry's callback; any exception, including one from
     * a missing callback, is logged instead of propagating.
     */
    private void onActionClicked(VevEditorBean clicked, View view) {
        try {
            EditMenuManager.getInstance().getTopInfo().getCallback().onPositionChanged(clicked.getType());
        } catch (Exception e) {
            Logger.error("MenuView", e.getMessage());
        }
    }

    /**
     * May be called off the view's thread, so the adapter work is posted rather than run here.
     */
    @Override
    public void onMenuInfoChanged(EditMenuManager.MenuInfo info) {
        this.currentInfo = info;
        post(() -> applyMenuInfo(info));
    }


    /**
     * Does nothing until setFuncClickCallback has supplied a callback.
     */
    public void onDismissRequested() {
        if (funcClickCallback != null) {
            funcClickCallback.onFuncClick();
        }
    }

    public void setFuncClickCallback(FuncClickCallback callback) {
        this.funcClickCallback = callback;
    }
}
