/*
 * Shows the media list held in SelectedMediaStore in the inherited grid instead of search results.
 * Pull-to-refresh and load-more are switched off. loadData rebinds the whole stored list whenever
 * it is called: during initData, from the adapter's reload callback, and each time the fragment
 * becomes visible to the user. Server replies are ignored.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.os.Bundle;
import android.view.View;

import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.ui.picselect.adapter.MyCustomPictureImageGridAdapter;

import java.util.List;

import app.model.ApiResponse;

import mediastore.SelectedMediaStore;

public class MaterialVideoFavoriteFragment extends MaterialVideoLibFragment {

    public static MaterialVideoFavoriteFragment newInstance(PictureSelectionConfig config) {
        final MaterialVideoFavoriteFragment fragment = new MaterialVideoFavoriteFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("config", config);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        if (mSwipeRefreshLayout != null) {
            // The list is local, so both gestures are turned off and any spinner left running is
            // stopped.
            mSwipeRefreshLayout.setEnableRefresh(false);
            mSwipeRefreshLayout.setEnableLoadMore(false);
        }
        finishRefresh();
        // This load and the one in setUserVisibleHint can both run, and each rebinds the full
        // list.
        loadData(true);

        if (adapter != null) {
            adapter.setReloadListener(new MyCustomPictureImageGridAdapter.ReloadListener() {
                @Override
                public void onReload() {
                    loadData(true);
                }
            });
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before the view exists; loadData's checks on adapter and tvEmpty then make
        // it only read the store.
        if (isVisibleToUser) {
            loadData(true);
        }
    }

    @Override
    public void onSuccess(ApiResponse apiResponse) {
    }

    @Override
    public void loadData(boolean refresh) {
        // The refresh flag is not used: every call rebinds the full stored list.
        List<LocalMedia> localMediaList = SelectedMediaStore.getMediaList();
        if (adapter != null) {
            adapter.bindData(localMediaList);
        }
        if (tvEmpty != null) {
            // INVISIBLE hides the empty label but keeps its layout space.
            tvEmpty.setVisibility(localMediaList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
        finishRefresh();
    }

}
