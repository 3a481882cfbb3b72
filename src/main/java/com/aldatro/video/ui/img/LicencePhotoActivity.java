/*
 * Drives an ID-photo editor: a segmented foreground image sits on a resizable, recolourable
 * background, and the pair is exported as a PNG cropped to the background. The foreground comes
 * from the segmenter's last result when the screen loads, or from a freshly picked image. The
 * drawMode flag is shared by the clean toggle, the picker callback and the MoveLayout, so that
 * drawing on the photo and moving it are never both enabled. Export first checks two stored flags
 * to decide whether a reward ad must play. Only after that does it compose the source and
 * destination layers on a background thread and save the result.
 */
package com.aldatro.video.ui.img;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.file.FileUtil;
import app.popup.ColorPopup;
import app.popup.ImageSizePopup;

import hms.ImageSegmenter;

import display.DensityUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.DecorateImageView;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.RoundAngleImageView;
import com.aldatro.video.widget.sign.MoveLayout;

import render.LayerBitmapRenderer;

import java.util.List;

import config.ConfigStore;

import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;
import util.StatusBarUtils;
import util.UserSession;

/**
 * 证件照页面
 */
@Route(path = "/ui/img/LicencePhotoActivity")
public class LicencePhotoActivity extends JFTBaseActivity {

