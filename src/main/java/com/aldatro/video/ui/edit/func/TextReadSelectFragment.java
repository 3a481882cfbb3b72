/*
 * Shows one category of text-to-speech voices as a five-column grid of square cells. The category
 * is set through newInstance before the fragment is shown, and initRecyclerView, run from
 * initData, loads its items into the adapter. Selection is kept by the SelectListener, not by the
 * fragment: each cell asks getSelectedItem whether to show its highlight, and a tap reports the
 * item through onItemSelected and then rebinds every cell. Views are bound in onCreateView and
 * released in onDestroyView, and swipe-to-refresh is turned off.
 */
package com.aldatro.video.ui.edit.func;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.TTSListBean;

import util.StatusBarUtils;

import display.DensityUtils;

public class TextReadSelectFragment extends JFTBaseFragment {
    @BindView(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    /**
     * Set in onCreateView and used in onDestroyView to release the bound views.
     */
    private Unbinder unbinder;
    private RecyclerAdapter<TTSListBean.Item> itemAdapter;
    /**
     * Public so newInstance can set it; when null the grid stays empty.
     */
    public TTSListBean.CategoryItem categoryItem;

    private void initRecyclerView() {
        rvSames.addItemDecoration(new GridSpacingItemDecoration(5, DensityUtils.dpToPx(getActivity(), 6f), false));
        rvSames.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        // Keeps up to 100 off-screen cells bound, so scrolling back does not rebind them.
        rvSames.setItemViewCacheSize(100);
        // Cell side is the screen width less six 6dp gaps, split over five columns; if 6dp is 18px
        // on a 1080px screen, (1080 - 108) / 5 = 194px, and the inner content is 194 - 18 = 176px.
        final int itemSize = (DensityUtils.getScreenWidth(getActivity()) - DensityUtils.dpToPx(getActivity(), 6f) * 6) / 5;
        final int contentSize = itemSize - DensityUtils.dpToPx(getActivity(), 6f);
        rvSames.setAdapter(itemAdapter = new RecyclerAdapter<TTSListBean.Item>(getActivity(), new int[]{R.layout.item_text_read_select_view}) {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder, TTSListBean.Item item) {
                LinearLayout ll = (LinearLayout) holder.getView(R.id.ll_con);
                ll.setPadding(0, 0, 0, 0);
                // The grid supplies the layout params for item roots, so this cast holds; setting
                // width and height to the same value makes each cell square.
                RecyclerView.LayoutParams lp = (GridLayoutManager.LayoutParams) ll.getLayoutParams();
                lp.height = lp.width = itemSize;
                ll.setLayoutParams(lp);
                View imgCon = holder.getView(R.id.ll_content);
                RelativeLayout.LayoutParams conlp = (RelativeLayout.LayoutParams) imgCon.getLayoutParams();
                conlp.height = conlp.width = contentSize;
                imgCon.setLayoutParams(conlp);
                ImageView ivBg = (ImageView) holder.getView(R.id.iv_img_bg);
                RelativeLayout.LayoutParams bglp = (RelativeLayout.LayoutParams) ivBg.getLayoutParams();
                bglp.height = bglp.width = contentSize;
                ivBg.setLayoutParams(bglp);
                holder.setText(R.id.tv_name, item.title);
                holder.setText(R.id.tv_desc, item.desc);
                // TextUtils.equals tolerates null ids, and two null ids count as equal; with no
                // listener or no selection, no cell is highlighted.
                boolean isSelect = selectListener != null && selectListener.getSelectedItem() != null && TextUtils.equals(selectListener.getSelectedItem().id, item.id);
                // INVISIBLE rather than GONE keeps the highlight's space, so cells do not shift
                // when selection changes.
                holder.getView(R.id.iv_img_bg).setVisibility(isSelect ? View.VISIBLE : View.INVISIBLE);
                ImageView iv_sex = (ImageView) holder.getView(R.id.iv_sex);
                iv_sex.setColorFilter(TextReadSelectFragment.this.getResources().getColor(R.color.white));
                // Any gender other than exactly "female", including null, gets the male icon.
                if ("female".equals(item.gender)) {
                    iv_sex.setImageResource(R.drawable.ic_text_read_female);
                } else {
                    iv_sex.setImageResource(R.drawable.ic_text_read_male_gender);
                }
                holder.getConvertView().setOnClickListener(view -> {
                    onItemClicked(item, view);
                });
            }

            private void onItemClicked(TTSListBean.Item item, View view) {
                if (selectListener != null) {
                    selectListener.onItemSelected(item);
                }
                // Rebinding every cell clears the old highlight and draws the new one, based on
                // whatever the listener now returns from getSelectedItem.
                notifyDataSetChanged();
            }
        });
        if (categoryItem != null) {
            itemAdapter.setData(categoryItem.items);
        }
    }

    /**
     * The category is stored in the field directly, before the fragment's views exist.
     */
    public static TextReadSelectFragment newInstance(TTSListBean.CategoryItem categoryItem) {
        TextReadSelectFragment fragment = new TextReadSelectFragment();
        fragment.categoryItem = categoryItem;
        return fragment;
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        super.initData();
        initRecyclerView();
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryColor);
        // Refresh is disabled and never started, so the layout only wraps the grid.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * 初始化views
     */
    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    /**
     * 初始化 监听
     */
    @Override
    public void initListeners() {
        super.initListeners();
    }

    @Override
    public View createContentView() {
        // Inflated without a parent view.
        return getLayoutInflater().inflate(R.layout.fragment_audio_select, null);
    }


    @Override
    public void onEmpty() {
        super.onEmpty();
        // The adapter exists only after initData, so it is null-checked before being refreshed.
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Assumes onCreateView ran and bound the views; the binding throws if it is unbound twice.
        unbinder.unbind();
    }

    /**
     * May be null; every use in the adapter checks for that before calling it.
     */
    private SelectListener selectListener;

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Implemented by the host, which owns the current selection and decides how a tap changes it.
     */
    public interface SelectListener {
        void onItemSelected(TTSListBean.Item item);

        TTSListBean.Item getSelectedItem();
    }
}
