/*
 * Hosts a two-page fragment pager under a row of tab frames, and keeps one highlight view per tab
 * in step with the page on screen. Storage permissions are requested at creation, and the pager is
 * built in initLoading. Tab taps in onViewClick and page swipes in the page-change listener both
 * route through syncTabBackground. Each activity result first goes to dispatchHandleCamera, which
 * describes a just-captured camera file as a LocalMedia and asks the media scanner to index it.
 * The result is then forwarded to each pager fragment, found by the tag the pager adapter gives
 * it.
 */
package com.aldatro.video.ui.picselect.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.PictureMediaScannerConnection;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.MediaExtraInfo;
import com.luck.picture.lib.tools.AlbumUtils;
import com.luck.picture.lib.tools.BitmapUtils;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.luck.picture.lib.tools.SdkVersionUtils;
import com.luck.picture.lib.tools.ValueOf;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.picselect.tools.fragment.ToolsMyFragment;
import com.aldatro.video.ui.picselect.tools.fragment.ToolsTemplateTabFragment;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import java.io.File;

import log.Logger;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import util.StatusBarUtils;

/**
 * Registered under this ARouter path so it can be opened by path string.
 */
@Route(path = "/ui/tools/CreateSelectActivity")
public class CreateSelectActivity extends JFTBaseActivity {
    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.fl_emo)
    FrameLayout flEmo;
    /**
     * Highlight for the first tab; together with vProductBg and vCreateBg, these show which page
     * is current, set only through syncTabBackground.
     */
    @BindView(R.id.v_emo_bg)
    View vEmoBg;

    @BindView(R.id.fl_product)
    FrameLayout flProduct;
    @BindView(R.id.v_product_bg)
    View vProductBg;

    @BindView(R.id.fl_create)
    FrameLayout flCreate;
    @BindView(R.id.v_create_bg)
    View vCreateBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_select);
        ButterKnife.bind(this);
        // Asks for storage read and write with a rationale message; no callback is passed.
        requestPermissions("表情创作需要存储权限，用于存储导出后的创作结果", null, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void setupViewPager() {
        // Page 0 is ToolsMyFragment and page 1 is ToolsTemplateTabFragment, so the adapter holds
        // two pages.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(R.string.me_music_hots, ToolsMyFragment.class)
                .add(R.string.me_music_list, ToolsTemplateTabFragment.class)
                .create());
        viewPager.setAdapter(adapter);
        // A limit of 5 is above the page count of 2, so both fragments stay created and
        // onActivityResult can find each of them by tag.
        viewPager.setOffscreenPageLimit(5);
        // The listener is attached only after this call, so this first selection does not pass
        // through syncTabBackground.
        viewPager.setCurrentItem(1);
        // Swipes update the tab highlight here; taps update it in onViewClick.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                syncTabBackground(position);
            }
        });
    }

    @Override
    public void initLoading() {
        super.initLoading();
        // The pager is built in the base class's loading step rather than in onCreate.
        setupViewPager();
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setTransparent(true, this);
    }

    /**
     * Clicks on the three tab frames and the back frame arrive here through the listeners set in
     * CreateSelectActivity_ViewBinding.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    @OnClick
    public void onViewClick(View v) {
        super.onViewClick(v);
        switch (v.getId()) {
            case R.id.fl_back:
                finish();
                break;
            case R.id.fl_emo:
                // The highlight changes at once; onPageSelected then sets the same state again
                // when the scroll lands on the page.
                syncTabBackground(0);
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.fl_product:
                syncTabBackground(1);
                viewPager.setCurrentItem(1, true);
                break;
            // The highlight follows the page the pager actually settled on, read back after the
            // request, rather than the requested index.
            case R.id.fl_create:
                viewPager.setCurrentItem(2, true);
                syncTabBackground(viewPager.getCurrentItem());
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (viewPager.getAdapter() != null) {
            // Camera output is handled before the fragments see the result; exceptions inside it
            // are caught, so forwarding still runs.
            dispatchHandleCamera(data);
            // forward the result to every page fragment
            for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                // This is the tag a FragmentPagerAdapter gives each page, "android:switcher:" +
                // pager id + ":" + position, so position 1 yields "android:switcher:<id>:1".
                String name = "android:switcher:" + viewPager.getId() + ":" + i;
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Shows exactly one highlight for positions 0 to 2 and hides all three for any other value;
     * for example, position 1 leaves only vProductBg visible.
     */
    private void syncTabBackground(int position) {
        vEmoBg.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        vProductBg.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        vCreateBg.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds a media record for the last camera capture from the picture-selection config, then
     * has it indexed by the media scanner; any exception is logged and swallowed.
     */
    private void dispatchHandleCamera(Intent data) {
        try {
            PictureSelectionConfig config = PictureSelectionConfig.getInstance();
            // A config carried in the result intent takes priority over the shared singleton; a
            // null intent or missing extra falls back to the singleton.
            PictureSelectionConfig conf = data != null ? data.getParcelableExtra("PictureSelectorConfig") : null;
            config = conf != null ? conf : config;
            // With no camera path there is nothing to describe, so the method returns early.
            if (TextUtils.isEmpty(config.cameraPath)) {
                return;
            }
            LocalMedia cameraMedia = new LocalMedia();
            File cameraFile;
            String path = "";
            int lastIndexOf;
            String pictureType;
            long id;
            // Content-URI branch: the URI is resolved to a file path for size, name, bucket and
            // date, while dimensions are read from the URI itself.
            if (PictureMimeType.isContent(config.cameraPath)) {
                path = PictureFileUtils.getPath(this, Uri.parse(config.cameraPath));
                cameraFile = new File(path);
                pictureType = PictureMimeType.getImageMimeType(path, config.cameraMimeType);
                cameraMedia.setSize(cameraFile.length());
                cameraMedia.setFileName(cameraFile.getName());
                if (PictureMimeType.isHasImage(pictureType)) {
                    MediaExtraInfo imageExtraInfo = MediaUtils.getImageSize(this, config.cameraPath);
                    cameraMedia.setWidth(imageExtraInfo.getWidth());
                    cameraMedia.setHeight(imageExtraInfo.getHeight());
                } else if (PictureMimeType.isHasVideo(pictureType)) {
                    MediaExtraInfo videoExtraInfo = MediaUtils.getVideoSize(this, config.cameraPath);
                    cameraMedia.setWidth(videoExtraInfo.getWidth());
                    cameraMedia.setHeight(videoExtraInfo.getHeight());
                    cameraMedia.setDuration(videoExtraInfo.getDuration());
                } else if (PictureMimeType.isHasAudio(pictureType)) {
                    MediaExtraInfo audioExtraInfo = MediaUtils.getAudioSize(this, config.cameraPath);
                    cameraMedia.setDuration(audioExtraInfo.getDuration());
                }
                // The id is the last path segment, e.g. ".../media/42" gives 42; with no slash,
                // lastIndexOf gives -1, plus 1 is 0, and the id becomes -1.
                lastIndexOf = config.cameraPath.lastIndexOf("/") + 1;
                id = lastIndexOf > 0 ? ValueOf.toLong(config.cameraPath.substring(lastIndexOf)) : -1;
                cameraMedia.setId(id);
                cameraMedia.setRealPath(path);
                String finalPath = data != null ? data.getStringExtra("mediaPath") : null;
                // The "mediaPath" extra is kept as the Q path only when it is not itself a content
                // URI.
                cameraMedia.setAndroidQToPath(!PictureMimeType.isContent(finalPath) ? finalPath : null);
                cameraMedia.setBucketId(AlbumUtils.generateCameraBucketId(this, cameraFile, ""));
                // lastModified is in milliseconds and is divided down to seconds, e.g. 5000 ms
                // becomes 5.
                cameraMedia.setDateAddedTime(cameraFile.lastModified() / 1000);
            } else {
                // Plain file-path branch: the capture is read directly from disk.
                cameraFile = new File(config.cameraPath);
                pictureType = PictureMimeType.getImageMimeType(config.cameraPath, config.cameraMimeType);
                cameraMedia.setSize(cameraFile.length());
                cameraMedia.setFileName(cameraFile.getName());
                if (PictureMimeType.isHasImage(pictureType)) {
                    // Rotation runs before measuring, so the size read next is that of the file
                    // after any rotation.
                    BitmapUtils.rotateImage(this, config.isCameraRotateImage, config.cameraPath);
                    MediaExtraInfo imageExtraInfo = MediaUtils.getImageSize(this, config.cameraPath);
                    cameraMedia.setWidth(imageExtraInfo.getWidth());
                    cameraMedia.setHeight(imageExtraInfo.getHeight());
                } else if (PictureMimeType.isHasVideo(pictureType)) {
                    MediaExtraInfo videoExtraInfo = MediaUtils.getVideoSize(this, config.cameraPath);
                    cameraMedia.setWidth(videoExtraInfo.getWidth());
                    cameraMedia.setHeight(videoExtraInfo.getHeight());
                    cameraMedia.setDuration(videoExtraInfo.getDuration());
                } else if (PictureMimeType.isHasAudio(pictureType)) {
                    MediaExtraInfo audioExtraInfo = MediaUtils.getAudioSize(this, config.cameraPath);
                    cameraMedia.setDuration(audioExtraInfo.getDuration());
                }
                // A plain file has no media-store id, so the current time in milliseconds is used
                // instead.
                cameraMedia.setId(System.currentTimeMillis());
                cameraMedia.setRealPath(config.cameraPath);
                String realPath = data != null ? data.getStringExtra("mediaPath") : null;
                // On Android Q and later, the Q path is the "mediaPath" extra when it is a
                // non-empty plain path, otherwise the camera path.
                if (SdkVersionUtils.isQ()) {
                    if (!TextUtils.isEmpty(realPath) && !PictureMimeType.isContent(realPath)) {
                        cameraMedia.setAndroidQToPath(realPath);
                    } else {
                        cameraMedia.setAndroidQToPath(config.cameraPath);
                    }
                }
                cameraMedia.setBucketId(AlbumUtils.generateCameraBucketId(this, cameraFile, config.outPutCameraPath));
                cameraMedia.setDateAddedTime(cameraFile.lastModified() / 1000);
            }
            cameraMedia.setPath(config.cameraPath);
            cameraMedia.setMimeType(pictureType);
            cameraMedia.setParentFolderName(AlbumUtils.generateCameraFolderName(config.cameraPath, pictureType, config.outPutCameraPath));
            cameraMedia.setChooseModel(config.chooseMode);

            // On Q and later, only video captured to a content URI is scanned, using its resolved
            // real path; below Q, every capture is scanned by its camera path.
            if (SdkVersionUtils.isQ()) {
                if (PictureMimeType.isHasVideo(cameraMedia.getMimeType()) && PictureMimeType.isContent(config.cameraPath)) {
                    // isFallbackVersion3 chooses a scanner connection over the scan broadcast; the
                    // same choice is made in the pre-Q branch.
                    if (config.isFallbackVersion3) {
                        new PictureMediaScannerConnection(this, cameraMedia.getRealPath());
                    } else {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(cameraMedia.getRealPath()))));
                    }
                }
            } else {
                if (config.isFallbackVersion3) {
                    new PictureMediaScannerConnection(this, config.cameraPath);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(config.cameraPath))));
                }
                // For images below Q, lastIndexOf is reused to hold the latest DCIM image id, and
                // that entry is removed unless the lookup returns -1.
                if (PictureMimeType.isHasImage(cameraMedia.getMimeType())) {
                    lastIndexOf = MediaUtils.getDCIMLastImageId(this);
                    if (lastIndexOf != -1) {
                        MediaUtils.removeMedia(this, lastIndexOf);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(tag, e);
        }
    }
}
