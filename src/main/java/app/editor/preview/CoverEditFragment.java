/*
 * Edits a cover for a template composition: the user picks one still image, which is inserted at
 * index 0 of the composition's assets as a 3,000,000-microsecond MediaAsset, and a text handler
 * edits text on top of it. The constructor marks the composition as a cover and registers a text
 * handler and an asset handler as child handlers. Taps in the action list built by setupCoverList
 * go to handleCoverAction, which either opens the text editor or launches the picker. The picker's
 * result goes through addCoverAsset to insertCoverAsset, which notifies the host through
 * onCoverChanged. selectCoverMode switches between mode 0, with no cover in the assets, and mode
 * 1, with the cover shown, and swaps the list's cells to match.
 */
package app.editor.preview;

import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.TemplateEditor;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.edit.handler.AssetEditHandler;
import com.aldatro.video.ui.edit.handler.TextEditHandler;
import com.aldatro.video.ui.edit.handler.TextHandler;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsStreamingContext;

import app.editor2.ViewUtils;

import app.file.FileUtil;

import log.Logger;

import picker.CropConfig;

import editor.EditorContext;

import util.ClickDebounceUtil;
import util.KeyboardUtils;

import timeline.TimelineView;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the host: it supplies the bottom bar for the text handler and receives the cover's URL
 * through onCoverChanged.
 */
public class CoverEditFragment<T extends CoverEditFragment.CoverEditListener> extends TimelinePlayerBase<T, TemplateEditor> {
    private static final String LOG_TAG = "CoverEditFragment";
    protected AssetEditHandler<AssetEditHandler.AssetClickListener> assetHandler;
    /**
     * The current cover image, or null until one is picked; addCoverAsset removes the previous one
     * from the assets before creating its replacement.
     */
    private MediaAsset coverAsset;
    /**
     * Stays null until setupCoverList runs, so selectCoverMode checks it before swapping data.
     */
    private RecyclerAdapter<VevEditorBean> coverAdapter;
    private final TextEditHandler<TextEditHandler.TextEditListener> coverHandler;
    /**
     * Starts at 0, so a first call to selectCoverMode(0) returns at once without touching assets
     * or the engine.
     */
    private int selectedIndex = 0;

    public CoverEditFragment(EditorContext editorContext, NvsLiveWindowExt liveWindow, RelativeLayout canvasContainer, TimelineEditorLayout timelineView, TemplateMediaAssetsComposition compostion, Size previewSize, Size canvasSize, T editTarget) {
        super(editorContext, new TemplateEditor(editorContext.getContext(), compostion, liveWindow, canvasContainer, canvasSize), liveWindow, canvasContainer, timelineView, previewSize, canvasSize, editTarget);
        // Flags the shared composition as a cover composition right after the base constructor has
        // built the TemplateEditor over it.
        getComposition().isCover = true;
        // Text handler for cover text, shown in the host's bottom bar; its listener is wrapped by
        // createEditCallback before registration.
        childHandlers.add(coverHandler = new TextEditHandler<TextEditHandler.TextEditListener>(this.editorContext, editTarget.getBottomBar(), createEditCallback(new TextEditHandler.TextEditListener() {
            @Override
            public void onEntityChanged(VideoTextEntity entity) {
                // Any entity change selects mode 6, which matches neither the 0 nor the 1 branch
                // of selectCoverMode, so only selectedIndex changes and the list keeps its data.
                selectCoverMode(6);
            }

            @Override
            public void addEntity(VideoTextEntity entity) {
            }

            @Override
            public void updateEntity(VideoTextEntity entity) {
                // Without a selected asset, the entity keeps whatever range it had.
                if (getSelectedAsset() == null) {
                    return;
                }
                TimeRange timeRange = getSelectedAsset().getRange();
                // The text always starts at 0 and lasts as long as the selected asset, whatever
                // that asset's start is.
                entity.setTimeRange(new TimeRange(0.0, timeRange.duration));
            }
        })));

        // Asset clicks are forwarded, with their index, to onCoverAssetChanged.
        childHandlers.add(assetHandler = new AssetEditHandler<>(this.editorContext, createEditCallback((AssetEditHandler.AssetClickListener) (asset, index) -> onCoverAssetChanged(asset, index))));
    }

