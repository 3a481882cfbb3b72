/*
 * Shows the favourite images kept in SelectedMediaStore, reusing the image-library fragment's grid
 * without server paging. initData turns off pull-to-refresh and load-more, and loadData rebinds
 * the adapter from the stored list and toggles the empty label. It runs at start, whenever the
 * page becomes visible to the user and whenever the adapter reports a favourite change.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.os.Bundle;

import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

import mediastore.SelectedMediaStore;

import app.model.ApiResponse;

public class MaterialImageFavoriteFragment extends MaterialImgLibFragment {


    public static MaterialImageFavoriteFragment newInstance(PictureSelectionConfig config) {

        Bundle args = new Bundle();
        args.putSerializable("config", config);
        MaterialImageFavoriteFragment fragment = new MaterialImageFavoriteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        if (this.mSwipeRefreshLayout != null) {
            // Both gestures are off because the list is local and is replaced whole on each load.
            this.mSwipeRefreshLayout.setEnableRefresh(false);
            this.mSwipeRefreshLayout.setEnableLoadMore(false);
        }
        finishRefreshAndLoad();
        loadData(true);
        if (this.imageAdapter != null) {
            // Any favourite toggled in the grid triggers a full reload from the store.
            this.imageAdapter.setOnFavoriteChangeListener(() -> MaterialImageFavoriteFragment.this.reloadFavorites());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Ignores every API response; the list comes only from SelectedMediaStore.
     */
    @Override
    public void onSuccess(ApiResponse model) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadData(true);
        }
    }

    private void reloadFavorites() {
        loadData(true);
    }

    @Override
    public void loadData(boolean isLoadMore) {
        List<LocalMedia> list = SelectedMediaStore.getFavorites();
        if (this.imageAdapter != null) {
            this.imageAdapter.bindData(list);
        }
        if (this.tvEmpty != null) {
            // 0 is VISIBLE and 4 is INVISIBLE, so the empty label shows only when there are no
            // favourites, and otherwise keeps its space in the layout.
            this.tvEmpty.setVisibility(list.isEmpty() ? 0 : 4);
        }
        finishRefreshAndLoad();
    }
}
