/*
 * Lets the user customize a downloaded PAG animation template and export a frame of it. The
 * template file is downloaded, and its "T_" layers are split into image layers and text layers,
 * each kind shown in its own horizontal list while the preview plays the composition. Picking an
 * image entry opens a photo picker, and the returned photo goes through segmentation and then face
 * detection on a background thread. The result is cropped to a circle and set into that PAG image
 * layer. Text entries are edited through an input dialog, and the confirm button saves the
 * preview's current frame. selectedLayer is the shared state linking the picker launch, its result
 * and the background crop.
 */
package com.aldatro.video.ui.picselect.tools.fragment.template;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.ToolsEmoPAGBuildBean;
import com.aldatro.video.model.ToolsEmoTemplateCache;
import com.aldatro.video.model.ToolsEmoTemplateModule;
import com.aldatro.video.widget.ExitInputDialog;

import app.editor2.ViewUtils;

import hms.ImageSegmenter;

import download.DownloadManager;

import java.util.ArrayList;

import util.HashUtils;
import util.MainHandler;
import util.MediaSaver;

import org.libpag.PAGFile;
import org.libpag.PAGImage;
import org.libpag.PAGImageLayer;
import org.libpag.PAGImageView;
import org.libpag.PAGLayer;
import org.libpag.PAGTextLayer;

import cache.ExportCacheStore;

import log.Logger;

import media.MediaFileUtils;
import media.BitmapUtil;

/**
 * 模板表情包/动画表情包
 */
@Route(path = "/ui/func/ToolsEmoTemplateActivity")
public class ToolsEmoTemplateActivity extends JFTBaseActivity {
    /**
     * Read by initViews and downloadTemplate without a null check, so launching this screen
     * without the extra fails at those calls.
     */
    @Autowired(name = "tag_tool_template_item")
    public ToolsEmoTemplateModule.ToolsEmoTemplateItem templateItem;
    /**
     * Holds the loaded PAGFile plus two maps from child-layer index to the editable layer wrapper,
     * filled by loadLayers.
     */
    private ToolsEmoPAGBuildBean buildBean = new ToolsEmoPAGBuildBean();
    @BindView(R.id.fl_sure)
    View flSure;
    @BindView(R.id.v_space)
    View vSpace;
    @BindView(R.id.rv_image_items)
    RecyclerView rvImageItems;
    @BindView(R.id.rv_text_items)
    RecyclerView rvTextItems;
    @BindView(R.id.pag_view)
    PAGImageView pagView;
    @BindView(R.id.ll_image)
    LinearLayout llImage;
    @BindView(R.id.ll_text)
    LinearLayout llText;
    @BindView(R.id.iv_image)
    ImageView ivImage;
    @BindView(R.id.iv_text)
    ImageView ivText;
    @BindView(R.id.tv_desc)
    TextView tvDesc;
    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    /**
     * Set when an image entry is tapped and read later by onActivityResult, setImageFromPath and
     * applyFaceCrop, which runs on a background thread.
     */
    private ToolsEmoPAGBuildBean.AssetPAGLayer selectedLayer;
    private ToolsPicItemAdapter imageAdapter;
    private ToolsTxtItemAdapter textAdapter;
    private ExportCacheStore exportCache;
    /**
     * 0 means the image tab is active, 1 the text tab, and -1 neither, after a tab is tapped a
     * second time to close it.
     */
    private int selectedTab = 0;
    private ExitInputDialog inputDialog;