    /**
     * Passed as this::configureMediaPicker to the picker: it allows free cropping and sets the
     * crop size to the live window's pixel size.
     */
    private void configureMediaPicker(CropConfig config) {
        config.setFreeCrop(true);
        config.setCropSize(liveWindow.getWidth(), liveWindow.getHeight());
    }

    private void onCoverAssetChanged(MediaAsset asset, int assetIndex) {

    }

    /**
     * Seeks to 0, the start of the cover asset that callers have just placed at index 0.
     */
    private void resetTimelinePosition() {
        editTarget.getBottomBar();
        compositor.seekTo(0L);
    }

    private void insertCoverAsset(Size size) {
        getComposition().getAssets().add(0, coverAsset);
        resetTimelinePosition();

        // The host is told the URL the composition resolves for the new cover.
        if (editTarget != null) {
            editTarget.onCoverChanged(getComposition().getUrl(coverAsset));
        }
    }

    /**
     * Takes an image path that is already known and follows the same route as a picker result.
     */
    public void setCoverImage(String path) {
        addCoverAsset(path);
    }

    private void addCoverAsset(String assetPath) {
        if (coverAsset != null) {
            getComposition().getAssets().remove(coverAsset);
        }

        // fromMicrosecond(0, 3000000) gives the cover a 3-second range starting at 0.
        coverAsset = new MediaAsset(assetPath, TimeRange.fromMicrosecond(0L, 3000000L), getComposition().editorDirectory);
        Size size = new Size(liveWindow.getWidth(), liveWindow.getHeight());

        // The live window is not laid out yet: wait for the container's layout
        if (size.getWidth() * size.getHeight() <= 0) {
            // Each layout pass with zero container height returns and keeps waiting; the first
            // pass with a positive height inserts the cover.
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (container.getHeight() <= 0) {
                        return;
                    }

                    // Removed before inserting, so later layout passes can't add the cover a
                    // second time.
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                    Size size = new Size(layoutParams.width, layoutParams.height);
                    insertCoverAsset(size);
                }
            });

            // Forces a layout pass so the listener gets a chance to run.
            container.requestLayout();
            // Returning here leaves the insert to the listener alone.
            return;
        }

        insertCoverAsset(size);
    }

    public void setupCoverList(RecyclerView coverList) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        coverList.setLayoutManager(layoutManager);
        // The list starts with the same cells that mode 0 of selectCoverMode sets.
        coverList.setAdapter(coverAdapter = new RecyclerAdapter<VevEditorBean>(getActivity(), VevEditBean.getInstance().getCoverCell(getActivity()), new int[]{R.layout.item_action}) {
            private void handleClick(VevEditorBean bean, View v) {
                // Rapid repeated taps are dropped before any action runs.
                if (ClickDebounceUtil.isFastClick()) {
                    return;
                }

                // A failing action is only logged, so a tap can't throw out of the click listener.
                try {
                    handleCoverAction(bean.getType());
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e.getMessage());
                }
            }

            @Override
            protected void convert(ViewHolder holder, VevEditorBean item) {
                holder.setText(R.id.tv_action, item.getName());
                KeyboardUtils.tintImage(getActivity(), (ImageView) holder.getView(R.id.iv_action_icon), item.getResId(), R.color.white);
                holder.setImageResource(R.id.iv_action_icon, item.getResId());
                // The click listener is set again on every bind, so it captures the item now shown
                // in that row.
                holder.getItemView().setOnClickListener(v -> handleClick(item, v));
                ViewUtils.addClickEffect(holder.getItemView());
            }
        });
    }

    /**
     * Repeating the current mode does nothing. Mode 0 removes the cover and mode 1 shows it or
     * opens the picker. Any other value is only recorded.
     */
    public void selectCoverMode(int mode) {
        if (mode == selectedIndex) {
            return;
        }

        // Stored before branching: if mode 1 opens the picker and the user cancels, selectedIndex
        // is already 1 and a second selectCoverMode(1) returns early.
        selectedIndex = mode;

        if (mode == 0) {
            if (coverAsset != null) {
                getComposition().getAssets().remove(coverAsset);
                // Only runs when a cover existed; the seek below runs for mode 0 either way.
                stopAndReset();
            }
        } else if (mode == 1) {
            if (coverAsset == null) {
                // No cover yet: the picker opens, and the image arrives later in the picker's
                // callback.
                handleCoverAction(1);
            } else {
                // A cover dropped by mode 0 or by removeCoverAsset is put back at the front only
                // if it is missing, so it never appears twice.
                if (!getComposition().getAssets().contains(coverAsset)) {
                    getComposition().getAssets().add(0, coverAsset);
                }

                resetTimelinePosition();
            }
        }

        if (mode == 0) {
            NvsStreamingContext streamingContext = NvsStreamingContext.getInstance();
            streamingContext.seekTimeline(getTimeline(), 0L, 1, 0);
        }

        // Mode 0 shows the plain cells and mode 1 the cells with selection; other modes leave the
        // list unchanged.
        if (coverAdapter != null) {
            if (mode == 0) {
                coverAdapter.setData(VevEditBean.getInstance().getCoverCell(getActivity()));
            } else if (mode == 1) {
                coverAdapter.setData(VevEditBean.getInstance().getCoverCellWithSelect(getActivity()));
            }
        }
    }

    /**
     * Type 3 opens the text editor with no selection, types 1 and 92 open the image picker, and
     * any other type does nothing.
     */
    public void handleCoverAction(int type) {
        if (type == 3) {
            coverHandler.showEditView(null);
        } else {
            if (type == 1 || type == 92) {
                ScreenUtils.openPickerWithConfigPermission(getActivity(), 1, true, this::configureMediaPicker, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        try {
                            // Every returned path is collected, but only the first is used.
                            List<String> mPhotoPath = new ArrayList<>();
                            for (LocalMedia localMedia : result) {
                                mPhotoPath.add(localMedia.getLocalPath());
                            }

                            // An empty result makes get(0) throw; the catch below logs it and
                            // leaves the cover unchanged.
                            addCoverAsset(mPhotoPath.get(0));
                            // The copy runs after the cover is added, so a failed copy is logged
                            // while the new cover stays in place.
                            FileUtil.copyFile(mPhotoPath.get(0), getComposition().editorDirectory + "/assets/coverImg_origin.jpg");
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    /**
     * The reference is kept, so a later selectCoverMode(1) can add the same cover back.
     */
    public void removeCoverAsset() {
        if (coverAsset != null) {
            getComposition().getAssets().remove(coverAsset);
        }
    }

    /**
     * TimelineView plus the callback that receives the new cover's URL.
     */
    public interface CoverEditListener extends TimelineView {
        void onCoverChanged(String path);
    }

    @Override
    public void unregisterBusListeners() {
        // The cover asset is removed here, then the base teardown of the engine and callbacks
        // runs.
        if (coverAsset != null) {
            getComposition().getAssets().remove(coverAsset);
        }
        super.unregisterBusListeners();
    }

    @Override
    public void handleEvent(BaseEvent baseEvent) {

        // The editor opens only for the currently selected text, and only if the handler has no
        // content view yet, so repeated selections don't reopen it.
        if (baseEvent instanceof SelectedAsset) {
            SelectedAsset event = (SelectedAsset) baseEvent;
            if (event.entity == getSelectedText()) {
                if (coverHandler != null && !coverHandler.hasContentView()) {
                    coverHandler.showEditView(getSelected());
                }
            }

            // Any non-null selection switches the text handler to mode 1.
            if (event.entity != null) {

                if (coverHandler != null) {
                    coverHandler.setMode(1);
                }
            }

        } else if (baseEvent instanceof TextHandler.TextEditEvent) {
            TextHandler.TextEditEvent event = (TextHandler.TextEditEvent) baseEvent;
            coverHandler.setMode(1);
            // A large decorator text is not opened for editing unless the event was
            // auto-recognized.
            if (!getSelectedText().isTextDecoratorTextAndSizeLarge() || event.isAutoRecognized()) {
                coverHandler.showEditView(new SelectedAsset(event.getEntity()));
            }
        }

        // Cover handling runs before the base class's own handling, which refreshes thumbnails for
        // SelectedAsset.
        super.handleEvent(baseEvent);
    }
}
