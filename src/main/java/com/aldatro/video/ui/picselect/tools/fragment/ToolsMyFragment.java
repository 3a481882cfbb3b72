/*
 * Shows the user's saved template items in a two-column grid and opens an action popup for a
 * tapped item. initData builds the RecyclerView and its adapter. onResume reloads the adapter from
 * ExportCacheStore each time the screen comes back to the foreground. A tap goes through
 * showItemActions to an EmoPopup whose choices ItemActionCallback handles. Views are bound in
 * onCreateView and released in onDestroyView.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.ToolsEmoTemplateCache;
import com.aldatro.video.ui.picselect.tools.fragment.template.ToolTemplateCacheItemAdapter;

import cache.ExportCacheStore;

import app.popup.EmoPopup;

public class ToolsMyFragment extends JFTBaseFragment {
    private Unbinder unbinder;
    private ToolTemplateCacheItemAdapter adapter;

    // ================== view bindings ==================
    @BindView(R.id.rv_items)
    RecyclerView rvItems;

    @Override
    public void initData() {
        super.initData();
        initRecyclerView();
    }

    private void initRecyclerView() {
        // Two vertical columns; GAP_HANDLING_NONE stops the layout manager from moving items
        // between columns to fill gaps.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        rvItems.setLayoutManager(layoutManager);
        rvItems.setItemViewCacheSize(100);
        // With no item animator, changes made by replaceItems appear without animation.
        rvItems.setItemAnimator(null);
        rvItems.setHasFixedSize(true);
        // The adapter takes the host cast to JFTBaseActivity, so this fragment must sit in such an
        // activity; a tap on an item calls showItemActions with that item.
        adapter = new ToolTemplateCacheItemAdapter((JFTBaseActivity) getActivity(), this::showItemActions);
        rvItems.setAdapter(adapter);
    }

    private void showItemActions(ToolsEmoTemplateCache.Item item) {
        new EmoPopup(getContext(), new ItemActionCallback(this, item)).showAtBottom(R.layout.fragment_tools_my_layout);
    }

    @Override
    public void initViews(View... rootView) {
        super.initViews(rootView);
        setTitleBarVisible(false);
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_tools_my_layout, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, rootView);
        ExportCacheStore.getInstance();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The adapter stays null until initRecyclerView has run, so this check skips the refresh
        // if initData has not yet created it.
        if (adapter != null) {
            adapter.replaceItems(ExportCacheStore.getInstance().getItems());
        }
    }
}
