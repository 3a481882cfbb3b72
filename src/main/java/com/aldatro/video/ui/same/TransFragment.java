/*
 * Shows a horizontal list of transitions of one TransitionType, loaded locally through
 * TransitionLoader, with a "none" entry inserted at index 0. initData builds the list and then
 * restores the selection from the pair's tail id. When that id matches an entry, it scrolls there
 * and calls onTransRestored. A tap sets selectedIndex and calls onNoneSelected for index 0 or
 * onTransSelected with the entry and transType. onTransChanged clears the highlight when a
 * different type is reported.
 */
package com.aldatro.video.ui.same;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.ui.template.model.ClipTransInfo;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.widget.CenterLayoutManager;

import transition.TransitionLoader;

import java.util.List;

import log.Logger;

import util.StatusBarUtils;

/**
 * 转场选择 Fragment
 * 首项为"无转场"选项。
 */
public class TransFragment extends JFTBaseFragment {

    /**
     * Filled by ButterKnife.bind in onCreateView and set back to null in onDestroyView.
     */
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;

    /**
     * -1 means nothing selected; 0 is the "none" entry, for which no highlight is drawn on any
     * item.
     */
    private int selectedIndex = -1;
    private RecyclerAdapter<ClipTransInfo> adapter;
    /**
     * Passed to TransitionLoader to choose the list and to the listener on selection;
     * onTransChanged compares against it.
     */
    public TransitionLoader.TransitionType transType;
    private Unbinder unbinder;
    private TransitionListener listener;
    private MediaAsset.ClipTranslationPair translationPair;  // 要恢复的转场类型
    /**
     * Kept so scrollToSelected can smooth-scroll to the restored position.
     */
    private CenterLayoutManager layoutManager;

    /**
     * 转场点击回调接口
     */
    public interface TransitionListener {
        void onTransSelected(ClipTransInfo transInfo, TransitionLoader.TransitionType transType);
        void onNoneSelected();

        /**
         * Called only from restoreSelection, when the saved tail id matches an entry.
         */
        void onTransRestored(TransitionLoader.TransitionType transType);
    }

    public static TransFragment newInstance(MediaAsset.ClipTranslationPair translationPair,
                                            TransitionLoader.TransitionType transType,
                                            TransitionListener listener) {
        TransFragment fragment = new TransFragment();
        fragment.translationPair = translationPair;
        fragment.transType = transType;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        setupRecycler();
        // setupRecycler 完成后再恢复选中状态
        restoreSelection();
    }

    private void setupRecycler() {
        try {
            layoutManager = new CenterLayoutManager(getActivity(),
                    LinearLayoutManager.HORIZONTAL, false);
            rvSames.setLayoutManager(layoutManager);
            rvSames.setItemViewCacheSize(100);
            // The "none" entry is inserted into this list in place; any exception here is logged
            // and leaves adapter null, and restoreSelection then fails inside its own catch.
            List<ClipTransInfo> localData = TransitionLoader.loadTransitions(getContext(), transType);
            // 首项插入"无转场"选项
            localData.add(0, new ClipTransInfo(MediaAsset.ClipTranslationType.none,
                    MediaAsset.ClipTranslationType.none, null, "", ""));

            // Adapter positions equal list indexes, so position 0 is "none" and real transitions
            // start at 1.
            adapter = new RecyclerAdapter<ClipTransInfo>(getContext(),
                    localData, new int[]{R.layout.item_anim_view}) {

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                    holder.setIsRecyclable(false);
                    super.onBindViewHolder(holder, position, payloads);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    holder.setIsRecyclable(false);
                    super.onBindViewHolder(holder, position);
                }

                @Override
                protected void convert(ViewHolder holder, ClipTransInfo clipTransInfo) {
                    try {
                        // Position 0 shows the none icon centred instead of loading a preview url.
                        if (holder.getItemPosition() == 0) {
                            // "无"选项特殊处理
                            ((ImageView) holder.getView(R.id.iv_img))
                                    .setScaleType(ImageView.ScaleType.CENTER);
                            holder.setImageResource(R.id.iv_img, R.drawable.icon_none);
                        } else {
                            loadImage(holder.getView(R.id.iv_img), clipTransInfo.getPreviewUrl());
                        }
                        // With selectedIndex 3 only position 3 shows the background; with
                        // selectedIndex 0 or -1 none does.
                        if (selectedIndex != 0) {
                            holder.setVisible(R.id.iv_img_bg,
                                    selectedIndex == holder.getItemPosition());
                        } else {
                            holder.setVisible(R.id.iv_img_bg, false);
                        }
                        holder.setText(R.id.tv_name, clipTransInfo.getName());
                        // The entry is stored as the tag so the click handler reads the item from
                        // the tapped view.
                        holder.getConvertView().setTag(clipTransInfo);

                        holder.getConvertView().setOnClickListener(v -> {
                            try {
                                ClipTransInfo clip = (ClipTransInfo) v.getTag();
                                // The listener is called before rebinding, so it sees the new
                                // choice before the highlight moves.
                                selectedIndex = holder.getItemPosition();
                                if (selectedIndex == 0) {
                                    if (listener != null) {
                                        listener.onNoneSelected();
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onTransSelected(clip, transType);
                                    }
                                }
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                        });
                    } catch (Exception e) {
                        Logger.warn("RecyclerAdapter", e.getMessage());
                    }
                }
            };
            rvSames.setAdapter(adapter);
        } catch (Exception e) {
            Logger.warn("RecyclerAdapter", e.getMessage());
        }
    }

    /**
     * 根据已有的转场类型恢复选中状态
     */
    private void restoreSelection() {
        try {
            // Nothing is restored when the tail is none. Otherwise the first entry whose id
            // equals tailId wins.
            if (translationPair != null && translationPair.tail != MediaAsset.ClipTranslationType.none) {
                // tailId must be non-null whenever tail is not none, since equals is called on it;
                // break stops at the first match.
                for (int i = 0; i < adapter.getData().size(); i++) {
                    ClipTransInfo clipTransInfo = adapter.getData().get(i);
                    if (translationPair.tailId.equals(clipTransInfo.getId())) {
                        selectedIndex = i;
                        adapter.notifyDataSetChanged();
                        // The scroll is posted 200 ms later rather than run now.
                        rvSames.postDelayed(this::scrollToSelected, 200);
                        if (listener != null) {
                            listener.onTransRestored(transType);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 滚动到选中的项
     */
    private void scrollToSelected() {
        layoutManager.smoothScrollToPosition(rvSames, new RecyclerView.State(), selectedIndex);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_trans, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binding needs the view from super; the Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }

    /**
     * 转场类型变化时刷新列表
     */
    public void onTransChanged(TransitionLoader.TransitionType type) {
        // The same type keeps the selection; a different type clears the highlight, while the list
        // and transType stay unchanged.
        if (type == this.transType) return;
        selectedIndex = -1;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
