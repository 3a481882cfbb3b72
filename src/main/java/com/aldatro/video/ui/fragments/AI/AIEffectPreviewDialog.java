/*
 * Shows a bottom dialog that previews one image-effect item and runs the whole make-and-save flow
 * for it. Tapping the main button passes login, reward-ad and VIP checks, then opens a
 * single-image picker. The picked image is decoded, face-checked when the item asks for it,
 * compressed on a background executor and uploaded, and the upload key is sent with the item's
 * type to request the effect. The server reply carries either a download URL or base64 image data,
 * which is saved to the tmp download dir and the gallery, with resultPath and effectType recording
 * it for sharing. Background callbacks post to the main thread through MainHandler before touching
 * views, and the main button's text, background and listener show how far the flow has got.
 */
package com.aldatro.video.ui.fragments.AI;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.base.basemodule.activity.BaseAbstractActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.ImageEffectsEffectsBean;
import com.aldatro.video.model.ImageEffectsListBean;
import com.aldatro.video.ui.imgeffects.ImageEffectsPreviewFragment;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.RoundedCornersTransformation;

import download.DownloadManager;

import app.file.FileUtil;

import dialog.ProgressDialog;

import log.Logger;

import media.MediaFileUtils;

import app.network2.ApiError;
import app.network2.ImageCompressor;

import audio.task.MaterialVideoPresenter;

import request.RequestParams;

import request.ResponseListener;

import upload.ImageUploader;

import util.CommonUtils;
import util.HashUtils;
import util.MainHandler;
import util.MediaSaver;
import util.ShareHelper;
import util.UserSession;

import util2.StringUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.libpag.PAGScaleMode;
import org.libpag.PAGView;

/**
 * 图片特效预览对话框
 * 选择图片上传后向服务器请求生成特效，并下载保存生成结果
 */
public class AIEffectPreviewDialog extends DialogFragment implements View.OnClickListener {
    private static final String logTag = AIEffectPreviewDialog.class.getSimpleName();
    /**
     * Effect being previewed; it is null after the no-argument constructor, and showSnapshot,
     * generateEffect and the picked-image handler then return early.
     */
    private ImageEffectsListBean.Item item;
    private ImageView okButton;
    /**
     * Main action button, reused to show upload percent and status text, and turned into a share
     * button after a successful result.
     */
    private Button downloadButton;

    private PAGView pagView;
    private ProgressDialog progressDialog;
    ImageView imageView;
    private TextView titleView;
    /**
     * Created in bindViews from the host activity and used by requestEffect to submit the effect;
     * it is null before the view is created.
     */
    public MaterialVideoPresenter effectRequester;
    /**
     * Local file of the latest generated result, set by downloadAndSave or the base64 decode path;
     * sharing does nothing while it is empty.
     */
    private String resultPath;
    /**
     * Result kind taken from the server reply: empty or "image" is shared and saved as an image,
     * any other value as a video.
     */
    private String effectType;

    /**
     * Public no-argument constructor that the framework uses to re-create the fragment; item stays
     * null then.
     */
    public AIEffectPreviewDialog() {
    }

    public AIEffectPreviewDialog(ImageEffectsListBean.Item item) {
        this.item = item;
    }

