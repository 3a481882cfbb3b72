/*
 * Shows the AI feature grid: a two-column staggered RecyclerView filled from a feature-list
 * request, with an optional full-width header item at the front. initListeners sends the request,
 * and onDataLoaded turns the response into the adapter's list. If the request fails, pendingReload
 * is set so the request is sent again the next time the fragment is unhidden. Tapping an item goes
 * through onFeatureClick, which opens another screen, the single-image picker or a preview dialog,
 * depending on the feature id. The RecyclerView field is bound in onCreateView and released in
 * onDestroyView.
 */
package com.aldatro.video.ui.fragments.AI;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import request.RequestParams;

import app.network.CachingResponseListener;

import request.ResponseListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alibaba.android.arouter.launcher.ARouter;

import com.android.volley.NetworkUnavaliableError;
import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.FeatureAIListResponse;
import com.aldatro.video.model.ImageEffectsListBean;
import com.aldatro.video.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

import util.StatusBarUtils;

/**
 * 首页-AI
 */
@SuppressLint("NonConstantResourceId")
public class AIFragment extends JFTBaseFragment {
    @BindView(R.id.rv_ailist)
    RecyclerView listView;
    private AIItemAdapter adapter;
    private AIEffectPreviewDialog previewDialog;
    private Unbinder unbinder;
    /**
     * Set by any failed feature-list request and cleared as soon as a response arrives;
     * onHiddenChanged reads it to decide whether to request again.
     */
    private boolean pendingReload = false;

    @Override
    public void initData() {
        super.initData();
        initList();
        showTitleBar();
        setTitleText("玩法");
        setTitleBarBackground(R.color.black);
        setTitleTextColor(R.color.white);
        setStatusBarBackgroundColor(R.color.black);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    private void initList() {
        // Two vertical columns; cards have different heights because the adapter sizes each one
        // from its own ratio.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        listView.setLayoutManager(staggeredGridLayoutManager);
        // The adapter calls back with the tapped item, and onFeatureClick decides where it leads.
        adapter = new AIItemAdapter((JFTBaseActivity) getActivity(), this::onFeatureClick);
        listView.setAdapter(adapter);
    }

    private void onFeatureClick(FeatureAIListResponse.FeatureItem featureItem) {
        // Ids listed here open fixed screens, and any other id is treated as an image effect and
        // opens the preview dialog.
        switch (featureItem.id) {
            case "faceplay"://模板
                ARouter.getInstance().build("/ui/same/FaceMagicActivity").navigation();
                break;
            case "photofaceart":
                ARouter.getInstance().build("/xiezhen/PortraitActivity").navigation();
                break;
            case "eraser"://图片修复
                openImagePicker();
                break;
            // Tapping this feature has no effect.
            case "seamlessStitching":
                break;
            case "videoScript"://视频文稿
                ARouter.getInstance().build("/ui/script/WordScriptActivity").navigation();
                break;
            case "url"://外链
                // The item's directUrl is passed to the web screen as the loadUrl extra.
                ARouter.getInstance().build("/ui/other/WebActivity").withString("loadUrl", featureItem.directUrl).navigation();
                break;
            default:
                // Copies the feature into the bean the preview dialog takes: the feature id
                // becomes the effect type and the preview URL becomes the snapshot.
                ImageEffectsListBean.Item item = new ImageEffectsListBean.Item();
                item.title = featureItem.title;
                item.type = featureItem.id;
                item.snapshot = featureItem.preview;
                item.faceRequired = featureItem.sourceNeedFace;
                item.tryTimes = featureItem.tryTimes;
                showPreviewDialog(item);
                break;
        }
    }

    private void openImagePicker(){
        // Lets the user pick a single image; the permission handling is left to ScreenUtils.
        ScreenUtils.openSingleImagePickerPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                // Only the first picked item is used, and its local path is sent to the image-fix
                // screen as imageUrl; an empty result or a cancel does nothing.
                if (result != null && result.size() > 0) {
                    LocalMedia media = result.get(0);
                    String localPath = media.getLocalPath();
                    ARouter.getInstance().build("/ui/edit/func/ImageFixActivity")
                            .withString("imageUrl", localPath).navigation();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Builds the adapter list with the header, if present, at index 0 followed by all regular
     * items. For example, a header plus 5 items gives 6 entries, and only the first one spans both
     * columns.
     */
    private void onDataLoaded(FeatureAIListResponse featureAIListResponse) {
        // Cleared before parsing, so a response that fails to parse still stops the retry on the
        // next unhide.
        pendingReload = false;
        try {
            FeatureAIListResponse.Data data = featureAIListResponse.data;
            if (adapter == null) {
                return;
            }
            ArrayList<FeatureAIListResponse.FeatureItem> items = new ArrayList<>();
            if (data.header != null) {
                // The adapter reads isHeader to give this item the full row and a fixed height.
                data.header.isHeader = true;
                items.add(data.header);
            }
            // A null data or items list throws here; the exception is logged by the catch and the
            // grid keeps its old contents.
            items.addAll(data.items);
            adapter.setItems(items);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    private void showPreviewDialog(ImageEffectsListBean.Item item) {
        // Only one preview is kept open: any previous dialog is closed first, and
        // dismissAllowingStateLoss also works after the activity has saved its state.
        if (previewDialog != null) {
            previewDialog.dismissAllowingStateLoss();
        }
        previewDialog = new AIEffectPreviewDialog(item);
        // The fragment manager is null while the fragment is detached, and in that case the dialog
        // is built but never shown.
        if (getFragmentManager() != null)
            previewDialog.showDialog(getFragmentManager(), "AIEffectPreviewDialog");
    }

    @Override
    public void initViews(View... containers) {
        super.initViews(containers);
    }

    @Override
    public View createContentView() {
        // Inflated without a parent, so the root view's XML layout params are not resolved against
        // a container.
        return getLayoutInflater().inflate(R.layout.fragment_home_ai, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binds listView on the view built by super; the returned unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears listView so the fragment holds no view after its view is destroyed. Calling
        // unbind a second time throws.
        unbinder.unbind();
    }

    /**
     * 上次请求失败时，重新显示后再次请求
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reacts only when the fragment becomes visible again, and only after a failed request;
        // onResume does not retry.
        if (!hidden && pendingReload) {
            initListeners();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // The same request is used for the first load and for every retry, and each success
        // replaces the whole list.
        templateApi.loadFeatureAIList(new RequestParams(false, true, new CachingResponseListener<FeatureAIListResponse>() {
            @Override
            public void onSuccess(FeatureAIListResponse response, String msg, ResponseListener<FeatureAIListResponse> netListener) {
                super.onSuccess(response, msg, netListener);
                onDataLoaded(response);
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                super.onErrorResponse(volleyError);
                // The message is shown only when the network is unavailable, but every error type
                // sets pendingReload.
                if (volleyError instanceof NetworkUnavaliableError) {
                    showMessage("网路异常，请检查网络");
                }
                pendingReload = true;
            }
        }));
    }
}
