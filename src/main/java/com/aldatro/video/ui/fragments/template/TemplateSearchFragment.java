/*
 * Searches templates by a typed keyword and shows the results in a two-column staggered grid,
 * opening a preview dialog when a result is tapped. The IME search action on etKey calls
 * searchPhotoMovies. That method shows a loading state on the host activity, calls the presenter,
 * and on success puts the result items into MySameItemAdapter. The adapter's click callback passes
 * the tapped item to showPreviewDialog, which opens the dialog over the current results.
 */
package com.aldatro.video.ui.fragments.template;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.adapter.MySameItemAdapter;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.PhotoMovieListBean;
import com.aldatro.video.model.PhotoMovieSearchResponse;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.widget.popwindow.SamePreviewDialog;

import app.ui.tools.ActivityResponseListener;

import request.RequestParams;

import util.StatusBarUtils;

@SuppressLint("NonConstantResourceId")
public class TemplateSearchFragment extends JFTBaseFragment {

    @BindView(R.id.et_key)
    EditText etKey;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;

    private Unbinder unbinder;
    private MySameItemAdapter adapter;
    private SamePreviewDialog previewDialog;

    private void initRecyclerView() {
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE stops the layout manager from moving items around to fill gaps between
        // columns.
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        rvSames.setLayoutManager(gridLayoutManager);
        rvSames.setItemViewCacheSize(100);
        rvSames.setAdapter(adapter = new MySameItemAdapter(getContext(), this::showPreviewDialog));
    }

    /**
     * Returns false on every path, so the editor's own handling of the action still runs. An empty
     * keyword only shows a toast, and other action ids are ignored.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String key = etKey.getText().toString();
            if (TextUtils.isEmpty(key)) {
                ((JFTBaseActivity) getActivity()).showToast("请输入搜索关键字");
                return false;
            }

            searchPhotoMovies(key);
        }
        return false;
    }

    private void searchPhotoMovies(String key) {
        // The host must be a JFTBaseActivity, or this cast throws.
        JFTBaseActivity baseActivity = (JFTBaseActivity) getActivity();
        baseActivity.postLoadingState(TimelineEditHandler.LoadingType.NONE);
        presenter.searchTemplates(key, new RequestParams(false, false, new ActivityResponseListener<PhotoMovieSearchResponse>(baseActivity) {
            @Override
            protected void onSuccess(PhotoMovieSearchResponse bean) {
                baseActivity.dismissLoadingDelayed();
                // Loading is dismissed first. A response with no result list then leaves the
                // previous results on screen.
                if (null == bean.data || null == bean.data.data) {
                    return;
                }
                adapter.setItems(bean.data.data);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error, the previous results stay and a toast asks for another keyword.
                baseActivity.showToast("换一个搜索关键字试试");
                baseActivity.dismissLoadingDelayed();
            }
        }));
    }

    private void showPreviewDialog(PhotoMovieListBean.PhotoMovieItem newTemplate) {
        if (null != previewDialog) {
            previewDialog.dismissAllowingStateLoss();
        }
        // The dialog gets all current result items plus the tapped one. Any earlier dialog was
        // dismissed just above, so only one is open at a time.
        previewDialog = new SamePreviewDialog(adapter.getPhotoMovieItems(), newTemplate, "");
        if (getFragmentManager() != null) {
            previewDialog.showDialog(getFragmentManager(), "SamePreviewDialog");
        }
    }

    @Override
    public void initData() {
        super.initData();

        etKey.setOnEditorActionListener(this::onEditorAction);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);

        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());

        initRecyclerView();
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.template_search_fragment, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