    /**
     * Fills the title and preview: a snapshot URL ending in .pag is downloaded and played as an
     * animation, and any other URL is loaded as a still image with Glide.
     */
    private void showSnapshot() {
        if (item == null) return;
        titleView.setText(item.title);
        if (item.snapshot.endsWith(".pag")) {
            pagView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            String pagDirPath = FileUtil.getPagsDir();
            // Naming the file by a hash of the URL gives the same URL the same local file name on
            // every call.
            String pagName = HashUtils.hash(item.snapshot) + ".pag";
            DownloadManager.download(item.snapshot, pagDirPath, pagName, false, false, new DownloadManager.DownloadCallbackAdapter() {
                private void playPag(String path) {
                    pagView.setPath(path);
                    // A repeat count of 0 makes libpag loop the animation without end.
                    pagView.setRepeatCount(0);
                    pagView.play();
                    pagView.setScaleMode(PAGScaleMode.LetterBox);
                }

                @Override
                public void onSuccess(final String path) {
                    // Playback touches the view, so the downloaded path is handed to the main
                    // thread first.
                    MainHandler.getInstance().postOnMain(() -> playPag(path));
                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onProgress(float progress) {
                }
            });
        } else {
            pagView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            // The still snapshot gets rounded corners of radius 5 and full disk caching.
            Glide.with(getContext())
                    .load(item.snapshot)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(new RequestOptions()
                            .transform(new RoundedCornersTransformation(5)))
                    .into(imageView);
        }
    }

    /**
     * Face detection on the decoded bitmap, consulted only when item.faceRequired is set.
     */
    private boolean hasFace(final Bitmap bitmap) {
        return CommonUtils.detectFace(bitmap);
    }

    /**
     * Shared error path for upload results and request failures; showGenerateError changes views,
     * so it is posted to the main thread.
     */
    private void postError(String msg) {
        MainHandler.getInstance().postOnMain(() -> showGenerateError(msg));
    }

    /**
     * Requests the effect for the uploaded image reference with the item's type and maps the
     * effect callbacks onto button states; path is the upload key passed on from showGenerating.
     */
    private void generateEffect(String path) {
        if (item == null) return;
        requestEffect(path, item.type, new ImageEffectsPreviewFragment.PreviewCallback() {
            private void onShareClick(View v) {
                if (StringUtils.isNotEmpty(resultPath)) {
                    // An empty effectType counts as an image, the same rule downloadAndSave uses.
                    if ("image".equals(effectType) || StringUtils.isEmpty(effectType)) {
                        ShareHelper.INSTANCE.shareImage(getActivity(), resultPath);
                    } else {
                        ShareHelper.INSTANCE.shareVideo(getActivity(), resultPath);
                    }
                }
            }

            // On success the button becomes a share button, and its new listener replaces the
            // dialog's onClick, so later taps share instead of starting another run. On failure
            // the listener stays, the label goes back to the start text, and postError shows
            // backParam or the default failure text.
            private void applyResult(boolean success, String backParam) {
                downloadButton.setEnabled(true);
                if (success) {
                    downloadButton.setText("分享");
                    downloadButton.setOnClickListener(v -> onShareClick(v));
                } else {
                    downloadButton.setText("开始制作");
                }
                downloadButton.setBackgroundResource(R.drawable.select_video_clip_output);
                if (!success) postError(backParam);
            }

            private void showStatus(String msg) {
                downloadButton.setText(msg);
                downloadButton.setBackgroundResource(R.drawable.select_video_clip_output);
            }

            @Override
            public void onResult(boolean success, String backParam) {
                // Results arrive from network and executor threads, so button changes are posted
                // to the main thread.
                MainHandler.getInstance().postOnMain(() -> applyResult(success, backParam));
            }

            @Override
            public void onStatus(String msg) {
                MainHandler.getInstance().postOnMain(() -> showStatus(msg));
            }
        });
    }

    /**
     * Downloads a result URL to the tmp download dir under an automatic name, saves it to the
     * gallery and reports through callback. An empty or "image" type is shown in the preview and
     * saved as jpg; any other type goes through the video save-and-prompt path and leaves the
     * preview as it was.
     */
    private void downloadAndSave(String url, String effectType, final ImageEffectsPreviewFragment.PreviewCallback callback) {
        // Created lazily and shared with requestEffect, so at most one progress dialog exists per
        // dialog instance.
        if (progressDialog == null)
            progressDialog = CommonUtils.createProgressDialog(getActivity());
        DownloadManager.downloadAutoName(url, FileUtil.getTmpDownloadDir(), new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onSuccess(String path) {
                if (progressDialog != null) progressDialog.hide();
                resultPath = path;
                if (TextUtils.isEmpty(effectType) || "image".equals(effectType)) {
                    setImageFromPath(null, resultPath);
                    MediaSaver.saveMedia(path, getActivity(), "jpg");
                } else {
                    MediaSaver.saveVideoAndPrompt(path, getActivity());
                }
                showMessage(JFTBaseApplication.instance.getResources().getString(R.string.me_save_success_to_camera));
                if (callback != null) callback.onResult(true, "");
            }

            @Override
            public void onFailure() {
                if (progressDialog != null) progressDialog.hide();
                if (callback != null) callback.onResult(false, "下载失败");

            }

            @Override
            public void onProgress(float progress) {
                // Progress is read as a value out of 100; for example, 42.7 becomes 42 and the
                // text 42/100.
                progressDialog.setProgress((int) progress, 100, (int) progress + "/" + 100);
            }
        });
    }

