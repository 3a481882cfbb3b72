/*
 * A bottom dialog that pages through a list of portrait effects and lets the user pick a face
 * photo, crops and uploads it, and has the current page's fragment generate a portrait from it. A
 * click on the start or reselect button runs a chain: login check, then a one-time consent prompt,
 * then an optional phone-binding step, then a reward ad or VIP gate, then pickMedia,
 * detectFaceFromFile, the upload and sendToFragment. That chain shares cachedMedia (recent images,
 * newest first, persisted in the app prefs) and selectedMedia (the chosen entry). The start and
 * reselect buttons are disabled while work runs and enabled again by whichever step ends the
 * chain. Views are bound in onCreateView, and the pager is built in onViewCreated.
 */
package com.aldatro.video.widget.popwindow;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.adapter.MagicPicItemAdapter;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.CacheSelectedLocalMedia;
import com.aldatro.video.model.MagicListBean;
import com.aldatro.video.ui.xiezhen.PortraitPreviewFragment;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.TipsDialog;

import app.login.OneClickLoginManager;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.MainHandler;
import util.UserSession;

import util2.StringUtils;

import upload.ImageUploader;

import app.file.FileUtil;

import config.ConfigStore;

import log.Logger;

/**
 * 写真预览 对话框
 */
public class PortraitPreviewDialog extends DialogFragment implements View.OnClickListener {
    private ImageView iv_collected;
    private ImageView iv_uncollected;
    private SectionPagerAdapter sectionPagerAdapter;
    private ViewPager2 rv_same;
    private Button btn_download;
    /**
     * One PortraitPreviewFragment per entry of magicList, in the same order, so a pager position
     * indexes both lists.
     */
    private List<JFTBaseFragment> fragments = new ArrayList<>();
    private View rl_guide;
    private ImageView iv_arrow_up2;
    private ImageView iv_arrow_down2;
    private RecyclerView rv_imgs;
    private View ll_imgs;
    private View v_line;
    private View btn_select_img;
    private ImageView iv_ok;

    private MagicListBean.FaceMagic magic;
    private MagicPicItemAdapter picItemAdapter;
    private TipsDialog tipDialog;
    private static final String TAG = PortraitPreviewDialog.class.getSimpleName();
    /**
     * Loaded from the app prefs when the instance is built, and written back after each add,
     * delete or successful upload. It holds at most 20 entries, newest first.
     */
    private CacheSelectedLocalMedia cachedMedia = JFTBaseApplication.instance.getPrefs().getObject(CacheSelectedLocalMedia.class);
    /**
     * Points at the cached entry whose selected flag is true, or is null when nothing is chosen.
     * When it is set, the start button reuses this file instead of opening the picker.
     */
    private CacheSelectedLocalMedia.ItemMedia selectedMedia;
    /**
     * Effects shown as pager pages. magic tracks the page currently on screen and is updated on
     * each page change.
     */
    private List<MagicListBean.FaceMagic> magicList;


    /**
     * Fragment recreation uses this constructor. magicList and magic stay null, so onCreate closes
     * the dialog.
     */
    public PortraitPreviewDialog() {
        // Field initializers have already loaded cachedMedia at this point, so stale entries are
        // pruned at construction time.
        filterValidMedia();
    }

