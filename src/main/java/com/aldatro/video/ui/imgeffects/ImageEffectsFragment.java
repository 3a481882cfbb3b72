/*
 * Shows one category of image effects as a two-column grid and opens a preview dialog when an item
 * is tapped. newInstance stores the category and an ItemsProvider. After building the grid and
 * adapter, initData asks the provider once for that category's items and hands them to the
 * adapter. ButterKnife binding happens in onCreateView and is undone in onDestroyView, so the
 * bound views can be used only between those two calls.
 */
package com.aldatro.video.ui.imgeffects;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.ImageEffectsListBean;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.aldatro.video.ui.fragments.AI.AIEffectPreviewDialog;
import com.aldatro.video.widget.RoundedCornersTransformation;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import util.StatusBarUtils;

public class ImageEffectsFragment extends JFTBaseFragment{

    public PhotoMovieCategoryBean.Category category;
    private RecyclerAdapter<ImageEffectsListBean.Item> adapter;
    private Unbinder unbinder;
    private ItemsProvider itemsProvider;
    @BindView(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;

    private AIEffectPreviewDialog previewDialog;
    private double dragOffset = 0;

    /**
     * Both values must be set before initData runs, because initData reads them to fill the grid.
     */
    public static ImageEffectsFragment newInstance(PhotoMovieCategoryBean.Category category, ItemsProvider itemsProvider) {
        ImageEffectsFragment fragment = new ImageEffectsFragment();
        fragment.category = category;
        fragment.itemsProvider = itemsProvider;
        return fragment;
    }


    @Override
    public void initData() {
        super.initData();
        // The adapter has to exist before setData below, so the grid is set up first.
        setupRecyclerView();
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryColor);
        // Pull-to-refresh is disabled. The refreshing state is cleared again only in
        // onErrorResponse.
        mSwipeRefreshLayout.setEnabled(false);
        // With no provider, the grid stays empty.
        if (itemsProvider != null) {
            List<ImageEffectsListBean.Item> items = itemsProvider.getItems(category);
            adapter.setData(items);
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }


    private void setupRecyclerView() {
        // Uses two columns, and keeps up to 100 off-screen item views before they go back to the
        // shared pool.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getActivity(), 2);
        rvSames.setLayoutManager(gridLayoutManager);
        rvSames.setItemViewCacheSize(100);
        adapter = new RecyclerAdapter<ImageEffectsListBean.Item>(this.getContext(), new int[]{R.layout.image_effect_item_layout}) {

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Both bind overloads mark the holder as non-recyclable. Each bound row therefore
                // keeps its own view and loaded image instead of being reused for another
                // position.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            protected void convert(ViewHolder viewHolder, ImageEffectsListBean.Item item) {
                // Appending an empty string shows a null title as the text "null" instead of
                // failing.
                viewHolder.setText(R.id.tv_title, item.title + "");
                // Glide gets the activity only while the fragment is attached; otherwise the image
                // goes through the base class loader.
                if (getActivity() != null) {
                    if (TextUtils.isEmpty(item.snapshot)) {
                        item.snapshot = buildSnapshotUrl(item.snapshot);
                    }
                    Glide.with(getActivity()).load(item.snapshot).apply(new RequestOptions().transform(new RoundedCornersTransformation(5))).into((ImageView)viewHolder.getView(R.id.riv_thumbnail));
                }else {
                    loadImageWithDefault((ImageView)viewHolder.getView(R.id.riv_thumbnail), item.snapshot, -1);
                }
                // The VIP badge is hidden on every item.
                viewHolder.setVisible(R.id.iv_vip, false);
                viewHolder.getItemView().setOnClickListener(v -> onItemClick(item, v));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            // The fragment's own click handling runs first. The preview then opens only if the
            // clicked view has a non-zero id.
            private void onItemClick(ImageEffectsListBean.Item item, View v) {
                ImageEffectsFragment.this.onViewClick(v);
                if (v.getId() != 0) {
                    showPreviewDialog(item);
                }
            }
        };


        rvSames.setAdapter(adapter);
    }


    /**
     * Appends a fixed OSS video-snapshot query to the URL. For example, "v.mp4" becomes
     * "v.mp4?x-oss-process=video/snapshot,t_1000,f_jpg,m_fast".
     */
    private String buildSnapshotUrl(String url) {
        return url + "?x-oss-process=video/snapshot,t_1000,f_jpg,m_fast";
    }

    /**
     * Any open preview is dismissed first, so at most one preview from this fragment is showing.
     * The new dialog is stored even when there is no fragment manager and it is not shown.
     */
    private void showPreviewDialog(ImageEffectsListBean.Item item) {
        if (previewDialog != null) {
            previewDialog.dismissAllowingStateLoss();
        }

        previewDialog = new AIEffectPreviewDialog(item);
        if (this.getFragmentManager() != null) {
            previewDialog.showDialog(this.getFragmentManager(), "AIEffectPreviewDialog");
        }
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_same, null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binds to the view returned by the base class, so the bound fields stay null until this
        // method returns.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding after the base teardown sets the view fields to null. The binder throws if it
        // is unbound a second time.
        unbinder.unbind();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // The null check covers errors that arrive after onDestroyView has cleared the binding.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The activity implements this by returning a stored, never-null list for each category.
     */
    public interface ItemsProvider {
        List<ImageEffectsListBean.Item> getItems(PhotoMovieCategoryBean.Category category);
    }
}
