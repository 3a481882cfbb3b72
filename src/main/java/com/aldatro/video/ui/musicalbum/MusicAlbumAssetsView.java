/*
 * Shows a composition's media assets as a horizontal, drag-reorderable strip with a trailing "add"
 * cell, and edits the shared asset list in response to taps. The caller's List<MediaAsset> is
 * mirrored into AssetItem wrappers by refreshItems, and every edit (pick, insert, replace, delete,
 * crop, reorder) changes that list and reports it through AssetsCallback.onAssetsChanged. The
 * strip itself is rebuilt only by refresh(). Tapping an asset opens an AssetEditPopup whose
 * actions lead to media pickers, the crop screen (request code 10021, result applied by
 * onCropResult), or duration, cut and volume handlers that are created once and reused inside the
 * activity's rl_container. Frame extraction for cropping runs on the application executor and
 * posts back to the main thread for the dialog and navigation steps.
 */
package com.aldatro.video.ui.musicalbum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.TemplateAlignController;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.ImageDurationHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.handler.ClipCutHandler;
import com.aldatro.video.ui.edit.handler.VolumeSelectHandler;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.LoadingDialog;

import app.editor2.CropUtils;
import app.editor2.TimeRangeUtil;

import app.file.FileUtil;
import log.Logger;
import media.MediaFileUtils;
import editor.EditorContext;
import util.MainHandler;
import util.TimeFormatUtils;
import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 媒体列表视图组件
 * 负责显示、排序、替换媒体资源
 */
public class MusicAlbumAssetsView extends LinearLayout implements GridAdapter.OnItemActionListener {
    /**
     * Used as the log tag when a picker callback fails.
     */
    protected final String tag = getClass().getSimpleName();
    private RecyclerView recyclerView;
    private GridAdapter<AssetItem> adapter;
    /**
     * Holds one AssetItem per asset in the same order, plus a final placeholder with a null asset.
     * The GridAdapter gets this exact list, so it is cleared and refilled in place and never
     * replaced.
     */
    private final List<AssetItem> items = new ArrayList<>();
    private LoadingDialog progressDialog;
    private AssetEditPopup menuPopup;
    /**
     * Cut handler for videos, created on the first duration action on a video and reused after
     * that.
     */
    private ClipCutHandler<EditorListener> braveVel;
    /**
     * Item last tapped. It is cleared whenever items are rebuilt, and onCropResult reads it to
     * find the asset the crop belongs to.
     */
    private AssetItem selectedItem;
    /**
     * Caller's list, changed in place by each edit action here. items matches it only after
     * refreshItems runs again.
     */
    private List<MediaAsset> assets;
    private TemplateMediaAssetsComposition composition;
    private TemplateAlignController editCallback;
    private AssetsCallback callback;
    private ImageDurationHandler<EditorListener> textEditor;
    private VolumeSelectHandler<VolumeSelectHandler.VolumeCallback> volumeEditor;
    /**
     * Each handler's current target is kept in a field because its confirm listener is registered
     * only once, when the handler is created, and must see the latest selection.
     */
    private SelectedAsset textSelectedAsset;
    private SelectedAsset cutSelectedAsset;
    private SelectedAsset volumeSelectedAsset;

    /**
     * Order matters: refreshItems fills items before setupRecycler gives the list to the adapter,
     * and inflateLayout must run before setupRecycler because recyclerView is null until then.
     */
    MusicAlbumAssetsView(JFTBaseActivity context, List<MediaAsset> assets, TemplateMediaAssetsComposition composition, TemplateAlignController editCallback) {
        super(context);
        this.assets = assets;
        this.composition = composition;
        this.editCallback = editCallback;
        refreshItems();
        inflateLayout(context);
        setupRecycler();
    }

