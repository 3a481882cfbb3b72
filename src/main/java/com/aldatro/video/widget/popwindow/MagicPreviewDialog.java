/*
 * Bottom-sheet dialog that pages through face-effect previews and runs the chosen effect on a
 * photo of the user. Pressing the make or select button goes through login, phone binding, a
 * one-time consent notice and an ad-or-VIP gate before an image is used. The image comes from the
 * cached photo strip or a new pick, then goes through face detection and cropping, upload, and
 * generation on the current page's fragment. The cached photo list is shared by reference between
 * selectedMedia, the strip adapter and preferences, so every change to it is made in place and
 * saved again. The select-image view is disabled while a photo is in progress and re-enabled by
 * each end path.
 */
package com.aldatro.video.widget.popwindow;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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
import android.view.animation.Animation;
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
import com.aldatro.video.ui.baidu.MagicPreviewFragment;
import com.aldatro.video.ui.same.SamePreviewFragment;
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

import log.Logger;

import config.ConfigStore;

/**
 * 人脸特效预览弹框
 */
public class MagicPreviewDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Feeds the ViewPager2 from a fixed list of fragment instances owned by the dialog. Each item
     * id is the fragment's hashCode, and containsItem scans the same list, so the two stay
     * consistent when the list is rebuilt.
     */
    public static class SectionPagerAdapter extends FragmentStateAdapter {

        /**
         * Same list object as the dialog's fragments field, so clearing and refilling it in
         * initPager changes what this adapter serves.
         */
        private List<JFTBaseFragment> fragments;

        public SectionPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<JFTBaseFragment> fragments) {
            super(fragmentActivity);
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Hands out the prebuilt instance instead of creating a new one, so the dialog can
            // later cast it and call generate or pause on the very fragment shown.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids come from object identity rather than position, so a rebuilt list with new
            // fragments gets new ids and stale pages are dropped.
            return fragments.get(position).hashCode();
        }

        @Override
        public boolean containsItem(long itemId) {
            // Linear scan; the list holds one fragment per effect, so the cost grows with the
            // effect count.
            for (JFTBaseFragment fragment : fragments) {
                if (fragment.hashCode() == itemId) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Tag used for every Logger.error call in this dialog.
     */
    private static final String TAG = MagicPreviewDialog.class.getSimpleName();
    private ImageView collectedIcon;
    private ImageView uncollectedIcon;
    private ImageView okIcon;
    private ViewPager2 samePager;
    /**
     * One MagicPreviewFragment per effect in faceMagics, in the same order, so a pager position
     * indexes both lists.
     */
    private List<JFTBaseFragment> fragments = new ArrayList<>();
    private SectionPagerAdapter pagerAdapter;
    private Button downloadButton;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private View guideLayout;
    private RecyclerView imageRecycler;
    private View imagesLayout;
    private View selectImageView;
    private View divider;
    private TipsDialog tipDialog;
    /**
     * Effects to page through; null after system recreation through the no-argument constructor,
     * which makes onCreate close the dialog.
     */
    private List<MagicListBean.FaceMagic> faceMagics;
    /**
     * Effect the pager starts on; onPageSelected overwrites it on every page change.
     */
    private MagicListBean.FaceMagic selectedFace;
    /**
     * Loaded from preferences when the object is built, before either constructor body runs, so
     * initSelection already sees the cached photos.
     */
    private CacheSelectedLocalMedia selectedMedia = JFTBaseApplication.instance.getPrefs().getObject(CacheSelectedLocalMedia.class);
    /**
     * Photo in the strip that is marked selected; when non-null, the make button reuses it instead
     * of opening the picker.
     */
    private CacheSelectedLocalMedia.ItemMedia currentItem;
    /**
     * Created lazily by setupMediaList; while null, insertMedia builds the list instead of
     * refreshing it.
     */
    private MagicPicItemAdapter mediaAdapter;

    /**
     * Used when the system recreates the fragment; it still prunes the cached photos but leaves
     * faceMagics null.
     */
    public MagicPreviewDialog() {
        initSelection();
    }

    /**
     * initSelection runs before the effect fields are set; it only touches the cached media, so
     * the order does not matter.
     */
    public MagicPreviewDialog(ArrayList<MagicListBean.FaceMagic> faceMagics, MagicListBean.FaceMagic selectedFace) {
        initSelection();
        this.faceMagics = faceMagics;
        this.selectedFace = selectedFace;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the effects are not kept, so close.
        if (savedInstanceState != null && faceMagics == null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Puts a newly picked photo at the front of the cache, makes it the only selected entry, saves
     * the cache and refreshes or builds the strip.
     */
    private void insertMedia(String newFile) {
        // Creates the container on first use so the add below has a list to work on.
        if (selectedMedia == null) {
            selectedMedia = new CacheSelectedLocalMedia();
        }
        if (selectedMedia.items == null) {
            selectedMedia.items = new ArrayList<>();
        }
        // Unmarks every older entry so the new one is the only selected photo.
        clearSelections();
        CacheSelectedLocalMedia.ItemMedia item = new CacheSelectedLocalMedia.ItemMedia();
        item.selected = true;
        item.filePath = newFile;
        selectedMedia.items.add(0, item);
        // The list is capped at 20 entries, so inserting a 21st drops the oldest. The extra
        // entries are removed in place, so the list object stays the same.
        if (selectedMedia.items.size() > 20) {
            selectedMedia.items.subList(20, selectedMedia.items.size()).clear();
        }
        // Saves after trimming, so the stored copy never holds more than 20 entries.
        JFTBaseApplication.instance.getPrefs().putObject(selectedMedia);
        // Setting the adapter again after setItems forces the strip to rebind every row with the
        // new selection flags.
        if (mediaAdapter != null) {
            mediaAdapter.setItems(selectedMedia.items);
            imageRecycler.setAdapter(mediaAdapter);
        } else {
            setupMediaList(selectedMedia.items);
        }
        // Set last so that later "change media" starts reuse this photo.
        currentItem = item;
    }

    /**
     * Drops cached photos whose path is empty or whose file no longer exists, then selects the
     * newest remaining photo. Example: entries A (deleted file), B, C leave B and C, and B becomes
     * currentItem.
     */
    private void initSelection() {
        if (selectedMedia == null) {
            return;
        }
        if ((selectedMedia.items != null) && (selectedMedia.items.size() <= 0)) {
            return;
        }
        Iterator<CacheSelectedLocalMedia.ItemMedia> iterator = selectedMedia.items.iterator();
        while (iterator.hasNext()) {
            CacheSelectedLocalMedia.ItemMedia item = iterator.next();
            if (TextUtils.isEmpty(item.filePath) || (!new File(item.filePath).exists())) {
                iterator.remove();
            }
        }
        // When every file is gone the list ends up empty and currentItem stays null, so the strip
        // is hidden later.
        if (selectedMedia.items.size() > 0) {
            clearSelections();
            currentItem = selectedMedia.items.get(0);
            currentItem.selected = true;
        }
    }

    /**
     * Finds faces in the bitmap, crops around the first one with padding and returns the saved
     * JPEG path, or an empty string when no face is found, which callers treat as a rejection.
     */
    private String detectFaceAndCrop(Bitmap src) {
        MLFaceAnalyzerSetting setting = new MLFaceAnalyzerSetting.Factory()
                .setFeatureType(2)
                .setPerformanceType(2)
                .setKeyPointType(0)
                .setShapeType(3)
                .setPoseDisabled(true)
                .create();
        MLFaceAnalyzer detector = MLAnalyzerFactory.getInstance().getFaceAnalyzer(setting);
        // Analysis runs synchronously on the calling thread and returns faces keyed in a
        // SparseArray.
        SparseArray<MLFace> faces = detector.analyseFrame(MLFrame.fromBitmap(src));
        if (faces.size() == 0) {
            stopDetector(detector);
            // The empty string tells processFace to show the no-face toast and unlock image
            // selection.
            return "";
        }
        MLFace face = faces.get(0);
        Rect rect = face.getBorder();
        // The crop adds 10% of the image size on each side. Example: 1000x800 image, face at left
        // 300, top 200, 200x250 gives x=200, y=120, w=min(1000,400)=400, h=min(800,410)=410.
        try {
            int addedWidth = (int) (src.getWidth() * 0.1);
            int addedHeight = (int) (src.getHeight() * 0.1);
            // Clamped at zero so a face near the top-left edge does not give a negative origin.
            int x = Math.max(0, rect.left - addedWidth);
            int y = Math.max(0, rect.top - addedHeight);
            int w = Math.min(src.getWidth(), rect.width() + (int) (src.getWidth() * 0.2));
            int h = Math.min(src.getHeight(), rect.height() + (int) (src.getHeight() * 0.2));
            Bitmap dest = Bitmap.createBitmap(src, x, y, w, h);
            // Falls back to the full image if no cropped bitmap is returned.
            dest = dest != null ? dest : src;
            detector.stop();
            // Saved at JPEG quality 50 to keep the upload small; the returned path goes to
            // ImageUploader.
            return FileUtil.saveBitmapAsJpeg(dest, 50);
        } catch (Exception e) {
            Logger.error(TAG, e);
            stopDetector(detector);
        }
        return FileUtil.saveBitmapAsJpeg(src, 50);
    }

    /**
     * Stops the analyzer and only logs a failure to stop, so cleanup cannot hide the result being
     * returned.
     */
    private void stopDetector(MLFaceAnalyzer detector) {
        try {
            detector.stop();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Starts generation on the fragment of the page currently shown, using the uploaded image URL.
     * Pages that are not MagicPreviewFragment are skipped silently.
     */
    private void runMagicOnPage(String path) {
        try {
            if (samePager == null) {
                return;
            }
            // The current pager position is also an index into fragments, because both were built
            // from faceMagics in the same order.
            int page = samePager.getCurrentItem();
            JFTBaseFragment fragment = fragments.get(page);
            if (fragment instanceof MagicPreviewFragment) {
                MagicPreviewFragment previewFragment = (MagicPreviewFragment)fragment;
                previewFragment.generate(path, new MagicPreviewFragment.StatusListener() {
                    @Override
                    public void onFinished(boolean succeed, String videoPath) {
                        // Callbacks are posted to the main thread before they touch the button,
                        // since Android views may only be changed there.
                        MainHandler.getInstance().postOnMain(()->{
                            if (succeed) {
                                // A successful run marks the session, which lets checkVipAndStart
                                // skip the reward-ad offer next time.
                                UserSession.getInstance().setDoMagic(true);
                            }
                            downloadButton.setEnabled(true);
                            downloadButton.setText("开始制作");
                            downloadButton.setBackgroundResource(R.drawable.select_video_clip_output);
                            if (selectImageView != null) {
                                selectImageView.setEnabled(true);
                            }
                        });
                    }

                    @Override
                    public void onStatus(String info) {
                        // Progress text from the generator is shown on the button; selection is
                        // unlocked on every status update, not only at the end.
                        MainHandler.getInstance().postOnMain(()->{
                            downloadButton.setText(info);
                            downloadButton.setBackgroundResource(R.drawable.select_video_clip_output);
                            if (selectImageView != null) {
                                selectImageView.setEnabled(true);
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            // On any error the button returns to its idle state and image selection is unlocked,
            // so the dialog is not left stuck.
            Logger.error(TAG, e);
            downloadButton.setEnabled(true);
            downloadButton.setText("开始制作");
            downloadButton.setBackgroundResource(R.drawable.select_video_clip_output);
            if (selectImageView != null) {
                selectImageView.setEnabled(true);
            }
        }
    }

    /**
     * With isChangeMedia and a selected photo, that photo is processed directly; otherwise a
     * single-image picker opens and the result is cached and processed.
     */
    private void pickMedia(boolean isChangeMedia) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Assumes the hosting context is a JFTBaseActivity; the cast would fail for any other
        // host.
        JFTBaseActivity activity = (JFTBaseActivity)context;
        if (isChangeMedia && (currentItem != null)) {
            processFace(activity, currentItem.filePath);
            return;
        }
        ScreenUtils.openSingleImagePickerPermission(activity, 1, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                try {
                    // Prefers the compressed file, then the cropped file, then the original real
                    // path, taking the first non-empty one.
                    LocalMedia lm = result.get(0);
                    String file = lm.getCompressPath();
                    if (TextUtils.isEmpty(file)) {
                        file = lm.getCutPath();
                        if (TextUtils.isEmpty(file)) {
                            file = lm.getRealPath();
                        }
                    }
                    // Cached and selected before processing, so the photo stays in the strip even
                    // if face detection later rejects it.
                    insertMedia(file);
                    updateMediaVisibility();

                    processFace(activity, file);
                } catch (Exception e) {
                    // Errors while reading the result or starting processing are logged and
                    // reported to the user as an unsupported image.
                    Logger.error(TAG, e);
                    ((JFTBaseActivity)getContext()).showToast("图片检测异常或不支持，请重新选择");
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Decodes the file with Glide, crops the face, uploads the crop and on success starts
     * generation; every failure path shows a toast.
     */
    private void processFace(JFTBaseActivity activity, String file) {
        // Image selection is locked while a file is processed. It is unlocked when detection finds
        // no face or fails, on upload failure, and when the effect reports a message or finishes.
        if (selectImageView != null) {
            selectImageView.setEnabled(false);
        }
        // Glide decodes asynchronously and calls onResourceReady with the bitmap; detection and
        // cropping run inside that callback.
        Glide.with(getContext())
                .asBitmap()
                .load(file)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        try {
                            String newFile = detectFaceAndCrop(resource);
                            if (TextUtils.isEmpty(newFile)) {
                                activity.showToast("未检测到人脸或人脸超过1个，请重新选择");
                                if (selectImageView != null) {
                                    selectImageView.setEnabled(true);
                                }
                                return;
                            }
                            // Uploads the cropped JPEG under the one-time upload directory; the
                            // callbacks drive the button's progress and state.
                            ImageUploader.getInstance().upload(activity, ImageUploader.UploadDir.once, newFile, new ImageUploader.UploadCallback() {
                                @Override
                                public void onFailure() {
                                    MainHandler.getInstance().postOnMain(()->{
                                        downloadButton.setEnabled(true);
                                        activity.showToast("制作失败");
                                        downloadButton.setText("开始制作");
                                        downloadButton.setBackgroundResource(R.drawable.select_video_clip_output);
                                        if (selectImageView != null) {
                                            selectImageView.setEnabled(true);
                                        }
                                    });
                                }

                                @SuppressLint("SetTextI18n")
                                @Override
                                public void onProgress(long current, long total) {
                                    MainHandler.getInstance().postOnMain(()->{
                                        // The button is kept disabled during upload so a second
                                        // tap cannot start another run.
                                        downloadButton.setEnabled(false);
                                        // Fraction of bytes sent, shown as a whole percent.
                                        // Example: 512 of 2048 gives 0.25 and the text "25%".
                                        float progress = (float)current / (float)total;
                                        downloadButton.setText((int)(progress * 100) + "%");
                                        downloadButton.setBackgroundResource(R.drawable.audio_downloading);
                                    });
                                }

                                @Override
                                public void onSuccess(String key, String url) {
                                    MainHandler.getInstance().postOnMain(()->{
                                        downloadButton.setText("制作中...");
                                        downloadButton.setBackgroundResource(R.drawable.select_video_clip_output);
                                        // The URL returned by the upload, not the local file, is
                                        // what the effect fragment receives.
                                        runMagicOnPage(url);
                                        if (currentItem != null) {
                                            // Saves the cache again after a successful upload so
                                            // the used photo is kept.
                                            JFTBaseApplication.instance.getPrefs().putObject(selectedMedia);
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                            activity.showToast("人脸检测异常，请选择人脸居中图像");
                            if (selectImageView != null) {
                                selectImageView.setEnabled(true);
                            }
                        }
                    }
                });
    }

    /**
     * On drag start, tells each SamePreviewFragment in the pager list to save its playback state.
     */
    private void refreshSamePreviews() {
        if (fragments != null && fragments.size() > 0) {
            for (JFTBaseFragment fragment : fragments) {
                if (fragment instanceof SamePreviewFragment) {
                    SamePreviewFragment samePreviewFragment = (SamePreviewFragment) fragment;
                    samePreviewFragment.savePlaybackState();
                }
            }
        }
    }

    /**
     * Returns the pager position of the effect whose id equals selectedFace's id, or 0 when either
     * is missing or none matches.
     */
    private int findSelectedIndex() {
        if (selectedFace != null && faceMagics != null) {
            for (MagicListBean.FaceMagic faceMagic : faceMagics) {
                if (faceMagic.id.equals(selectedFace.id)){
                    return faceMagics.indexOf(faceMagic);
                }
            }
        }
        return 0;
    }

    /**
     * When scrolling settles, asks each MagicPreviewFragment to restart, which restartIfPrepared
     * does only if its preview is ready.
     */
    private void refreshMagicPreviews() {
        if (fragments != null && fragments.size() > 0) {
            for (JFTBaseFragment fragment : fragments) {
                if (fragment instanceof MagicPreviewFragment) {
                    MagicPreviewFragment previewFragment = (MagicPreviewFragment) fragment;
                    previewFragment.restartIfPrepared();
                }
            }
        }
    }

    /**
     * Builds the horizontal photo strip over the given list, which is the same list as
     * selectedMedia.items, so edits here change the cache directly.
     */
    private void setupMediaList(List<CacheSelectedLocalMedia.ItemMedia> items) {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageRecycler.setLayoutManager(manager);
        // Keeps up to 20 row views, matching the 20-photo cap in insertMedia.
        imageRecycler.setItemViewCacheSize(20);
        mediaAdapter = new MagicPicItemAdapter(getContext(), items, new MagicPicItemAdapter.ItemActionListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onItemPressed(CacheSelectedLocalMedia.ItemMedia item) {
                // Tapping clears all flags first; tapping the photo already selected leaves
                // nothing selected, while tapping another photo selects only that one.
                clearSelections();
                if (item == currentItem) {
                    item.selected = false;
                    currentItem = null;
                } else {
                    item.selected = true;
                    currentItem = item;
                }
                // Hides the select button and divider when the tap left no photo selected.
                updateMediaVisibility();
                mediaAdapter.setItems(items);
                imageRecycler.setAdapter(mediaAdapter);
            }

            @Override
            public void onItemLongPressed(CacheSelectedLocalMedia.ItemMedia item) {
                // Long press deletes the photo from the shared list and saves at once; if it was
                // the selected photo, no photo stays selected.
                items.remove(item);
                JFTBaseApplication.instance.getPrefs().putObject(selectedMedia);
                if (item == currentItem) {
                    currentItem = null;
                }
                mediaAdapter.setItems(items);
                imageRecycler.setAdapter(mediaAdapter);
                updateMediaVisibility();
            }
        });
        imageRecycler.setAdapter(mediaAdapter);
    }

    /**
     * Binds the views from the inflated layout and routes clicks to onClick; the collect icons
     * start hidden.
     */
    private void initViews(View contentView) {
        collectedIcon = contentView.findViewById(R.id.iv_collected);
        uncollectedIcon = contentView.findViewById(R.id.iv_uncollected);
        okIcon = contentView.findViewById(R.id.iv_ok);
        samePager = contentView.findViewById(R.id.rv_same);
        downloadButton = contentView.findViewById(R.id.btn_download);
        guideLayout = contentView.findViewById(R.id.rl_guide);
        arrowUp = contentView.findViewById(R.id.iv_arrow_up2);
        arrowDown = contentView.findViewById(R.id.iv_arrow_down2);
        imageRecycler = contentView.findViewById(R.id.rv_imgs);
        imagesLayout = contentView.findViewById(R.id.ll_imgs);
        divider = contentView.findViewById(R.id.v_line);
        selectImageView = contentView.findViewById(R.id.btn_select_img);

        collectedIcon.setOnClickListener(this);
        selectImageView.setOnClickListener(this);
        uncollectedIcon.setOnClickListener(this);
        okIcon.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        collectedIcon.setVisibility(View.GONE);
        uncollectedIcon.setVisibility(View.GONE);
        // Consent dialog created here and shown by tryStartMagic on the first use.
        tipDialog = new TipsDialog(getContext());
    }

    /**
     * Goes straight to the ad-or-VIP check; used as the callback after phone binding.
     */
    private void startMagic(boolean isChangeMedia) {
        checkVipAndStart(isChangeMedia);
    }

    /**
     * Records that the consent notice was accepted so tryStartMagic skips it later, then continues
     * to the ad-or-VIP check.
     */
    private void markFirstUseAndStart(boolean isChangeMedia) {
        JFTBaseApplication.instance.getPrefs().putBoolean("isNotFirstDoMagic", true);
        checkVipAndStart(isChangeMedia);
    }

    /**
     * Stores the flag before hiding so showGuideAnimation keeps the guide hidden the next time the
     * dialog opens.
     */
    private void dismissGuide(View view) {
        ConfigStore.getInstance().putBoolean("hasShowSamePreviewGuild", true);
        guideLayout.setVisibility(View.GONE);
    }

    /**
     * Clears any pending one-click-login callback, then decides access. A free reward ad is
     * offered once when the user is not VIP and has no successful run; closing it opens the
     * picker. Otherwise non-VIP users get the purchase screen and VIP users go to the picker.
     */
    private void checkVipAndStart(boolean isChangeMedia) {
        OneClickLoginManager.getInstance().setDialogConfig(null);
        JFTBaseActivity activity = (JFTBaseActivity)getContext();
        if (activity == null) {
            return;
        }
        boolean hasAd = JFTBaseApplication.instance.getPrefs().getBoolean("hasShowMagicAd");
        if (!UserSession.getInstance().isDoMagic() && !UserSession.getInstance().isVip() && !hasAd) {
            activity.showRewardAd(new JFTBaseActivity.RewardCallback() {
                @Override
                public void onRewardVerified(Object obj) {

                }

                @Override
                public void onRewardClosed() {
                    // The flag is stored only when the ad closes, and the picker opens whatever
                    // onRewardVerified reported.
                    JFTBaseApplication.instance.getPrefs().putBoolean("hasShowMagicAd", true);
                    pickMedia(isChangeMedia);
                }
            }, getResources().getString(R.string.tt_ad_codeId_face_magic));
        } else {
            if (!UserSession.getInstance().isVip()) {
                activity.showToast("您需要购买VIP才能使用此功能");
                activity.showVipPurchase("视频换装");
            } else {
                pickMedia(isChangeMedia);
            }
        }
    }

    /**
     * Select button and divider show only with a selected photo; the strip container shows
     * whenever at least one photo is cached.
     */
    private void updateMediaVisibility() {
        if (selectImageView != null) {
            selectImageView.setVisibility((currentItem == null) ? View.GONE : View.VISIBLE);
        }
        if (divider != null) {
            divider.setVisibility((currentItem == null) ? View.GONE : View.VISIBLE);
        }
        if ((selectedMedia != null) && (selectedMedia.items != null) && (selectedMedia.items.size() > 0)) {
            imagesLayout.setVisibility(View.VISIBLE);
        } else {
            imagesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * First gate of the make flow: requires login, then phone binding when the session asks for
     * it, then the one-time consent notice, before checkVipAndStart.
     */
    private void tryStartMagic(boolean isCustomMedia) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        JFTBaseActivity activity = (JFTBaseActivity)context;
        if (!activity.isLoggedIn()) {
            activity.showToast("请先登录");
            activity.login(false);
            return;
        }
        if (UserSession.getInstance().isMagicFaceBindPhone() && StringUtils.isEmpty(UserSession.getInstance().getPhone())) {
            // The callback runs after one-click login returns, continuing with startMagic;
            // checkVipAndStart and dismissAllowingStateLoss clear it.
            OneClickLoginManager.getInstance().setDialogConfig(()->{
                startMagic(isCustomMedia);
            });
            OneClickLoginManager.getInstance().requestUserTokenInfo(activity);
        } else {
            // A missing key reads as false here, so the notice shows until markFirstUseAndStart
            // stores true.
            if (!JFTBaseApplication.instance.getPrefs().getBoolean("isNotFirstDoMagic")){
                tipDialog.show();
                tipDialog.setTitleText("温馨提示");
                tipDialog.setContentText("此功能需要您上传图片或视频至服务器处理，" +
                        "如果上传的素材包含您的人像，需要您知晓并同意使用，我们会严格对上传的素材保密并即使销毁。" +
                        "如果你上传的素材包含他人的人像，请你上传前取得人同意后操作，否则，造成的一切后果由您承担");
                tipDialog.showCancel();
                // Only the confirm action continues the flow; cancelling closes the notice and
                // nothing else happens.
                tipDialog.setListener(()->{
                    markFirstUseAndStart(isCustomMedia);
                });
            } else {
                checkVipAndStart(isCustomMedia);
            }
        }
    }

    /**
     * Shows the swipe guide once per install: both arrows bob 100 px in opposite directions on a
     * 2-second loop until the guide is tapped.
     */
    private void showGuideAnimation() {
        if (ConfigStore.getInstance().getBoolean("hasShowSamePreviewGuild")) {
            guideLayout.setVisibility(View.GONE);
        } else {
            guideLayout.setVisibility(View.VISIBLE);
            guideLayout.setOnClickListener((v)->{
                dismissGuide(v);
            });
            ObjectAnimator animator = ObjectAnimator.ofFloat(arrowUp, "translationY", 0, -100, 0);
            animator.setDuration(2000);
            animator.setRepeatCount(Animation.INFINITE);
            animator.setRepeatMode(Animation.RESTART);
            animator.start();
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(arrowDown, "translationY", 0, 100, 0);
            animator2.setDuration(2000);
            animator2.setRepeatCount(Animation.INFINITE);
            animator2.setRepeatMode(Animation.RESTART);
            animator2.start();
        }
    }

    /**
     * Builds one preview fragment per effect, attaches them to the pager, jumps to the selected
     * effect and sets up the photo strip.
     */
    private void initPager() {
        try {
            // Runs before the empty check, so the guide shows even when there are no effects.
            showGuideAnimation();
            if ((faceMagics == null) || (faceMagics.size() <= 0)) {
                return;
            }
            // Old previews are paused before the list is cleared, so nothing from a previous build
            // keeps playing.
            stopMagicPreviews();
            fragments.clear();
            for (MagicListBean.FaceMagic faceMagic : faceMagics) {
                fragments.add(MagicPreviewFragment.newInstance(faceMagic));
            }
            pagerAdapter = new SectionPagerAdapter(getActivity(), fragments);
            // The adapter takes the same fragments list, so the pager and the click handlers index
            // the same instances.
            samePager.setAdapter(pagerAdapter);
            samePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        refreshSamePreviews();
                    } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        refreshMagicPreviews();
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    try {
                        // Kept in a try block because position comes from the pager and is only
                        // assumed to be within faceMagics.
                        selectedFace = faceMagics.get(position);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            });
            // Jumps without smooth scrolling so intermediate pages are not selected on the way.
            samePager.setCurrentItem(findSelectedIndex(), false);
            updateMediaVisibility();
            if (selectedMedia != null && selectedMedia.items != null) {
                // The strip shares selectedMedia.items by reference, so later inserts and
                // deletions show once the adapter is refreshed.
                setupMediaList(selectedMedia.items);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Unmarks every cached photo, creating an empty container first when none exists, so callers
     * can then mark exactly one.
     */
    public void clearSelections() {
        if (selectedMedia == null) {
            selectedMedia = new CacheSelectedLocalMedia();
        }
        if (selectedMedia.items == null) {
            selectedMedia.items = new ArrayList<>();
        } else {
            for (CacheSelectedLocalMedia.ItemMedia item : selectedMedia.items) {
                item.selected = false;
            }
        }
    }

    /**
     * Pauses every effect preview and saves its position; called before closing and before the
     * pager is rebuilt.
     */
    public void stopMagicPreviews() {
        if (fragments != null && fragments.size() > 0) {
            for (JFTBaseFragment fragment : fragments) {
                if (fragment instanceof MagicPreviewFragment) {
                    MagicPreviewFragment magicPreviewFragment = (MagicPreviewFragment)fragment;
                    magicPreviewFragment.pauseAndSavePosition();
                }
            }
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        // Clears the pending login callback so a late login result cannot restart the flow after
        // the dialog is gone.
        OneClickLoginManager.getInstance().setDialogConfig(null);
    }

    /**
     * 通过反射设置 DialogFragment 的显示状态，允许在状态保存后显示
     */
    public void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        // Does nothing if this fragment is already added, so repeated calls do not add it twice.
        try {
            if (isAdded()) {
                return;
            }

            // Sets DialogFragment's private shown flags the way show() does, so later dismiss
            // calls behave normally, then adds the fragment with a commit that is allowed after
            // state is saved.
            Field mDismissed = DialogFragment.class.getDeclaredField("mDismissed");
            mDismissed.setAccessible(true);
            mDismissed.set(this, false);
            Field mShownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
            mShownByMe.setAccessible(true);
            mShownByMe.set(this, true);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onClick(View v) {
        // The make button reuses the selected photo when there is one; the select button always
        // opens the picker; the OK icon pauses previews and closes.
        switch (v.getId()) {
            case R.id.btn_download:
                tryStartMagic((currentItem != null));
                break;
            case R.id.btn_select_img:
                tryStartMagic(false);
                break;
            case R.id.iv_ok:
                stopMagicPreviews();
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Full-width, bottom-anchored dialog with its own window animation; touches outside do not
        // close it.
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.magic_preview_dialog_layout, null);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.animate_dialog);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout that is bound in initViews and returned as the fragment's view.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.magic_preview_dialog_layout, null);
        initViews(contentView);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager is built only after the view exists, since initPager reads the views bound in
        // initViews.
        initPager();
    }
}