    /**
     * Looks up every view field and wires both buttons to onClick; each other method that touches
     * views depends on this having run. The cast means the host context must be a JFTBaseActivity.
     */
    private void bindViews(View rootView) {
        okButton = rootView.findViewById(R.id.iv_ok);
        pagView = rootView.findViewById(R.id.pag_view);
        imageView = rootView.findViewById(R.id.surfaceView);
        titleView = rootView.findViewById(R.id.tv_title);
        downloadButton = rootView.findViewById(R.id.btn_download);
        okButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        JFTBaseActivity activity = (JFTBaseActivity) getContext();
        this.effectRequester = new MaterialVideoPresenter(activity);
        showSnapshot();
    }

    /**
     * The button is reset before the activity check, so it recovers even when no toast can be
     * shown; an empty msg falls back to the default failure text.
     */
    private void showGenerateError(String msg) {
        downloadButton.setEnabled(true);
        downloadButton.setText("开始制作");
        downloadButton.setBackgroundResource(R.drawable.select_video_clip_output);
        JFTBaseActivity activity = (JFTBaseActivity) getActivity();
        if (activity == null) return;
        if (progressDialog != null)
            progressDialog.hide();
        activity.showToast(StringUtils.firstNonEmpty(msg, "制作失败"));
    }

