/*
 * Shows the preview image of one face effect and, through makePortrait, sends the effect id with
 * the user's image URL to the server, downloads the image it returns, saves it to the album and
 * opens a share dialog. A single progress dialog field is shared by the request, download and save
 * steps: each ending path dismisses it, sets it to null and reports to the ResultCallback given to
 * makePortrait. Request failures and the save result are moved to the main thread through
 * MainHandler before they touch the UI.
 */
package com.aldatro.video.ui.xiezhen;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.ImageDoBean;
import com.aldatro.video.model.MagicListBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.widget.ShareVideoDialog;

import app.network2.ApiError;

import request.RequestParams;
import request.ResponseListener;

import download.DownloadManager;

import util.MainHandler;
import util.MediaSaver;
import util.KeyboardUtils;
import util.StatusBarUtils;

import dialog.ProgressDialog;

import util2.StringUtils;

import app.file.FileUtil;

import log.Logger;

@SuppressLint("NonConstantResourceId")
public class PortraitPreviewFragment extends JFTBaseFragment {
    private Unbinder unbinder;
    @BindView(R.id.iv_preview)
    ImageView ivPreview;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_desc)
    TextView tvDesc;
    /**
     * Set by newInstance or restored from the arguments in onCreate.
     */
    private MagicListBean.FaceMagic faceMagic;
    private int requestId = 0;
    /**
     * Replaced on every makePortrait call, so only the latest caller hears the result.
     */
    private ResultCallback callback;
    /**
     * Null means no dialog is showing; each path that dismisses it sets it back to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Reuses the dialog that makePortrait opened if it is still set, and downloads into the temp
     * folder under a generated file name.
     */
    private void downloadImage(String url) {
        if (progressDialog == null) {
            progressDialog = KeyboardUtils.showProgressDialog(getActivity());
        }
        DownloadManager.downloadAutoName(url, FileUtil.getTmpDownloadDir(), new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onFailure() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (callback != null) {
                    callback.onResult(false, "下载失败");
                }
            }

            @Override
            public void onSuccess(String path) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The dialog is gone before saving, so onSaveSuccess finds it null.
                saveToAlbum(path);
            }

            @Override
            public void onProgress(float progress) {
                if (progressDialog != null) {
                    // The bar runs to 100, e.g. a progress of 42.7 shows as 42 with the text
                    // "42/100".
                    progressDialog.setProgress((int) progress, 100,
                            (int) progress + "/100");
                }
            }
        });
    }

    /**
     * faceMagic is set here directly and kept in the arguments, from which onCreate reads it back
     * when the system rebuilds the fragment. initData reads faceMagic.preview, so the fragment must
     * be built through this factory.
     */
    public static PortraitPreviewFragment newInstance(MagicListBean.FaceMagic magic) {
        PortraitPreviewFragment fragment = new PortraitPreviewFragment();
        fragment.faceMagic = magic;
        Bundle args = new Bundle();
        args.putString("faceMagic", new Gson().toJson(magic));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null only when the system rebuilt the fragment without the factory; the effect is then
        // parsed back from the JSON stored in the arguments.
        if (faceMagic == null) {
            faceMagic = new Gson().fromJson(getArguments().getString("faceMagic"), MagicListBean.FaceMagic.class);
        }
    }

    /**
     * Returns early when the fragment is no longer attached, which also skips the dialog dismissal
     * and the callback.
     */
    private void onMakeFailed(String message) {
        JFTBaseActivity activity = (JFTBaseActivity) getActivity();
        if (activity == null) return;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // An empty message falls back to the default failure text.
        activity.showToast(StringUtils.firstNonEmpty(message, "制作失败"));
        if (callback != null) {
            callback.onResult(false, "制作失败");
        }
        hideLoadingAsync();
    }

    private void showProgressDialog() {
        progressDialog = KeyboardUtils.showProgressDialog(getActivity());
    }

    /**
     * Reports success with an empty message to the caller before the share dialog opens for the
     * saved file.
     */
    private void onSaveSuccess(String path) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        showToast(JFTBaseApplication.instance.getResources().getString(R.string.me_save_success_to_camera));
        if (callback != null) {
            callback.onResult(true, "");
        }
        ShareVideoDialog dialog = new ShareVideoDialog(getActivity());
        dialog.setCallback(new SaveDialogListener(this, dialog, path));
        dialog.showWithImage(path);
    }

    private void saveToAlbum(String path) {
        // Saves the downloaded file as a jpg, then posts the success handling to the main thread.
        MediaSaver.saveMedia(path, getActivity(), "jpg");
        MainHandler.getInstance().postOnMain(() -> onSaveSuccess(path));
    }

    private void postMakeFailed(String message) {
        MainHandler.getInstance().postOnMain(() -> onMakeFailed(message));
    }

    /**
     * The dialog check runs now but the dialog is created later through the handler, so a second
     * call before it runs can also post a new dialog.
     */
    public void makePortrait(String originUrl, ResultCallback callback) {
        try {
            this.callback = callback;
            if (progressDialog == null) {
                handler.post(() -> showProgressDialog());
            }
            JFTBaseActivity activity = (JFTBaseActivity) getActivity();
            if (activity == null) return;
            // The loading overlay is hidden on success at the start of onSuccess and on failure by
            // onMakeFailed.
            showLoadingAsync(TimelineEditHandler.LoadingType.AI_TEXT);
            activity.activityHelper.requestImageDo(
                    faceMagic.id,
                    originUrl,
                    new RequestParams(false, false, new ResponseListener() {
                        @Override
                        public void onSuccess(Object response, String msg, ResponseListener listener) {
                            try {
                                hideLoadingAsync();
                                // Any response other than an ImageDoBean is ignored.
                                if (!(response instanceof ImageDoBean)) return;
                                ImageDoBean data = (ImageDoBean) response;
                                // A code of "0" means the image was made; any other code shows the
                                // server's desc and reports failure with an empty message.
                                if (!"0".equals(data.code)) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    activity.showToast("" + data.desc);
                                    if (callback != null) {
                                        callback.onResult(false, "");
                                    }
                                    return;
                                }
                                downloadImage(data.data.imageUrl);
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                                // Any exception while handling the response goes down the normal
                                // failure path on the main thread.
                                postMakeFailed("");
                            }
                        }

                        @Override
                        public void onResponse(Object response) {

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only an ApiError's message is shown; other errors pass an empty
                            // message, so the default failure text is used.
                            if (error instanceof ApiError) {
                                postMakeFailed(error.getMessage());
                            } else {
                                postMakeFailed("");
                            }
                        }
                    })
            );
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void initData() {
        super.initData();
        // The progress dialog opens only when a portrait is made. makePortrait and downloadImage
        // reuse that dialog while the field is still set.
        loadImage(ivPreview, faceMagic.preview);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.portrait_preview_page, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // Binds the view fields once the base class has built the content view; the unbinder is
        // kept for onDestroyView.
        unbinder = ButterKnife.bind(this, contentView);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields; unbinding the same binding twice throws.
        unbinder.unbind();
    }

    /**
     * success is true only after the image was saved, and then msg is empty.
     */
    public interface ResultCallback {
        void onResult(boolean success, String msg);
    }
}