    /**
     * Loads the PAG file from the downloaded path, collects its editable layers, then sets which
     * lists, tab buttons and spacer are visible.
     */
    private void loadLayers() {
        try {
            buildBean.pagFile = PAGFile.Load(templateItem.getDownloadPath());
            // Walks the children from the last index down to 0 and uses each index as the map key,
            // so every kept layer has its own entry. Only layers whose names start with "T_" are
            // kept, and kept layers that are neither image nor text layers are dropped.
            for (int i = buildBean.pagFile.numChildren() - 1; i >= 0; i--) {
                PAGLayer pagLayer = buildBean.pagFile.getLayerAt(i);
                String layerName = pagLayer.layerName();
                if (layerName.startsWith("T_") && !TextUtils.isEmpty(layerName)) {
                    ToolsEmoPAGBuildBean.AssetPAGLayer layer = new ToolsEmoPAGBuildBean.AssetPAGLayer();
                    layer.layer = pagLayer;
                    if (pagLayer instanceof PAGImageLayer) {
                        buildBean.imageLayerHashMap.put(i, layer);
                    } else if (pagLayer instanceof PAGTextLayer) {
                        layer.text = ((PAGTextLayer)pagLayer).text();
                        buildBean.textLayerHashMap.put(i, layer);
                    }
                }
            }
            // With both kinds present, both lists and both tab buttons show, and
            // updateTabSelection below then hides the inactive list. With one kind, only that list
            // shows and the tab buttons are hidden. With none, both tab buttons are hidden and the
            // lists keep their earlier visibility.
            if (buildBean.textLayerHashMap.size() > 0 && buildBean.imageLayerHashMap.size() > 0) {
                rvTextItems.setVisibility(View.VISIBLE);
                llText.setVisibility(View.VISIBLE);
                rvImageItems.setVisibility(View.VISIBLE);
                llImage.setVisibility(View.VISIBLE);
            } else {
                if (buildBean.textLayerHashMap.size() > 0) {
                    rvTextItems.setVisibility(View.VISIBLE);
                } else if (buildBean.imageLayerHashMap.size() > 0) {
                    rvImageItems.setVisibility(View.VISIBLE);
                }
                llText.setVisibility(View.GONE);
                llImage.setVisibility(View.GONE);
            }
            if (buildBean.imageLayerHashMap.size() == 0 || buildBean.textLayerHashMap.size() == 0) {
                vSpace.setVisibility(View.GONE);
            } else {
                vSpace.setVisibility(View.VISIBLE);
                updateTabSelection(selectedTab);
            }
            // The adapters exist only after initRecyclerViews has run. Before that the lists are
            // left unfilled, though the maps are still built.
            if (imageAdapter != null) {
                imageAdapter.setLayers(buildBean.imageLayerHashMap.values());
            }
            if (textAdapter != null) {
                textAdapter.setLayers(buildBean.textLayerHashMap.values());
            }
        } catch (Exception e) {
            // A failed load is only logged, so the view state set before the failure stays as it
            // was.
            Logger.error(tag, e);
        }
    }