    // 选择图片，检测后上传
    private void pickImage() {
        // A null context means the fragment is detached, so nothing is opened.
        if (getContext() == null) return;
        final JFTBaseActivity activity = (JFTBaseActivity) getContext();
        ScreenUtils.openSingleImagePickerPermission(activity, 1, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                try {
                    LocalMedia localMedia = result.get(0);
                    // Takes the first non-empty path in this order: the compressed file, then the
                    // cropped file, then the real path.
                    String localPath = localMedia.getCompressPath();
                    if (TextUtils.isEmpty(localPath)) {
                        localPath = localMedia.getCutPath();
                        if (TextUtils.isEmpty(localPath)) {
                            localPath = localMedia.getRealPath();
                        }
                    }
                    final String path = localPath;
                    // A decoded bitmap is needed only for the face check; the file path itself is
                    // what gets compressed and uploaded.
                    Glide.with(getContext())
                            .asBitmap()
                            .load(localPath)
                            .into(new SimpleTarget<Bitmap>() {
                                private void process(Bitmap bitmap, JFTBaseActivity activity, String path) {
                                    try {
                                        // With no face found, the flow stops here and only a toast
                                        // is posted; items without faceRequired skip the check.
                                        if (item.faceRequired && !hasFace(bitmap)) {
                                            MainHandler.getInstance().postOnMain(() -> showNoFace(activity));
                                            return;
                                        }
                                        // The compressed copy goes under the cache img dir, named
                                        // by a hash of the source path. startTask deletes uploaded
                                        // files only under that dir, so the user's own picture is
                                        // never removed.
                                        final String outputPath = MediaFileUtils.getCachePath(getContext()) + "/img/" + HashUtils.hash(path) + ".png";
                                        // If compression fails, the original file is uploaded
                                        // instead.
                                        final boolean ok = ImageCompressor.compressImage(path, 200, outputPath);
                                        if (ok) {
                                            startTask(outputPath);
                                        } else {
                                            startTask(path);
                                        }
                                    } catch (Exception e) {
                                        Logger.error(logTag, e);
                                    }
                                }

                                private void showNoFace(JFTBaseActivity activity) {
                                    activity.showToast("未检测到人脸");
                                }

                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (item == null) return;
                                    // Face detection and compression run on the application
                                    // executor, off the main thread; item is checked first because
                                    // process reads item.faceRequired.
                                    JFTBaseApplication.instance.getExecutor().execute(() -> process(resource, activity, path));
                                }

                            });
                } catch (Exception e) {
                    Logger.error(logTag, e);
                    // Catches failures before decoding starts, such as an empty result list, and
                    // asks the user to pick again.
                    activity.showToast("图片检测异常或不支持，请重新选择");
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Checks before pickImage: login first, then a one-time reward ad, then VIP. For example, a
     * logged-in non-VIP with isDoMagic false and the ad flag unset sees the ad and picks an image
     * when it closes. Once the flag is set, the same user gets the VIP purchase prompt instead,
     * and a VIP skips both checks and picks directly.
     */
    private void checkAndStart() {
        if (getContext() == null) return;
        JFTBaseActivity activity = (JFTBaseActivity) getContext();
        if (!activity.isLoggedIn()) {
            activity.showToast("请先登录");
            activity.login(false);
            return;
        }
        // Preference flag recording that the reward ad was closed once; nothing here clears it, so
        // the ad route is offered only while it is unset.
        final String key = "hasShowMagicImageAd";
        boolean hasAd = JFTBaseApplication.instance.getPrefs().getBoolean(key);
        if (!UserSession.getInstance().isDoMagic() && !UserSession.getInstance().isVip() && !hasAd) {
            activity.showRewardAd(new JFTBaseActivity.RewardCallback() {
                @Override
                public void onRewardClosed() {
                    // The flag is set when the ad closes, not on verification, since
                    // onRewardVerified does nothing.
                    JFTBaseApplication.instance.getPrefs().putBoolean(key, true);
                    pickImage();
                }

                @Override
                public void onRewardVerified(Object param) {
                }
            }, getResources().getString(R.string.tt_ad_codeId_face_magic));
            return;
        }
        // Reached by non-VIP users who already used the ad route or for whom isDoMagic is true.
        if (!UserSession.getInstance().isVip()) {
            activity.showToast("非VIP用户只能免费制作一次");
            activity.showVipPurchase("图片特效");
            return;
        }
        pickImage();
    }

    /**
     * Shows the bitmap when one is given, otherwise loads the path with Glide; with both absent
     * only the visibility changes.
     */
    private void setImageFromPath(Bitmap bitmap, String path) {
        imageView.setVisibility(View.VISIBLE);
        pagView.setVisibility(View.INVISIBLE);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(path)) {
            Glide.with(imageView).load(path).into(imageView);
        }
    }

    private void startTask(final String path) {
        // Same prefix as the compressed copies made in pickImage, used to delete only those
        // temporary files after upload.
        final String cacheDir = MediaFileUtils.getCachePath(getContext()) + "/img/";
        ImageUploader.getInstance().upload(getActivity(), ImageUploader.UploadDir.once, path, new ImageUploader.UploadCallback() {
            private void resetButton() {
                downloadButton.setEnabled(true);
                downloadButton.setText("开始制作");
                downloadButton.setBackgroundResource(R.drawable.select_video_clip_output);
            }

            private void showProgress(long progress, long total) {
                downloadButton.setEnabled(false);
                // Percent as an int; for example, 512 of 2048 gives 0.25 * 100 = 25 and the text
                // 25%.
                downloadButton.setText((int) ((float) progress / total * 100.0F) + "%");
                downloadButton.setBackgroundResource(R.drawable.audio_downloading);
            }

            private void showGenerating(String url) {
                downloadButton.setText("制作中...");
                downloadButton.setBackgroundResource(R.drawable.select_video_clip_output);
                generateEffect(url);
            }

            @Override
            public void onFailure() {
                // The temporary compressed copy is deleted on failure as well as on success.
                if (path.startsWith(cacheDir)) FileUtil.deleteFile(path);
                MainHandler.getInstance().postOnMain(() -> resetButton());
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgress(long progress, long total) {
                MainHandler.getInstance().postOnMain(() -> showProgress(progress, total));
            }

            @Override
            public void onSuccess(String url, String key) {
                if (path.startsWith(cacheDir)) FileUtil.deleteFile(path);
                // The key, not the returned URL, is what showGenerating passes on to
                // generateEffect and the effect request.
                MainHandler.getInstance().postOnMain(() -> showGenerating(key));
            }
        });
    }

    //向服务器提交生成效果的请求
    public void requestEffect(String imagePath, String effectType, final ImageEffectsPreviewFragment.PreviewCallback callback) {
        // Building the listener and submitting the request share one try, so a thrown exception
        // here is only logged.
        try {
            if (progressDialog == null) progressDialog = CommonUtils.createProgressDialog(getActivity());
            final JFTBaseActivity activity = (JFTBaseActivity) getActivity();
            if (activity == null) return;
            ResponseListener listener = new ResponseListener() {
                // Runs on the main thread for the base64 path: it hides progress, reports success,
                // then shows the decoded bitmap directly instead of reloading the file.
                private void saveResult(ImageEffectsPreviewFragment.PreviewCallback callback, Bitmap bitmap) {
                    if (progressDialog != null) progressDialog.hide();
                    if (callback != null)
                        callback.onResult(true, "");
                    setImageFromPath(bitmap, null);
                }

                // Runs on the executor: it decodes the base64 data, writes a png named from a hash
                // of the current time into the tmp download dir, records resultPath and saves the
                // file to the gallery before posting the UI update.
                private void decodeAndSave(ImageEffectsEffectsBean bean, ImageEffectsPreviewFragment.PreviewCallback callback) {
                    String imgData = bean.data.data;
                    byte[] bMapBuffer = Base64.decode(imgData, Base64.DEFAULT);
                    Bitmap bMap = BitmapFactory.decodeByteArray(bMapBuffer, 0, bMapBuffer.length);
                    String fileName = "extract_img_" + HashUtils.hash("" + System.currentTimeMillis()) + ".png";
                    ScreenUtils.saveBitmapToPath(getActivity(), bMap, FileUtil.getTmpDownloadDir(), fileName, false);
                    resultPath = FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), fileName);
                    MediaSaver.saveMedia(resultPath, getActivity(), "png");
                    MainHandler.getInstance().postOnMain(() -> saveResult(callback, bMap));
                }

                @Override
                public void onResult(Object result, String backParam, ResponseListener listener) {
                    try {
                        if (result instanceof ImageEffectsEffectsBean) {
                            ImageEffectsEffectsBean bean = (ImageEffectsEffectsBean) result;
                            // effectType is stored before the code check, so sharing always uses
                            // the type of the latest reply.
                            AIEffectPreviewDialog.this.effectType = bean.data.type;
                            // Only code "0" counts as success. Any other code shows the server's
                            // desc, then reports failure with an empty message, which leads
                            // through applyResult and postError to a second toast with the default
                            // failure text.
                            if (!"0".equals(bean.code)) {
                                activity.showToast("" + bean.desc);
                                if (callback != null) callback.onResult(false, "");
                                return;
                            } else if (!TextUtils.isEmpty(bean.data.url)) {
                                showMessage("制作完成，开始下载保存");
                                if (callback != null) callback.onStatus("制作完成，开始下载保存");
                                downloadAndSave(bean.data.url, bean.data.type, callback);
                            } else if (!TextUtils.isEmpty(bean.data.data)) {
                                JFTBaseApplication.instance.getExecutor().execute(() -> decodeAndSave(bean, callback));//base64图片转文件
                            }
                        }

                    } catch (Exception e) {
                        Logger.error(logTag, e);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // ApiError messages are shown as they are; other Volley errors post an empty
                    // message, so the default failure text appears.
                    if (error instanceof ApiError) {
                        postError(error.getMessage());
                    } else {
                        postError("");
                    }
                }

                @Override
                public void onResponse(Object response) {

                }
            };
            effectRequester.submitEffect(effectType, imagePath, new RequestParams(false, false, listener));
        } catch (Exception e) {
            Logger.error(logTag, e);

        }
    }

    /**
     * Adds the dialog through a transaction instead of show(). The reflected mDismissed and
     * mShownByMe fields are set the way show() sets them, so a later dismiss removes the fragment,
     * and commitAllowingStateLoss lets the dialog appear after the host has saved its state. A
     * dialog that is already added is left alone, and a failed reflection lookup is only logged,
     * so nothing is shown.
     */
    public void showDialog(FragmentManager fragmentManager, String tag) {
        try {
            if (this.isAdded()) {
                return;
            }
            Field dismissedField = DialogFragment.class.getDeclaredField("mDismissed");
            dismissedField.setAccessible(true);
            dismissedField.set(this, false);

            Field shownByMeField = DialogFragment.class.getDeclaredField("mShownByMe");
            shownByMeField.setAccessible(true);
            shownByMeField.set(this, true);

            FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
            fragTransaction.add(this, tag);
            fragTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    /**
     * Toast through the host activity; it does nothing once the fragment is detached and the
     * context is null.
     */
    public void showMessage(String msg) {
        BaseAbstractActivity activity = (JFTBaseActivity) getContext();
        if (activity != null) activity.showToast(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_ok: //取消
                dismissAllowingStateLoss();
                break;
            // Leads to the checks only until a successful result replaces this listener with
            // sharing.
            case R.id.btn_download:
                checkAndStart();
                break;
        }
    }

    /**
     * Builds a dialog with no title, anchored to the bottom at full width, that a touch outside
     * does not cancel.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.ai_effect_preview_dialog_layout, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false); // 外部点击不取消
        final Window window = dialog.getWindow();
        //修改动画样式
        window.setWindowAnimations(R.style.animate_dialog);
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and bound at once, so the view fields exist before showSnapshot
        // runs inside bindViews.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.ai_effect_preview_dialog_layout, null);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
