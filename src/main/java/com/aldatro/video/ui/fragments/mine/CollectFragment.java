/*
 * Shows collected items in a two-column staggered grid, read from the CacheListMovie object that
 * ConfigStore holds under the key cacheListMovie. The read runs on a background thread, and the
 * result is posted to the main thread. There it either fills the adapter and hides the empty-state
 * text, or clears the adapter and shows that text. Loads start from initListeners, from any
 * SameCollectBean event, and from the preview dialog's refresh callback. Tapping an item opens a
 * preview dialog over all items in the adapter.
 */
package com.aldatro.video.ui.fragments.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.adapter.MySameItemAdapter;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.CacheListMovie;
import com.aldatro.video.model.PhotoMovieListBean;
import com.aldatro.video.model.SameCollectBean;
import com.aldatro.video.widget.popwindow.SamePreviewDialog;

import util.MainHandler;
import util.StatusBarUtils;

import config.ConfigStore;

import log.Logger;

public class CollectFragment extends JFTBaseFragment {

    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    /**
     * Created in initRecyclerView and not cleared by unbind, unlike the bound views.
     */
    private MySameItemAdapter adapter;
    private Unbinder unbinder;
    @BindView(R.id.tv_no_collected)
    TextView tvNoCollected;

    private void initRecyclerView() {
        final StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
        // GAP_HANDLING_NONE stops the staggered grid from moving items to fill gaps between
        // columns.
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        rvSames.setLayoutManager(gridLayoutManager);
        // Keeps up to 100 off-screen item views without rebinding them.
        rvSames.setItemViewCacheSize(100);
        adapter = new MySameItemAdapter(getActivity(), new MySameItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(PhotoMovieListBean.PhotoMovieItem item) {
                showPreviewDialog(item);
            }
        });
        rvSames.setAdapter(adapter);
    }

    private void loadCollectedMovies() {
        MainHandler.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. A missing object, null items or an empty list all
                // count as having no collections.
                CacheListMovie cacheListMovie = ConfigStore.getInstance().getObject("cacheListMovie", CacheListMovie.class);
                if (cacheListMovie != null && cacheListMovie.items != null && cacheListMovie.items.size() > 0) {
                    MainHandler.getInstance().postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Checked because the posted task may run after onDestroyView, when
                            // unbind has already set tvNoCollected to null.
                            if (tvNoCollected != null) {
                                tvNoCollected.setVisibility(View.GONE);
                            }
                            if (adapter != null) {
                                adapter.setItems(cacheListMovie.items);
                            }
                        }
                    });
                } else {
                    MainHandler.getInstance().postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (tvNoCollected != null) {
                                tvNoCollected.setVisibility(View.VISIBLE);
                            }
                            if (adapter != null) {
                                adapter.clear();
                            }
                        }
                    });
                }
            }
        });
    }

    private void showPreviewDialog(PhotoMovieListBean.PhotoMovieItem item) {
        try {
            // The dialog receives the adapter's full item list together with the tapped item.
            SamePreviewDialog collectorPreviewDialog = new SamePreviewDialog(adapter.getPhotoMovieItems(), item);
            // The dialog is shown only while getFragmentManager is non-null, but it is shown
            // through the child fragment manager. The refresh listener is set in either case.
            if (getFragmentManager() != null) {
                collectorPreviewDialog.showDialog(getChildFragmentManager(), "SamePreviewDialog2");
            }
            // A refresh reloads the collection from ConfigStore, which is how changes made inside
            // the dialog reach the grid.
            collectorPreviewDialog.setRefreshListener(new SamePreviewDialog.RefreshListener() {
                @Override
                public void refresh() {
                    loadCollectedMovies();
                }
            });
        } catch (Exception e) {
            // Any exception while building or showing the dialog is logged rather than thrown.
            Logger.error(TAG, e);
        }
    }

    @Override
    public void initData() {
        super.initData();
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());

        initRecyclerView();
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.activity_my_collect, null);
    }

    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        // Only SameCollectBean events trigger a reload. Other events reach the base class only.
        if (event instanceof SameCollectBean) {
            loadCollectedMovies();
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
        unbinder.unbind();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Starts the first load of collected items.
        loadCollectedMovies();
    }
}