    /**
     * Copies the crop screen's extras onto the selected asset's metadata (rect, flips, rotation)
     * and then reports the whole list. A null Intent does nothing; missing extras fall back to 0
     * or false.
     */
    public void onCropResult(Intent it) {
        if(it != null){
            float cropX = it.getFloatExtra("crop_x", 0);
            float cropY = it.getFloatExtra("crop_y", 0);
            float cropWidth = it.getFloatExtra("crop_width", 0);
            float cropHeight = it.getFloatExtra("crop_height", 0);
            float rotation = it.getFloatExtra("crop_rotation", 0);
            boolean flipX = it.getBooleanExtra("crop_flip_X", false);
            boolean flipY = it.getBooleanExtra("crop_flip_Y", false);
            MediaAsset selectedAsset = selectedItem.asset;
            if(selectedAsset != null){
                selectedAsset.metadata.croppedRect = new Rect(cropX, cropY, cropWidth, cropHeight);
                selectedAsset.metadata.flipY = flipY;
                selectedAsset.metadata.flipX = flipX;
                // degrees to radians
                selectedAsset.metadata.rotation = (float) (rotation / 180.0 * Math.PI);
                if(callback != null){
                    callback.onAssetsChanged(assets);
                }
            }
        }
    }

    /**
     * Rebuilds items from assets and redraws the whole grid. Edits made here only touch assets, so
     * the strip shows them only after this call.
     */
    public void refresh() {
        refreshItems();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only shows the progress dialog for the given type. It posts to the main thread, so it can be
     * called from any thread.
     */
    public void loadAssetAsync(TimelineEditHandler.LoadingType type) {
        MainHandler.getInstance().postOnMain(()->{
            showProgress(type);
        });
    }

    public void setEditCallback(TemplateAlignController editCallback) {
        this.editCallback = editCallback;
    }

    /**
     * GridAdapter listener hook for changes to items, such as drag reordering. It rebuilds assets
     * from items in their current order, skips the null placeholder, and reports the result. If no
     * callback is set, assets is not synced.
     */
    @Override
    public void onDataChanged() {
        if(callback != null){
            assets.clear();
            for (AssetItem item : items) {
                if (item.hasAsset()) {
                    assets.add(item.asset);
                }
            }
            callback.onAssetsChanged(assets);
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position, AssetItem item) {
        editCallback.stopPlaybackIfActive();
        // the last item is the "add" placeholder
        if (position == items.size() - 1) {
            pickMultipleMedia();
        } else {
            selectedItem = item;
            showItemMenu(item, position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Grid cell model. asset is null only for the trailing add placeholder, which is why each
     * accessor checks for null.
     */
    public static class AssetItem {
        public boolean selected = false;
        public String thumbnailPath;
        public final MediaAsset asset;

        AssetItem(MediaAsset asset) {
            this.asset = asset;
        }

        public String getDurationText() {
            if (asset == null) {
                return "";
            }
            // The range duration is divided by 1000 before formatting, so 3000000 is passed as
            // 3000.
            return TimeFormatUtils.formatDurationAdaptive(asset.range.getDurationL() / 1000);
        }

        public boolean hasAsset() {
            return this.asset != null;
        }

        public boolean isVideo() {
            if (asset == null) {
                return false;
            }
            return asset.getMediaType() == MediaAsset.MediaType.VIDEO;
        }
    }

    /**
     * Hides the dialog shown on openAsset's non-image path, then opens the crop screen with
     * request code 10021 so the activity can route the result.
     */
    private void startCrop(String inputPath, String outputPath) {
        // 启动裁剪
        dismissProgressAsync();
        CropUtils.Companion.startCrop(getActivity(), inputPath, outputPath, 10021);
    }

    /**
     * Runs on the executor. It grabs the frame at the start of the asset's range, saves it as a
     * uniquely named PNG in the temp download dir, and posts startCrop to the main thread. If
     * saving fails, it only dismisses the dialog.
     */
    private void cropAsset(MediaAsset asset) {
        // 生成裁剪图片
        Bitmap bitmap = MediaFileUtils.getFrameBitmap(composition.getUrl(asset), asset.range.getStartTimeL());
        String imgPath = FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), UUID.randomUUID().toString() + ".png");
        boolean success = FileUtil.saveBitmapAsPng(bitmap, imgPath);
        if (!success) {
            MainHandler.getInstance().postOnMain(() -> {
                dismissProgressAsync();
            });
            return;
        }

        String outputPath = FileUtil.getTmpDownloadDir() + "imgs/crop_imgimgPathResult.jpg";
        MainHandler.getInstance().postOnMain(() -> {
            startCrop(imgPath, outputPath);
        });
    }

    /**
     * A minimal TimelinePresenter whose only behavior is returning the given listener as its
     * model. refresh and seekTo do nothing, and the container and layout are null, so handlers
     * built on it get no timeline.
     */
    public <T extends EditorListener> TimelinePresenter<T> createEditorHost(T listener, ViewGroup... groups) {
        return new TimelinePresenter<T>() {

            @Override
            public T getModel() {
                return listener;
            }

            @Override
            public void refresh() {

            }

            @Override
            public void seekTo(long timeMs, boolean isSync) {

            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public TimelineEditorLayout getLayout() {
                return null;
            }
        };
    }

    /**
     * Reports the asset confirmed in the duration editor. The cut and volume variants below report
     * the same way.
     */
    private void notifyCallbackAsset(SelectedAsset selectedAsset) {
        if (callback != null) {
            callback.onAssetSelected(selectedAsset.selectedMediaAsset);
        }
    }

    /**
     * Creates the dialog the first time and reuses it afterwards. It must run on the main thread,
     * which loadAssetAsync ensures.
     */
    private void showProgress(TimelineEditHandler.LoadingType loadingType) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity());
        }

        progressDialog.showMessage(loadingType.message);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void notifyReplaceAsset(SelectedAsset selectedAsset) {
        if (callback != null) {
            callback.onAssetSelected(selectedAsset.selectedMediaAsset);
        }
    }

    private void notifyVolumeAsset(SelectedAsset selectedAsset) {
        if (callback != null) {
            callback.onAssetSelected(selectedAsset.selectedMediaAsset);
        }
    }

    /**
     * type 0 replaces the asset at index, 1 inserts before it, anything else inserts after it.
     */
    private void pickMediaAt(int type, int index) {
        // Single-item picker. Only the first result is used, and an empty result leaves the list
        // untouched.
        ScreenUtils.openAllPickerNoCompressPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                try {
                    if (result.isEmpty()) {
                        return;
                    }

                    String url = result.get(0).getLocalPath();
                    // The new asset gets the default time range for its file and the composition's
                    // editor directory.
                    MediaAsset mediaAsset = new MediaAsset(url, TimeRangeUtil.defaultTimeRange(url), composition.editorDirectory);
                    if(type == 0){
                        // With index 2 in [a,b,c]: type 0 gives [a,b,X], type 1 gives [a,b,X,c],
                        // and any other type gives [a,b,c,X].
                        assets.remove(index);
                        assets.add(index, mediaAsset);
                    } else if(type == 1){
                        assets.add(index, mediaAsset);
                    } else {
                        assets.add(index + 1, mediaAsset);
                    }

                    if(callback != null){
                        callback.onAssetsChanged(assets);
                    }
                } catch (Exception e) {
                    // Errors are logged instead of rethrown because this runs inside the picker's
                    // result callback.
                    Logger.error(tag, e);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Creates the ImageDurationHandler once, on a host with an empty EditorListener, and reuses
     * it. textSelectedAsset is updated on every call so the single confirm listener reports the
     * current asset. The apply-all option is hidden each time the editor opens.
     */
    private void showTextEditor(EditorContext cfg, JFTBaseActivity activity, SelectedAsset selectedAsset) {
        this.textSelectedAsset = selectedAsset;
        if (textEditor == null) {
            TimelinePresenter<EditorListener> layout = createEditorHost(new EditorListener() {

            });
            this.textEditor = new ImageDurationHandler<>(cfg, activity.findViewById(R.id.rl_container), layout);

            textEditor.setDurationListener(new ImageDurationHandler.DurationConfirmListener() {
                @Override
                public void onConfirm() {
                    notifyCallbackAsset(textSelectedAsset);
                }
            });
        }

        textEditor.showEditView(selectedAsset);
        textEditor.hideApplyAll();
    }

    /**
     * Same create-once pattern for the ClipCutHandler. cutSelectedAsset supplies the asset
     * reported by the cut callback.
     */
    private void showStickerEditor(EditorContext cfg, JFTBaseActivity activity, SelectedAsset selectedAsset) {
        this.cutSelectedAsset = selectedAsset;
        if (braveVel == null) {
            TimelinePresenter<EditorListener> layout = createEditorHost(new EditorListener() {

            });
            this.braveVel = new ClipCutHandler<>(cfg, activity.findViewById(R.id.rl_container), layout);

            braveVel.setCutCallback(() -> notifyReplaceAsset(cutSelectedAsset));
        }

        braveVel.showEditView(selectedAsset);
    }

    private void showVolumeEditor(EditorContext cfg, JFTBaseActivity activity, SelectedAsset selectedAsset) {
        this.volumeSelectedAsset = selectedAsset;
        if (volumeEditor == null) {
            TimelinePresenter<VolumeSelectHandler.VolumeCallback> layout = createEditorHost(new VolumeSelectHandler.VolumeCallback() {
                @Override
                public void onVolumeChanged(int volume, boolean isEnd) {
                    // Each change is written straight into the selected MediaAsset without
                    // checking isEnd. Confirm only reports the asset afterwards.
                    volumeSelectedAsset.selectedMediaAsset.volume = volume;
                }
            });

            this.volumeEditor = new VolumeSelectHandler<>(cfg, activity.findViewById(R.id.rl_container), layout);

            volumeEditor.setListener(new VolumeSelectHandler.VolumeConfirmListener() {
                @Override
                public void onConfirm() {
                    notifyVolumeAsset(volumeSelectedAsset);
                }
            });
        }

        final MediaAsset mediaAsset = selectedAsset.selectedMediaAsset;
        // Rebinds on every call with the asset's url, current volume and range, because one
        // handler serves every selection.
        volumeEditor.bindAsset(selectedAsset, composition.getUrl(mediaAsset), mediaAsset.volume, mediaAsset.range);
    }

    private JFTBaseActivity getActivity() {
        // The cast holds because the constructor only accepts a JFTBaseActivity as the context.
        return (JFTBaseActivity) this.getContext();
    }

    private void pickMultipleMedia() {
        // Picker with no count limit. Each result is appended to the end of assets in picker order
        // with a default range, and the list is reported once after all are added.
        ScreenUtils.openAllPickerNoCompressPermission(getActivity(), Integer.MAX_VALUE, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                try {
                    ArrayList<String> urls = new ArrayList<>();
                    for (LocalMedia media : result) {
                        urls.add(media.getLocalPath());
                    }
                    for (String url : urls) {
                        MediaAsset mediaAsset = new MediaAsset(url, TimeRangeUtil.defaultTimeRange(url), composition.editorDirectory);
                        assets.add(mediaAsset);
                    }
                    if(callback != null){
                        callback.onAssetsChanged(assets);
                    }
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Does nothing without a controller, composition or asset. Images open the crop screen
     * directly on their url with an empty output path; other types show the dialog and extract a
     * frame on the executor first.
     */
    private void openAsset(MediaAsset mediaAsset) {
        if (editCallback == null) {
            return;
        }

        if (composition == null) {
            return;
        }

        if (mediaAsset == null) {
            return;
        }
        if(mediaAsset.getMediaType() == MediaAsset.MediaType.IMAGE){
            CropUtils.Companion.startCrop(getActivity(), composition.getUrl(mediaAsset), "", 10021);
        } else {
            loadAssetAsync(TimelineEditHandler.LoadingType.NONE);
            JFTBaseApplication.instance.getExecutor().execute(() -> {
                cropAsset(mediaAsset);
            });
        }
    }

    /**
     * index is captured when the menu opens, so every action refers to the asset's position at the
     * time of that tap. Positions in items and assets line up because the placeholder comes last.
     */
    private void showItemMenu(AssetItem item, int index) {
        menuPopup = new AssetEditPopup(getContext(), item, new AssetEditPopup.AssetEditListener() {
            @Override
            public void onSufInsert() {
                pickMediaAt(2, index);
            }

            @Override
            public void onDelete() {
                // Removes from assets only; items keeps its old contents until refresh.
                assets.remove(index);
                if(callback != null){
                    callback.onAssetsChanged(assets);
                }
            }

            @Override
            public void onReplace() {
                pickMediaAt(0, index);
            }

            @Override
            public void onEdit() {
                openAsset(item.asset);
            }

            @Override
            public void onPreInsert() {
                pickMediaAt(1, index);
            }

            @Override
            public void onDuration() {
                // Each action builds a new EditorContext for the activity, with a SelectedAsset
                // wrapping this item's asset and editCallback as the editor.
                JFTBaseActivity activity = getActivity();
                EditorContext cfg = new EditorContext(activity);
                final SelectedAsset selectedAsset = new SelectedAsset(item.asset);
                cfg.setSelectedAsset(selectedAsset);
                cfg.setEditor(editCallback);

                // Videos go to the ClipCutHandler held in braveVel; everything else goes to
                // the ImageDurationHandler held in textEditor.
                if (item.isVideo()) {
                    showStickerEditor(cfg, activity, selectedAsset);
                } else {
                    showTextEditor(cfg, activity, selectedAsset);
                }
            }

            @Override
            public void onVolume() {
                JFTBaseActivity activity = getActivity();
                EditorContext cfg = new EditorContext(activity);
                final SelectedAsset selectedAsset = new SelectedAsset(item.asset);
                cfg.setSelectedAsset(selectedAsset);
                cfg.setEditor(editCallback);
                showVolumeEditor(cfg, activity, selectedAsset);
            }
        });

        menuPopup.showAtBottom(R.layout.fragment_music_layout);
    }

    /**
     * thumbnailPath is the asset's composition url. The placeholder is added last, and the
     * selection is cleared because the old items are discarded.
     */
    private void refreshItems() {
        items.clear();
        for (MediaAsset mediaAsset : assets) {
            final AssetItem item = new AssetItem(mediaAsset);
            item.thumbnailPath = composition.getUrl(mediaAsset);
            items.add(item);
        }

        items.add(new AssetItem(null));
        selectedItem = null;
    }

    private void setupRecycler() {
        // A horizontal grid with one row, so it scrolls as a single strip.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 100 off-screen item views instead of rebinding them.
        recyclerView.setItemViewCacheSize(100);

        // The adapter is also the ItemTouchCallBack listener, which is how drags reorder items and
        // then reach onDataChanged.
        adapter = new GridAdapter<>(getContext(), items);
        ItemTouchCallBack itemTouchCallBack = new ItemTouchCallBack();
        itemTouchCallBack.setListener(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallBack);
        recyclerView.setAdapter(adapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.setActionListener(this);
    }

    private void inflateLayout(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.music_album_asset_layout, this, true);
        recyclerView = findViewById(R.id.rv_template);
    }

    public void setCallback(AssetsCallback callback) {
        this.callback = callback;
    }

    /**
     * Can be called from any thread; the dismiss itself runs on the main thread.
     */
    public void dismissProgressAsync() {
        MainHandler.getInstance().postOnMain(() -> {
            dismissProgress();
        });
    }

    public interface AssetsCallback {
        /**
         * Receives the same list instance this view changes.
         */
        void onAssetsChanged(List<MediaAsset> assets);

        void onAssetSelected(MediaAsset mediaAsset);
    }
}
