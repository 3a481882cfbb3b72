/*
 * Shows one category of voice items as a list and lets the user pick one for the host activity.
 * newInstance stores the category. After onCreateView binds the views, initData builds the adapter
 * and fills it from the category's items. Tapping a row plays its preview and records that in
 * ConfigStore under the hashed preview URL, and the row's use button is shown only once that
 * record is true. Choosing an item returns it to the host activity in a RESULT_OK intent and
 * finishes that activity, but only for VIP users.
 */
package com.aldatro.video.ui.edit.func;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.TTSListBean;
import com.aldatro.video.utils.ScreenUtils;

import java.util.List;

import config.ConfigStore;

import util.HashUtils;
import util.StatusBarUtils;
import util.UserSession;

import util2.StringUtils;

@SuppressLint("NonConstantResourceId")
public class AudioSelectFragment extends JFTBaseFragment {

    @BindView(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    /**
     * Set only by newInstance. It is null when the system recreates the fragment, in which case
     * setupList leaves the list empty.
     */
    public TTSListBean.CategoryItem categoryItem;
    private Unbinder unbinder;
    /**
     * Rebuilt on each setupList call. It holds the whole category list, and the row click
     * listeners call its notifyDataSetChanged.
     */
    private RecyclerAdapter<TTSListBean.Item> adapter;

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvSames.setLayoutManager(layoutManager);
        rvSames.setItemViewCacheSize(100);
        adapter = new RecyclerAdapter<TTSListBean.Item>(getContext(), new int[]{R.layout.audio_select_item_layout}) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Both bind overloads mark the holder non-recyclable. A bound row is then not
                // returned to the shared pool and reused for another item while its listeners
                // still capture the old item.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            protected void convert(ViewHolder holder, TTSListBean.Item item) {
                // Only the exact string female picks the girl icon. Any other value, including
                // null, falls through to the boy icon.
                if ("female".equals(item.gender)) {
                    holder.setImageResource(R.id.iv_img, R.drawable.ic_gender_girl);
                } else {
                    holder.setImageResource(R.id.iv_img, R.drawable.ic_gender_boy);
                }
                // Appending an empty string turns a null title or desc into the text null instead
                // of passing null to setText.
                holder.setText(R.id.tv_name, item.title + "");
                holder.setText(R.id.tv_time, item.desc + "");
                // The key is the hash of the preview URL, which is the same key the row tap
                // writes. The button therefore appears only for previews the user has played.
                holder.setVisible(R.id.btn_use, ConfigStore.getInstance().getBoolean(HashUtils.hash(item.preview)));
                // Tapping the row plays the preview and marks it as listened to
                holder.getItemView().setOnClickListener((v) -> {
                    if (StringUtils.isEmpty(item.preview)) {
                        return;
                    }
                    ConfigStore.getInstance().putBoolean(HashUtils.hash(item.preview), true);
                    ScreenUtils.playAudio(item.preview);
                    // Rebinds every row so this row's use button reads the flag just written and
                    // becomes visible.
                    notifyDataSetChanged();
                });
                holder.setOnClickListener(R.id.btn_use, (v) -> {
                    if (getActivity() != null) {
                        // Non-VIP users get a toast and the purchase screen instead of a result.
                        // The cast assumes the host activity is a JFTBaseActivity.
                        if (!UserSession.getInstance().isVip()) {
                            showToast("成为VIP获取更多音色选择");
                            ((JFTBaseActivity) getActivity()).showVipPurchase("文字视频配置音色");
                            return;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("item", item);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                });
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }
        };
        rvSames.setAdapter(adapter);
        if (categoryItem != null) {
            adapter.setData(categoryItem.items);
        }
    }

    public static AudioSelectFragment newInstance(TTSListBean.CategoryItem item) {
        AudioSelectFragment fragment = new AudioSelectFragment();
        fragment.categoryItem = item;
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        setupList();
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryColor);
        // Pull-to-refresh is switched off because the list has no reload path; the items come only
        // from the category passed in.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void initViews(View... v) {
        super.initViews(v);
        setTitleBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_audio_select, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The returned unbinder is kept so onDestroyView can release the bound views.
        // onDestroyView relies on this having run first.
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
}