    /**
     * Builds a fresh dialog on each call. Confirming writes the typed text both into the wrapper,
     * which the list displays, and into the PAG text layer, which the preview renders.
     */
    private void showTextInputDialog(ToolsEmoPAGBuildBean.AssetPAGLayer assetLayer) {
        inputDialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void sure(String inputText) {
                try {
                    // Reads the text from the dialog rather than from the callback argument. Empty
                    // input shows a toast and leaves the layer unchanged.
                    if (TextUtils.isEmpty(inputDialog.getContent())) {
                        showToast("请输入不能为空");
                        return;
                    }
                    if (assetLayer.layer instanceof PAGTextLayer) {
                        assetLayer.text = inputDialog.getContent();
                        ((PAGTextLayer)assetLayer.layer).setText(inputDialog.getContent());
                    }
                    textAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.INPUT, false);
        // The layer's current text is shown as the hint, not as prefilled content.
        inputDialog.setSureText("确认").setContentHint(assetLayer.text).setTitleCaption("修改内容");
        inputDialog.show();
    }

    /**
     * Takes the top-left square whose side is the shorter edge and paints a circle filling it,
     * using a clamped shader, onto a new bitmap. For example, an 800x600 input gives a 600x600
     * square from (0,0) and a circle of radius 300 centred at (300,300). Pixels outside the circle
     * are never drawn.
     */
    public static Bitmap cropCircle(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, size, size);
        Bitmap circleBitmap = Bitmap.createBitmap(size, size, bitmap.getConfig());
        Canvas canvas = new Canvas(circleBitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(output, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // 绘制一个圆形，作为裁剪区域
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return circleBitmap;
    }

    /**
     * Moves the face analysis off the main thread.
     */
    private void detectFaceAsync(Bitmap bitmap, String path) {
        MainHandler.getInstance().runInBackground(() -> applyFaceCrop(bitmap, path));
    }

    /**
     * Captures the frame the preview currently shows. The file name is a hash of the current time
     * in milliseconds. The gallery copy and the export-cache entry, which links the file to this
     * template, are made only when the PNG write succeeds.
     */
    private void saveExportedImage() {
        Bitmap bmp = pagView.currentImage();
        String cachePath = MediaFileUtils.getCacheSubDir(JFTBaseApplication.instance, "tools_export_emos");
        String savePath = cachePath + "/" + HashUtils.hash(System.currentTimeMillis() + "") + ".png";
        if (BitmapUtil.saveBitmapAsPng(savePath, bmp)) {
            MediaSaver.saveToGallery(savePath, this);
            ToolsEmoTemplateCache.Item item =new ToolsEmoTemplateCache.Item();
            item.localPath = savePath;
            item.templateItem = templateItem;
            exportCache.addItem(item);
        }
    }

    /**
     * The local file name is a hash of the source URL plus ".pag" in the download cache directory,
     * so a given URL always maps to the same file. Failure and progress have no handling here, so
     * the preview loads only on success.
     */
    private void downloadTemplate() {
        String templatePath = app.file.FileUtil.getDownloadCacheDir();
        String sourceUrl = templateItem.getSourceUrl();
        String downloadPath = HashUtils.hash(sourceUrl);
        DownloadManager.download(sourceUrl, templatePath, downloadPath + ".pag", false, false, new DownloadManager.DownloadCallbackAdapter() {
            private void onDownloaded(String path) {
                templateItem.setDownloadPath(path);
                refreshPreview();
            }

            @Override
            public void onSuccess(String path) {
                // Hops to the main thread before refreshPreview, because that method updates
                // views.
                MainHandler.getInstance().postOnMain(() -> onDownloaded(path));
            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onProgress(float percent) {

            }
        });
    }

    /**
     * Sets up both horizontal lists. An image tap stores selectedLayer and then opens the photo
     * picker with request code 10091, which onActivityResult checks for. A text tap opens the
     * input dialog for that layer.
     */
    private void initRecyclerViews() {
        // image recycleview
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rvImageItems.setLayoutManager(linearLayoutManager);
        imageAdapter = new ToolsPicItemAdapter(this, new ToolsPicItemAdapter.ItemActionListener() {
            @Override
            public void onItemSelected(ToolsEmoPAGBuildBean.AssetPAGLayer item) {
                selectedLayer = item;
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/ui/tools/activity_tools_select_photo").navigation(ToolsEmoTemplateActivity.this, 10091);
            }

            @Override
            public void onItemLongClicked(ToolsEmoPAGBuildBean.AssetPAGLayer item) {
            }
        });
        rvImageItems.setAdapter(imageAdapter);
        // text recycleview
        LinearLayoutManager textLinearLayoutManager = new LinearLayoutManager(this);
        textLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rvTextItems.setLayoutManager(textLinearLayoutManager);
        textAdapter = new ToolsTxtItemAdapter(this, new ToolsTxtItemAdapter.ItemClickListener() {
            @Override
            public void onItemClicked(ToolsEmoPAGBuildBean.AssetPAGLayer layer) {
                showTextInputDialog(layer);
            }
        });
        rvTextItems.setAdapter(textAdapter);
    }

    /**
     * Runs on a background thread and ends in one of three ways. If no face is found, the image
     * file at path is decoded again and circle-cropped, rather than the segmented bitmap. If a
     * face is found, its border is padded and clamped before the circle crop. If an exception is
     * thrown, the whole input bitmap is circle-cropped.
     */
    private void applyFaceCrop(Bitmap bitmap, String path) {
        MLFaceAnalyzerSetting setting = new MLFaceAnalyzerSetting.Factory().setFeatureType(2)
                .setPerformanceType(2)
                .setKeyPointType(0)
                .setShapeType(3)
                .setPoseDisabled(true).create();
        MLFaceAnalyzer analyzer = null;
        try {
            analyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer(setting);
            SparseArray<MLFace> faces = analyzer.analyseFrame(MLFrame.fromBitmap(bitmap));
            if (faces.size() == 0) {
                analyzer.stop();
                if (selectedLayer == null) return;
                if (selectedLayer.layer instanceof PAGImageLayer) {
                    Bitmap cropped = cropCircle(BitmapFactory.decodeFile(path));
                    selectedLayer.bitmap = cropped;
                    ((PAGImageLayer)selectedLayer.layer).setImage(PAGImage.FromBitmap(selectedLayer.bitmap));
                }
                return;
            }
            // Uses the face stored under key 0 of the SparseArray.
            MLFace face = faces.get(0);
            Rect bounds = face.getBorder();
            // Adds 10% of the border size on each side. For example, a border at left 100 and top
            // 50, sized 200x300, in a 400x400 bitmap gives left 80 and top 20. The width is
            // min(320, 240) = 240 and the height is min(380, 360) = 360. The circle crop then
            // keeps the top-left 240x240 of that region.
            final int paddingX = (int) (bounds.width() * 0.1);
            final int paddingY = (int) (bounds.height() * 0.1);
            // Clamps only the left and top edges at 0, and the min() calls on the next lines keep
            // the right and bottom edges inside the bitmap.
            int newLeft = Math.max(0, bounds.left - paddingX);
            int newTop = Math.max(0, bounds.top - paddingY);
            // 裁剪区域不能超出原图
            int newWidth = Math.min(bitmap.getWidth() - newLeft, bounds.width() + (int) (bounds.width() * 0.2));
            int newHeight = Math.min(bitmap.getHeight() - newTop, bounds.height() + (int) (bounds.height() * 0.2));
            Bitmap cropped = Bitmap.createBitmap(bitmap, newLeft, newTop, newWidth, newHeight);
            if (cropped == null) {
                cropped = bitmap;
            }
            analyzer.stop();
            if (selectedLayer == null) return;
            if (selectedLayer.layer instanceof PAGImageLayer) {
                selectedLayer.bitmap = cropCircle(cropped);
                ((PAGImageLayer)selectedLayer.layer).setImage(PAGImage.FromBitmap(selectedLayer.bitmap));
            }
        } catch (Exception e) {
            // Uses the helper to stop the analyzer, since it may be null or may throw while
            // stopping.
            Logger.error(tag, e);
            stopAnalyzer(analyzer);
            if (selectedLayer == null) return;
            if (selectedLayer.layer instanceof PAGImageLayer) {
                selectedLayer.bitmap = cropCircle(bitmap);
                ((PAGImageLayer)selectedLayer.layer).setImage(PAGImage.FromBitmap(selectedLayer.bitmap));
            }
        }
    }

    /**
     * Null-safe and logs instead of rethrowing, so a failure while stopping cannot escape the
     * catch block in applyFaceCrop.
     */
    private void stopAnalyzer(MLFaceAnalyzer analyzer) {
        if (analyzer == null) return;
        try {
            analyzer.stop();
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * The segmented foreground is sent to face detection together with the original path, which
     * the no-face branch decodes again. Without a foreground, the user is asked to pick a picture
     * that has a head in it.
     */
    private void onSegmentationResult(String path, MLImageSegmentation segmentation) {
        Bitmap grayForeground = segmentation.foreground;
        if (grayForeground != null) {
            detectFaceAsync(grayForeground, path);
        } else {
            showToast("请选择带有头像的图片");
        }
    }

    /**
     * Rebuilds the layer lists from the file, then hands the same PAGFile to the preview and
     * starts playback.
     */
    private void refreshPreview() {
        loadLayers();
        if (templateItem == null) return;
        pagView.setComposition(buildBean.pagFile);
        pagView.setRepeatCount(0);
        pagView.play();
    }

    /**
     * Stores the path on the selected layer and refreshes the image list before the slower
     * asynchronous segmentation starts. The chain then continues through onSegmentationResult,
     * detectFaceAsync and applyFaceCrop.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void setImageFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (selectedLayer != null) {
            selectedLayer.filePath = path;
        }
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
        ImageSegmenter.getInstance().loadImageAndSegment(this, path, segmentation -> onSegmentationResult(path, segmentation));
    }

    /**
     * 0 selects the image tab and shows only its list, and 1 does the same for text. Any other
     * value, such as -1, deselects both tabs and hides both lists.
     */
    private void updateTabSelection(int itemTab) {
        llImage.setSelected(itemTab == 0);
        ivImage.setSelected(itemTab == 0);
        llText.setSelected(itemTab == 1);
        ivText.setSelected(itemTab == 1);
        rvImageItems.setVisibility(itemTab == 0 ? View.VISIBLE : View.GONE);
        rvTextItems.setVisibility(itemTab == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initData() {
        super.initData();
        // Starts the download whose success callback builds and plays the preview.
        downloadTemplate();
    }

    @Override
    public void initLoading() {
        super.initLoading();
        // The banner is requested and then hidden straight away. The adapters are created here,
        // and loadLayers fills them only if they already exist.
        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 150);
        hideAd(bannerContainer);
        initRecyclerViews();
    }

    @Override
    public void initViews(View... v) {
        super.initViews(v);
        hideTitleBar(false);
        // Dereferences templateItem, so the injected extra must be present.
        tvDesc.setText(templateItem.getContent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must equal 10091. Only the first returned path
        // is used, and only when the selected entry wraps an image layer.
        if (requestCode == 10091 && resultCode == 10091) {
            if (data == null) {
                return;
            }
            ArrayList<String> picsData = data.getStringArrayListExtra("filePaths");
            if (selectedLayer == null) {
                return;
            }
            if (selectedLayer.layer instanceof PAGImageLayer) {
                if (picsData != null && picsData.size() > 0) {
                    setImageFromPath(picsData.get(0));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tool_emo_template_window);
        // Views must be bound before any other callback touches the bound fields.
        ButterKnife.bind(this);
        ViewUtils.addClickEffect(flSure);
        exportCache = ExportCacheStore.getInstance();
    }

    /**
     * Tapping the active tab again sets selectedTab to -1, which hides both lists. Tapping the
     * other tab switches to it.
     */
    @Override
    @OnClick({R.id.fl_back, R.id.fl_sure, R.id.ll_image, R.id.ll_text})
    public void onViewClick(View v) {
        super.onViewClick(v);
        if (v.getId() == R.id.fl_sure) {
            saveExportedImage();
        } else if (v.getId() == R.id.ll_text) {
            if (selectedTab == 1) {
                selectedTab = -1;
            } else {
                selectedTab = 1;
            }
            updateTabSelection(selectedTab);
        } else if (v.getId() == R.id.ll_image) {
            if (selectedTab == 0) {
                selectedTab = -1;
            } else {
                selectedTab = 0;
            }
            updateTabSelection(selectedTab);
        } else if (v.getId() == R.id.fl_back) {
            finish();
        }
    }
}