    @BindView(R.id.btn_output)
    Button btnOutput;
    @BindView(R.id.btn_size)
    Button btnSize;
    @BindView(R.id.riv_color)
    RoundAngleImageView rivColor;
    @BindView(R.id.btn_num)
    Button btnNum;
    @BindView(R.id.btn_select_img)
    Button btnSelectImg;
    @BindView(R.id.iv_photo_bg)
    ImageView ivPhotoBg;
    @BindView(R.id.ml_img)
    MoveLayout mlImg;
    @BindView(R.id.video_view)
    RelativeLayout videoView;
    @BindView(R.id.iv_photo)
    DecorateImageView ivPhoto;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.iv_ad_close)
    ImageView ivAdClose;
    @BindView(R.id.ivClean)
    ImageView ivClean;
    @BindView(R.id.llClean)
    LinearLayout llClean;
    @BindView(R.id.rl_dst)
    RelativeLayout rlDst;
    @BindView(R.id.rl_src)
    RelativeLayout rlSrc;
    @BindView(R.id.rl_main)
    RelativeLayout rlMain;
    @BindView(R.id.rl_recall)
    RelativeLayout rlRecall;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    private ImageSizePopup sizePanel;
    private ColorPopup colorPanel;
    /**
     * True while the photo accepts drawn lines; the layout is then locked in place. Starts false,
     * so the photo can be moved first.
     */
    private boolean drawMode = false;
    private LayerBitmapRenderer renderer;
    private ExitInputDialog exportDialog3;

    @Override
    public void initViews(View... views) {
        // Uses ivClose and mlImg, so the bound fields must already be set when this runs, or it
        // throws a NullPointerException.
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
        hideAd(bannerContainer);
        // Brings the layout's movability in line with the starting drawMode value.
        mlImg.setCanMove(!drawMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence_photo);
        // Fills the @BindView fields from the layout just set; it must follow setContentView.
        ButterKnife.bind(this);
    }

    @Override
    public void initLoading() {
        super.initLoading();
        renderer = new LayerBitmapRenderer();
        MLImageSegmentation seg = ImageSegmenter.getInstance().getLastSegmentation();
        // Reuses the foreground of the segmenter's last result, if there is one; otherwise the
        // photo view keeps its layout content.
        if (seg != null && seg.foreground != null) ivPhoto.setImageBitmap(seg.foreground);
        colorPanel = new ColorPopup(this, color -> {
            // The swatch copies the chosen colour, so the button shows the current background.
            ivPhotoBg.setBackgroundColor(color);
            rivColor.setBackgroundColor(color);
        });
        sizePanel = new ImageSizePopup(this, (name, width, height) -> {
            btnSize.setText(name);
            ViewGroup.LayoutParams layoutParams = ivPhotoBg.getLayoutParams();
            // The popup's sizes are in dp and are converted to pixels here, so the exported crop's
            // pixel size follows the screen density.
            layoutParams.width = DensityUtils.dpToPx(this, width);
            layoutParams.height = DensityUtils.dpToPx(this, height);
            ivPhotoBg.setLayoutParams(layoutParams);
        });
        ivPhoto.setiReCallback(new DecorateImageView.ReCallListener() {
            @Override
            public void onReCall(boolean empty) {
                // The undo button shows only while the photo view still has something to undo.
                rlRecall.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
            }
        });
        mlImg.setOnScaleCallback(new MoveLayout.ScaleListener() {
            @Override
            public void onScale(float holderRate) {
                // Passes the layout's pinch scale to the photo view, so the drawing on it scales
                // with the frame.
                ivPhoto.setScale(holderRate);
            }
        });
    }


    private void showExportDialog(String titleId) {
        boolean isNotFirstExport = ConfigStore.getInstance().getBoolean("isNotFirstExport");
        boolean isOutOfExportTime = KeyboardUtils.isExpired("isOutOfExportTime");
        // Example: on the first export isNotFirstExport is false, so the file is saved with no ad.
        // exportWithName then sets the flag, and a later export needs an ad once the stored time
        // has expired.
        boolean needAd = isNotFirstExport && isOutOfExportTime;
        // The button label below depends on needShowAd, which also requires ads to be enabled,
        // while the reward-ad branch in sure depends on needAd alone.
        boolean needShowAd = needAd && isAdEnabled();
        (exportDialog3 = new ExitInputDialog(LicencePhotoActivity.this, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String txt) {
                // The name is read from the dialog field instead of txt; an empty name keeps the
                // dialog open with a prompt.
                if (TextUtils.isEmpty(exportDialog3.getContent())) {
                    showToast("请输入导出文件名称");
                } else {
                    if (needAd) {
                        exportDialog3.dismiss();
                        showRewardAd(new RewardCallback() {
                            @Override
                            public void onRewardVerified(Object result) {
                                // Recording the time restarts the expiry window, so following
                                // exports skip the ad until it runs out.
                                ConfigStore.getInstance().putLong("isOutOfExportTime", System.currentTimeMillis());
                            }

                            @Override
                            public void onRewardClosed() {
                                // Export runs when the ad closes, whether or not onRewardVerified
                                // was called first.
                                exportWithName(exportDialog3.getContent());
                                ConfigStore.getInstance().putLong("isOutOfExportTime", System.currentTimeMillis());
                            }
                        }, TextUtils.isEmpty(titleId) ? getResources().getString(R.string.tt_ad_codeId_export) : titleId);
                    } else {
                        exportDialog3.dismiss();
                        exportWithName(exportDialog3.getContent());
                    }
                }
            }

            @Override
            public void cancel() {
            }
        }, ExitInputDialog.DialogMode.INPUT, needShowAd)).setUpVipClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users who are not logged in are sent to login; users who are logged in see the
                // purchase screen only if they are not VIP.
                if (isLoggedIn()) {
                    if (!UserSession.getInstance().isVip()) showVipPurchase("LicencePhoto");
                } else login(true);
            }
        });
        exportDialog3.setSureText(getResources().getString(needShowAd ? R.string.ad_export : R.string.me_output)).setContentHint(getResources().getString(R.string.hint_input_output_name)).
                setTitleCaption(getResources().getString(R.string.title_output_name));
        exportDialog3.show();
    }

    private void exportWithName(String content) {
        // Set before the background work, so even an export that fails counts as the first export
        // done.
        ConfigStore.getInstance().putBoolean("isNotFirstExport", true);
        MainHandler.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Flattens the source and destination layers into one bitmap; the crop below
                // assumes its coordinates match those of ivPhotoBg's parent.
                Bitmap bitmap = LayerBitmapRenderer.composeLayers(rlSrc, rlDst);
                // crop the composed image to the area of the photo background
                int left = (int) ivPhotoBg.getX();
                int top = (int) ivPhotoBg.getY();
                int width = ivPhotoBg.getWidth();
                int height = ivPhotoBg.getHeight();
                int[] pixels = new int[width * height];
                // Example: a background at x=40, y=100 sized 600×800 copies 480000 pixels from
                // (40,100) to (640,900). A rectangle that goes past the composed bitmap makes
                // getPixels throw.
                bitmap.getPixels(pixels, 0, width, left, top, width, height);
                // A zero width or height makes createBitmap throw IllegalArgumentException.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                String dir = FileUtil.getTmpDownloadDir();
                String fileName = "extract_img_" + HashUtils.hash("" + System.currentTimeMillis()) + ".png";
                // The dialog only calls this with a non-empty name, so the hashed timestamp name
                // is used only when another caller passes an empty one.
                if(!TextUtils.isEmpty(content)) fileName = content+".png";
                ScreenUtils.saveBitmap(getBaseContext(), bitmap, dir, fileName);
                // The file is written to the temporary download dir first and then handed to
                // MediaSaver from that path.
                MediaSaver.saveMedia(FileUtil.joinPaths(dir, fileName), LicencePhotoActivity.this, "png");
            }
        });
    }

    private void showExitDialog() {
        ExitInputDialog outputDialog = new ExitInputDialog(LicencePhotoActivity.this, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String txt) {
                // Only confirming closes the screen; cancel keeps the editor open.
                LicencePhotoActivity.this.finish();
            }

            @Override
            public void cancel() {
            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        outputDialog.show();
    }

    @Override
    @OnClick
    public void onViewClick(View view) {
        super.onViewClick(view);
        switch (view.getId()) {
            case R.id.rl_recall://撤回
                ivPhoto.recall();
                break;
            case R.id.riv_color:
                // The panels are created in initLoading, so a click that arrives earlier is
                // ignored.
                if (colorPanel != null) colorPanel.showAtBottom(R.layout.activity_licence_photo);
                break;
            case R.id.btn_size:
                if (sizePanel != null) sizePanel.showAtBottom(R.layout.activity_licence_photo);
                break;
            case R.id.llClean:
                // Each click flips the mode; the selected state, line drawing and movability all
                // follow the new value together.
                drawMode = !drawMode;
                llClean.setSelected(drawMode);
                ivPhoto.setCanDrawLine(drawMode);
                mlImg.setCanMove(!drawMode);
                break;
            case R.id.btn_output:
                showExportDialog(getResources().getString(R.string.tt_ad_codeId_export));
                break;
            case R.id.btn_select_img:
                ScreenUtils.openSingleImagePickerPermission(LicencePhotoActivity.this, 1, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // Only the first picked image is segmented; an empty or cancelled pick
                        // changes nothing.
                        if (result != null && result.size() > 0) {
                            ImageSegmenter.getInstance().loadImageAndSegment(LicencePhotoActivity.this, result.get(0).getLocalPath(), seg -> {
                                applyForeground(seg);
                            });
                        }
                    }

                    private void applyForeground(MLImageSegmentation segmentation) {
                        if (segmentation.foreground != null) {
                            // Leaving draw mode by a simulated click runs the llClean case, which
                            // also unlocks moving, before the new image is shown.
                            if (drawMode) llClean.performClick();
                            ivPhoto.setImageBitmap(segmentation.foreground);
                            // A result with no foreground is ignored, so the current photo stays
                            // in place.
                            ivPhoto.resetImage();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            default:
                break;
        }
    }

}