    public PortraitPreviewDialog(ArrayList<MagicListBean.FaceMagic> items, MagicListBean.FaceMagic faceMagic) {
        // Pruning runs before the list and current effect are stored. It touches only the media
        // cache.
        filterValidMedia();
        magicList = items;
        magic = faceMagic;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the effects are not kept, so close.
        if (savedInstanceState != null && magicList == null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * 移除文件已不存在的缓存图片，并默认选中第一张
     */
    private void filterValidMedia() {
        if (cachedMedia == null) {
            return;
        }
        List<CacheSelectedLocalMedia.ItemMedia> items = cachedMedia.items;
        if (items != null && items.size() <= 0) {
            return;
        }
        // Walks the list with an explicit iterator so entries can be removed during the loop. An
        // empty path or a file no longer on disk drops the entry.
        Iterator<CacheSelectedLocalMedia.ItemMedia> iterator = cachedMedia.items.iterator();
        while (iterator.hasNext()) {
            CacheSelectedLocalMedia.ItemMedia item = iterator.next();
            if (TextUtils.isEmpty(item.filePath) || !new File(item.filePath).exists()) {
                iterator.remove();
            }
        }
        // The first surviving entry becomes the selection. Other entries are cleared.
        if (cachedMedia.items.size() > 0) {
            clearSelection();
            selectedMedia = cachedMedia.items.get(0);
            selectedMedia.selected = true;
        }
    }

    /**
     * 选取本地图片
     */
    private void pickMedia(boolean isAddOne) {
        if (getContext() == null)
            return;
        // The cast assumes the dialog is hosted by a JFTBaseActivity. The same activity is passed
        // on to detection and upload for toasts.
        final JFTBaseActivity context = (JFTBaseActivity) getContext();
        if (isAddOne && selectedMedia != null) { //已经有跟换过的直接用
            detectFaceFromFile(context, selectedMedia.filePath);
            return;
        }
        // Opens a single-image picker limited to one result. Nothing happens on cancel, and the
        // buttons keep their current state.
        ScreenUtils.openSingleImagePickerPermission(context, 1, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                try {
                    LocalMedia localMedia = result.get(0);
                    // Path preference is compressed copy, then cropped copy, then the original
                    // real path, whichever is first non-empty.
                    String path = localMedia.getCompressPath();        //优先使用压缩的
                    if (TextUtils.isEmpty(path)) {
                        path = localMedia.getCutPath();
                        if (TextUtils.isEmpty(path)) {
                            path = localMedia.getRealPath();
                        }
                    }
                    // The new path is stored and selected before detection starts, so it stays in
                    // the recent list even if no face is found later.
                    addMediaFromPath(path);
                    updateMediaVisibility();
                    detectFaceFromFile(context, path);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    ((JFTBaseActivity) getContext()).showToast("图片检测异常或不支持，请重新选择");
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Builds the cache lazily. The new entry goes to index 0 as the only selected one. Example: 20
     * saved entries plus the new one make 21, and subList(20, 21).clear() drops the oldest.
     */
    private void addMediaFromPath(String path) {
        if (cachedMedia == null) {
            cachedMedia = new CacheSelectedLocalMedia();
        }
        if (cachedMedia.items == null) {
            cachedMedia.items = new ArrayList<>();
        }
        clearSelection();
        CacheSelectedLocalMedia.ItemMedia item = new CacheSelectedLocalMedia.ItemMedia();
        item.selected = true;
        item.filePath = path;
        cachedMedia.items.add(0, item);
        if (cachedMedia.items.size() > 20) {
            cachedMedia.items.subList(20, cachedMedia.items.size()).clear();
        }
        // The trimmed list is saved right away, before any face check, so the picker result
        // survives a restart.
        JFTBaseApplication.instance.getPrefs().putObject(cachedMedia);
        // When the adapter already exists, its items are swapped and the adapter is set again to
        // force a redraw. Otherwise the list view is built for the first time.
        if (picItemAdapter != null) {
            picItemAdapter.setItems(cachedMedia.items);
            rv_imgs.setAdapter(picItemAdapter);
        } else {
            setupMediaList(cachedMedia.items);
        }
        selectedMedia = item;
    }

    /**
     * 探测人脸并上传图片
     */
    private void detectFaceFromFile(JFTBaseActivity activity, String realPath) {
        // Stays disabled until detection fails, the upload-failure handler or the generation-done
        // handler enables it again.
        if (btn_select_img != null)
            btn_select_img.setEnabled(false);
        // Glide decodes the file into a Bitmap asynchronously. Detection, cropping and the upload
        // call all run inside onResourceReady.
        Glide.with(getContext()).asBitmap().load(realPath).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                try {
                    // An empty string means the analyzer returned no faces. Any other value is the
                    // path of a saved JPEG to upload.
                    final String localFile = detectFaceAndEncode(resource);
                    if (TextUtils.isEmpty(localFile)) {
                        activity.showToast("未检测到人脸或人脸超过1个，请重新选择");
                        if (btn_select_img != null)
                            btn_select_img.setEnabled(true);
                    } else {
                        // The upload callbacks may run off the main thread, so each one posts its
                        // UI work to the main handler.
                        ImageUploader.getInstance().upload(activity, ImageUploader.UploadDir.once, localFile, new ImageUploader.UploadCallback() {
                            @Override
                            public void onFailed() {
                                MainHandler.getInstance().postOnMain(() -> onUploadFailed(activity));
                            }

                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onProgress(long current, long total) {
                                MainHandler.getInstance().postOnMain(() -> onUploadProgress(current, total));
                            }

                            @Override
                            public void onSuccess(String localPath, String url) {
                                MainHandler.getInstance().postOnMain(() -> onUploadSuccess(url));
                            }

                            // Restores the start button to its idle text and background and
                            // re-enables both buttons, so the user can try again.
                            private void onUploadFailed(JFTBaseActivity activity) {
                                btn_download.setEnabled(true);
                                activity.showToast("制作失败");
                                btn_download.setText("开始制作");
                                btn_download.setBackgroundResource(R.drawable.select_video_clip_output);
                                if (btn_select_img != null)
                                    btn_select_img.setEnabled(true);
                            }

                            // Keeps the start button disabled and shows whole percent. Example:
                            // current 512, total 2048 gives 0.25, shown as "25%".
                            private void onUploadProgress(long current, long total) {
                                btn_download.setEnabled(false);
                                float percentage = (float) current / total;
                                btn_download.setText((int) (percentage * 100) + "%");
                                btn_download.setBackgroundResource(R.drawable.audio_downloading);
                            }

                            // The start button stays disabled after success. Only the generation
                            // callback in sendToFragment enables it again.
                            private void onUploadSuccess(String url) {
                                btn_download.setText("制作中...");
                                btn_download.setBackgroundResource(R.drawable.select_video_clip_output);
                                sendToFragment(url);
                                // Saves the cache again so the selection that led to a successful
                                // upload persists.
                                if (selectedMedia != null) {
                                    JFTBaseApplication.instance.getPrefs().putObject(cachedMedia);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    activity.showToast("人脸检测异常，请选择人脸居中图像");
                    if (btn_select_img != null)
                        btn_select_img.setEnabled(true);
                }
            }
        });
    }


    /**
     * 人脸检测，裁剪人脸区域后保存为图片
     *
     * @return 保存的图片路径，未检测到人脸时返回空字符串
     */
    private String detectFaceAndEncode(Bitmap resource) {
        //人脸检测部分
        MLFaceAnalyzerSetting setting = new MLFaceAnalyzerSetting.Factory().setFeatureType(2)
                .setPerformanceType(2).setKeyPointType(0)
                .setShapeType(3)
                .setPoseDisabled(true).create();
        // A new analyzer is created on each call. Each return path below stops it, either before
        // returning an empty string or in the finally block.
        MLFaceAnalyzer analyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer(setting);
        // 创建MLFrame对象，使用android.graphics.Bitmap作为输入。
        MLFrame mlFrame = MLFrame.fromBitmap(resource);
        // 传递帧分析并返回结果。
        SparseArray<MLFace> faces = analyzer.analyseFrame(mlFrame);
        // Only the empty result is treated as "no face". When faces are found, the entry at key 0
        // of the sparse array is used.
        if (faces.size() == 0) {
            stopAnalyzer(analyzer);
            return "";
        }
        MLFace mlFace = faces.get(0);
        Rect rect = mlFace.getBorder();
        try {
            // Pads the face box by 10% of the image width and height on the left and top, and by
            // 20% in total size. Example: a 1000x800 image with a face at left 300, top 200, size
            // 200x250 gives x 200, y 120, width 400, height 410.
            Bitmap bitmap = Bitmap.createBitmap(resource, Math.max(0, rect.left - (int) (resource.getWidth() * 0.1)), Math.max(0, rect.top - (int) (resource.getHeight() * 0.1)),
                    Math.min(resource.getWidth(), rect.width() + (int) (resource.getWidth() * 0.2)),
                    Math.min(resource.getHeight(), rect.height() + (int) (resource.getHeight() * 0.2)));
            // This null check keeps a usable bitmap even if the crop call produced nothing.
            if (bitmap == null) {
                bitmap = resource;
            }
            return FileUtil.saveBitmapAsJpeg(bitmap, 50);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return FileUtil.saveBitmapAsJpeg(resource, 50);
        } finally {
            stopAnalyzer(analyzer);
        }
    }

    /**
     * Failures while stopping are only logged, so cleanup never hides the detection result.
     */
    private void stopAnalyzer(MLFaceAnalyzer analyzer) {
        try {
            analyzer.stop();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }


    /**
     * Sends the uploaded URL to the page on screen. This relies on fragments matching the pager
     * positions one for one.
     */
    private void sendToFragment(String url) {
        try {
            if (rv_same != null) {
                int index = rv_same.getCurrentItem();
                final JFTBaseFragment fragment = fragments.get(index);
                if (fragment instanceof PortraitPreviewFragment) {
                    ((PortraitPreviewFragment) fragment).makePortrait(url, new PortraitPreviewFragment.ResultCallback() {
                        @Override
                        public void onResult(boolean success, String msg) {
                            // The result may arrive on another thread, so the UI reset is posted
                            // to the main handler.
                            MainHandler.getInstance().postOnMain(() -> onDone(success));
                        }

                        private void onDone(boolean success) {
                            if (success) {
                                // The success flag in UserSession is read later by checkAdAndPick
                                // to decide whether a reward ad is still offered.
                                UserSession.getInstance().setDoMagic(true);
                            }
                            btn_download.setEnabled(true);
                            btn_download.setText("开始制作");
                            btn_download.setBackgroundResource(R.drawable.select_video_clip_output);
                            if (btn_select_img != null)
                                btn_select_img.setEnabled(true);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            btn_download.setEnabled(true);
            btn_download.setText("开始制作");
            btn_download.setBackgroundResource(R.drawable.select_video_clip_output);
            if (btn_select_img != null)
                btn_select_img.setEnabled(true);
        }
    }

    /**
     * Returns the position of the first effect whose id equals the starting effect's id. It
     * returns 0 when either is null or no id matches, so the pager opens on the first page.
     */
    private int getMagicIndex() {
        if (magic != null && magicList != null) {
            for (MagicListBean.FaceMagic magicFace : magicList) {
                if (magicFace.id.equals(magic.id)) {
                    return magicList.indexOf(magicFace);
                }
            }
        }
        return 0;
    }

    /**
     * Sets up a horizontal strip of recent images. The view cache of 20 matches the cap that
     * addMediaFromPath applies to the list.
     */
    private void setupMediaList(List<CacheSelectedLocalMedia.ItemMedia> items) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_imgs.setLayoutManager(layoutManager);
        rv_imgs.setItemViewCacheSize(20);
        picItemAdapter = new MagicPicItemAdapter(getContext(), items, new MagicPicItemAdapter.ItemActionListener() {
            @Override
            public void onItemLongPressed(CacheSelectedLocalMedia.ItemMedia item) {
                // Long press deletes the entry from the shared list and persists at once. If the
                // deleted entry was the selection, the selection is cleared, which hides the
                // reselect button.
                items.remove(item);
                JFTBaseApplication.instance.getPrefs().putObject(cachedMedia);
                if (item == selectedMedia) {
                    selectedMedia = null;
                }
                picItemAdapter.setItems(items);
                rv_imgs.setAdapter(picItemAdapter);
                updateMediaVisibility();
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onItemPressed(CacheSelectedLocalMedia.ItemMedia item) {
                // Clears every flag first so at most one entry stays selected. Pressing the
                // selected entry again deselects it, and pressing another entry moves the
                // selection to it.
                clearSelection();
                if (item == selectedMedia) {
                    item.selected = false;
                    selectedMedia = null;
                } else {
                    item.selected = true;
                    selectedMedia = item;
                }
                updateMediaVisibility();
                // The adapter is set again rather than notified, so the strip redraws with the new
                // selection flags.
                picItemAdapter.setItems(items);
                rv_imgs.setAdapter(picItemAdapter);
            }
        });
        rv_imgs.setAdapter(picItemAdapter);
    }

    /**
     * Must run before setupViewPager and updateMediaVisibility, which use these fields without
     * null checks.
     */
    private void bindViews(View dialog) {
        //step 1 绑定控件
        iv_collected = dialog.findViewById(R.id.iv_collected);
        iv_uncollected = dialog.findViewById(R.id.iv_uncollected);
        iv_ok = dialog.findViewById(R.id.iv_ok);
        rv_same = dialog.findViewById(R.id.rv_same);
        btn_download = dialog.findViewById(R.id.btn_download);
        rl_guide = dialog.findViewById(R.id.rl_guide);
        iv_arrow_up2 = dialog.findViewById(R.id.iv_arrow_up2);
        iv_arrow_down2 = dialog.findViewById(R.id.iv_arrow_down2);
        rv_imgs = dialog.findViewById(R.id.rv_imgs);
        ll_imgs = dialog.findViewById(R.id.ll_imgs);
        v_line = dialog.findViewById(R.id.v_line);
        btn_select_img = dialog.findViewById(R.id.btn_select_img);

        //step 2 设置回调
        iv_collected.setOnClickListener(this);
        btn_select_img.setOnClickListener(this);
        iv_uncollected.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
        btn_download.setOnClickListener(this);
        //step 3 初始化控件显示状态
        iv_collected.setVisibility(View.GONE);
        iv_uncollected.setVisibility(View.GONE);
        // Created here with the view's context and reused for the first-use consent prompt.
        tipDialog = new TipsDialog(getContext());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ok:
                dismissAllowingStateLoss();
                break;
            case R.id.btn_download:
                // With a selected image the start button reuses it and skips the picker. Without
                // one it opens the picker.
                checkLoginAndGenerate(selectedMedia != null);
                break;
            case R.id.btn_select_img:
                // The reselect button always opens the picker, even when an image is already
                // selected.
                checkLoginAndGenerate(false);
                break;
        }
    }

    /**
     * Users who are not logged in get a toast and the login flow, and the chain stops there. They
     * must tap again after logging in.
     */
    private void checkLoginAndGenerate(boolean retain) {
        if (getContext() == null)
            return;
        final JFTBaseActivity context = (JFTBaseActivity) getContext();
        if (!context.isLoggedIn()) {
            context.showToast("请先登录");
            context.login(false);
        } else {
            // The consent prompt is shown only until the user accepts it once. The flag is stored
            // by markPortraitDoneAndCheck.
            boolean isNotFirstDoPortrait = JFTBaseApplication.instance.getPrefs().getBoolean("isNotFirstDoPortrait");
            if (!isNotFirstDoPortrait) {
                tipDialog.show();
                tipDialog.setTitleText("温馨提示");
                tipDialog.setContentText("此功能需要您上传图片或视频至服务器处理，如果上传的素材包含您的人像，需要您知晓并同意使用，我们会严格对上传的素材保密并即使销毁。如果你上传的素材包含他人的人像，请你上传前取得人同意后操作，否则，造成的一切后果由您承担");
                tipDialog.showCancel();
                // The chain continues only through this listener. If the tips dialog is closed
                // another way, nothing else runs.
                tipDialog.setListener(() -> markPortraitDoneAndCheck(context, retain));
            } else {
                checkCompressAndProceed(context, retain);
            }
        }
    }

    private void markPortraitDoneAndCheck(JFTBaseActivity context, boolean retain) {
        JFTBaseApplication.instance.getPrefs().putBoolean("isNotFirstDoPortrait", true);
        checkCompressAndProceed(context, retain);
    }

    private void checkCompressAndProceed(JFTBaseActivity context, boolean retain) {
        // When the account must be bound to a phone and the phone number is empty
        // the binding flow runs first. Its dialog callback resumes at proceedAfterCheck.
        if (UserSession.getInstance().isMagicFaceBindPhone() && StringUtils.isEmpty(UserSession.getInstance().getPhone())) {
            // The binding flow's dialog callback resumes the chain. checkAdAndPick and
            // dismissAllowingStateLoss clear that callback so it fires at most once.
            OneClickLoginManager.getInstance().setDialogConfig(() -> proceedAfterCheck(retain));
            OneClickLoginManager.getInstance().requestUserTokenInfo(context);
        } else {
            proceedAfterCheck(retain);
        }
    }

    private void proceedAfterCheck(boolean retain) {
        checkAdAndPick(retain);
    }

    private void checkAdAndPick(boolean retain) {
        // Clears any pending phone-binding callback first, so a later binding dialog cannot
        // restart picking.
        OneClickLoginManager.getInstance().setDialogConfig(null);
        final JFTBaseActivity context = (JFTBaseActivity) getContext();
        if (context == null)
            return;
        boolean hasShowPortraitAd = JFTBaseApplication.instance.getPrefs().getBoolean("hasShowPortraitAd");
        // Users who are not VIP, have not generated before and have not seen the ad watch one
        // reward ad, then pick. Otherwise non-VIP users get the purchase prompt and VIP users go
        // straight to the picker.
        if (!(UserSession.getInstance().isDoMagic() || UserSession.getInstance().isVip()) && !hasShowPortraitAd) {
            context.showRewardAd(new JFTBaseActivity.RewardCallback() {
                @Override
                public void onRewardVerified(Object object) {
                }

                @Override
                public void onRewardClosed() {
                    // The flag is saved when the ad closes, whatever the reward result. So a later
                    // tap by a non-VIP user reaches the purchase prompt.
                    JFTBaseApplication.instance.getPrefs().putBoolean("hasShowPortraitAd", true);
                    pickMedia(retain);
                }
            }, getResources().getString(R.string.tt_ad_codeId_face_magic));
        } else {
            if (!UserSession.getInstance().isVip()) {
                context.showToast("您需要购买VIP才能使用此功能");
                context.showVipPurchase("视频换装");
            } else {
                pickMedia(retain);
            }
        }
    }

    /**
     * The reselect button and its divider show only while an image is selected. The recent-image
     * strip hides when the cache is empty or missing.
     */
    private void updateMediaVisibility() {
        if (btn_select_img != null)
            btn_select_img.setVisibility(selectedMedia != null ? View.VISIBLE : View.GONE);
        if (v_line != null)
            v_line.setVisibility(selectedMedia != null ? View.VISIBLE : View.GONE);
        if (cachedMedia == null || cachedMedia.items == null || cachedMedia.items.size() <= 0) {
            ll_imgs.setVisibility(View.GONE);
        } else {
            ll_imgs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any exception while building the pager is only logged, leaving the dialog open with whatever
     * was set up.
     */
    private void setupViewPager() {
        try {
            // The guide is handled before the list check, so it appears even when there are no
            // effects to page through.
            showGuideAnimation();

            if (magicList != null && magicList.size() > 0) {
                fragments.clear();
                for (MagicListBean.FaceMagic data : magicList) {
                    fragments.add(PortraitPreviewFragment.newInstance(data));
                }
                // The adapter is given the same list object that fragments refers to, so both read
                // the same prebuilt fragments.
                sectionPagerAdapter = new SectionPagerAdapter(getActivity(), fragments);
                rv_same.setAdapter(sectionPagerAdapter);
                rv_same.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        try {
                            magic = magicList.get(position);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                });
                // Jumps to the starting effect without animation. The page callback registered
                // above updates magic to match.
                rv_same.setCurrentItem(getMagicIndex(), false);
                updateMediaVisibility();
                // The strip is built only when cached entries exist. Otherwise addMediaFromPath
                // builds it on the first pick.
                if (cachedMedia != null && cachedMedia.items != null) {
                    setupMediaList(cachedMedia.items);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }


    /**
     * Saves the flag so the guide is skipped in later sessions, then hides it.
     */
    private void hideGuide(View v) {
        ConfigStore.getInstance().putBoolean("hasShowSamePreviewGuild", true);
        rl_guide.setVisibility(View.GONE);
    }

    private void showGuideAnimation() {
        boolean hasShowSamePreviewGuild = ConfigStore.getInstance().getBoolean("hasShowSamePreviewGuild");
        if (hasShowSamePreviewGuild) {
            rl_guide.setVisibility(View.GONE);
            return;
        }
        rl_guide.setVisibility(View.VISIBLE);
        rl_guide.setOnClickListener(v -> hideGuide(v));
        // Each arrow bounces 100 pixels, one up and one down, every 2 seconds. Both repeat until
        // the view goes away.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(iv_arrow_up2, "translationY", 0, -100, 0);
        animator1.setDuration(2000);
        animator1.setRepeatCount(ValueAnimator.INFINITE);
        animator1.setRepeatMode(ValueAnimator.RESTART);
        animator1.start();
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(iv_arrow_down2, "translationY", 0, 100, 0);
        animator2.setDuration(2000);
        animator2.setRepeatCount(ValueAnimator.INFINITE);
        animator2.setRepeatMode(ValueAnimator.RESTART);
        animator2.start();
    }

    /**
     * Makes sure the cache and its list exist, then resets every entry's flag. It does not change
     * selectedMedia, so callers set that afterwards.
     */
    public void clearSelection() {
        if (this.cachedMedia == null) {
            this.cachedMedia = new CacheSelectedLocalMedia();
        }
        if (this.cachedMedia.items == null) {
            this.cachedMedia.items = new ArrayList<>();
        } else {
            for (CacheSelectedLocalMedia.ItemMedia item : cachedMedia.items) {
                item.selected = false;
            }
        }
    }

    /**
     * Does nothing if the fragment is already added. It sets DialogFragment's private dismissed
     * and shown flags by reflection, then commits with state loss allowed so it can be shown after
     * the host saved its state. If the fields are missing, the error is logged and nothing is
     * shown.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        try {
            if (isAdded()) {
                return;
            }
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);
            Field shownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
            shownByMe.setAccessible(true);
            shownByMe.set(this, true);
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        // Clears any pending phone-binding callback so it cannot resume the chain once the dialog
        // is closed.
        OneClickLoginManager.getInstance().setDialogConfig(null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds a title-less dialog pinned to the bottom edge at full width, with its own enter
        // and exit animation. Touches outside do not close it.
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutInflater.from(getContext()).inflate(R.layout.magic_preview_dialog_layout, null));
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.animate_dialog);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout and binds its views and listeners here, so onViewCreated can build
        // the pager on top of them.
        View dialog = LayoutInflater.from(getContext()).inflate(R.layout.magic_preview_dialog_layout, null);
        bindViews(dialog);
        return dialog;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViewPager();
    }

    /**
     * Serves prebuilt fragment instances instead of creating new ones.
     */
    public static class SectionPagerAdapter extends FragmentStateAdapter {
        private List<JFTBaseFragment> fragments;

        public SectionPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<JFTBaseFragment> fragments) {
            super(fragmentActivity);
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        @Override
        public long getItemId(int position) {
            // The fragment's hash code serves as the stable id. containsItem uses the same value
            // so the adapter can tell which fragments still belong to the list.
            return fragments.get(position).hashCode();
        }

        @Override
        public boolean containsItem(long itemId) {
            // Scans the current list for a fragment with the given hash code. Fragments no longer
            // in the list return false, and the adapter may then drop them.
            for (JFTBaseFragment fragment : fragments) {
                if ((long) fragment.hashCode() == itemId) {
                    return true;
                }
            }
            return false;
        }
    }
}
