/*
 * Drives the bottom panel of a photo-collage editor, with three modes for picking images, picking
 * a layout and adjusting borders. Paged device images from LocalMediaPageLoader fill a folder list
 * and an image grid. Each change of selection rebuilds the shared PuzzleImgModel from the first
 * layout that fits the image count and sends it to the timeline's VideoEffectsEditor. The
 * constructor starts the media query, but bindAsset must run before the panel can be used, because
 * it looks up every panel view, wires the listeners and builds the adapters; media results that
 * arrive before that are kept in the folder list or dropped.
 */
package app.editor.overlay;

import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.LocalMediaFolder;
import com.luck.picture.lib.listener.OnQueryDataResultListener;
import com.luck.picture.lib.model.IBridgeMediaLoader;
import com.luck.picture.lib.model.LocalMediaPageLoader;
import com.luck.picture.lib.widget.RecyclerPreloadView;
import com.aldatro.video.model.ExportVipCheckEvent;
import com.aldatro.video.model.PuzzleImgModel;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.puzzleimg.adapter.FolderSelectAdapter;
import com.aldatro.video.ui.edit.puzzleimg.adapter.ImageSelectAdapter;
import com.aldatro.video.ui.edit.puzzleimg.adapter.PuzzleLayoutAdapter;
import com.aldatro.video.ui.edit.puzzleimg.widget.PuzzleDragView;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.widget.ExitInputDialog;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import java.util.List;
import java.util.Random;

import app.editor3.PuzzleImgRepository;
import app.editor3.VideoEffectsEditor;

import app.ui.tools.SeekBarListenerAdapter;

import log.Logger;

import config.ConfigManager;

import editor.EditorContext;

import util.KeyboardUtils;

import timeline.TimelinePresenter;

public class PuzzleImgSelectHandler<T> extends TimelineEditHandler<T> {
    // Panel modes: image picking, layout picking, border settings
    private static final int MODE_IMG = 92;
    private static final int MODE_LAYOUT = 105;
    private static final int MODE_BORDER = 94;

    /**
     * Shared collage state, created on the first non-empty selection; the layout, border and
     * shuffle actions all edit this instance in place.
     */
    protected PuzzleImgModel puzzleModel;
    private View switchView;
    private PuzzleDragView dragView;
    private IBridgeMediaLoader mediaLoader;
    /**
     * Final yet assigned in the initializer block below, which Java runs right after the
     * superclass constructor and before this constructor's body.
     */
    private final View countTips;
    private ExitInputDialog deleteDialog;

    {
        // These lookups use the activity, not the panel's contentView, so they work before
        // bindAsset; the constructor depends on switchView being set already.
        switchView = getActivity().findViewById(R.id.fl_switch);
        dragView = (PuzzleDragView) getActivity().findViewById(R.id.dragLayout);
        countTips = getActivity().findViewById(R.id.tv_select_count_tips);
    }

    private RecyclerPreloadView imageRecycler;
    private RecyclerView folderRecycler;
    private RecyclerView layoutRecycler;
    private View deleteView;
    private View imgTab;
    private View layoutTab;
    private View borderTab;

    private ViewGroup imgPanel;
    private ViewGroup layoutPanel;
    private ViewGroup borderPanel;

    private IndicatorSeekBar innerSeekBar;
    private IndicatorSeekBar outerSeekBar;
    private IndicatorSeekBar cornerSeekBar;

    private View folderNameView;
    private ViewGroup folderPanel;
    private ViewGroup folderImgPanel;

    private ImageSelectAdapter imageAdapter;
    private FolderSelectAdapter folderAdapter;
    private PuzzleLayoutAdapter layoutAdapter;
    private int currentMode = MODE_IMG;

    private List<LocalMediaFolder> folders;
    /**
     * One-based page of the selected folder; reset to 1 whenever the folder, mode or panel binding
     * changes, so that the grid is replaced rather than appended to.
     */
    private int pageNo = 1;
    /**
     * Set from the loader's isHasNextPage flag; it stays false until the first page arrives, which
     * blocks loadNextPage until then.
     */
    private boolean hasMore;

    public PuzzleImgSelectHandler(EditorContext playerController, RelativeLayout timelineContainer, TimelinePresenter<T> timelineController) {
        super(playerController, timelineContainer, timelineController);
        // The image-only, nine-item, no-camera settings shape how the page loader queries the
        // device.
        PictureSelectionConfig config = PictureSelectionConfig.getCleanInstance();

        config.chooseMode = PictureMimeType.ofImage();
        config.maxSelectNum = 9;
        config.camera = false;
        mediaLoader = new LocalMediaPageLoader(getActivity(), config);

        // Runs once per handler. If the folders arrive before initRecyclers has built
        // folderAdapter, they are kept in folders, and initRecyclers hands them over later.
        mediaLoader.loadAllMedia(new OnQueryDataResultListener<LocalMediaFolder>() {
            @Override
            public void onComplete(List<LocalMediaFolder> list) {
                folders = list;
                if (folders != null && folderAdapter != null) {
                    folderAdapter.setData(folders);
                }
                loadMediaPage();
            }
        });

        switchView.setOnClickListener(this::onSwitchClick);
    }

    /**
     * Layout managers are rebuilt on each call because bindAsset looks the views up again, while
     * each adapter is created once and reused, so the image selection survives later bindings.
     */
    private void initRecyclers() {
        GridLayoutManager imgManager = new GridLayoutManager(getActivity(), 4);
        imageRecycler.setLayoutManager(imgManager);
        if (null == imageAdapter) {
            imageAdapter = new ImageSelectAdapter(getActivity(), this::onImageListChanged);
        }
        imageRecycler.setAdapter(imageAdapter);
        imageRecycler.setEnabledLoadMore(true);
        // When the grid nears its end, the preload callback asks for the next page; loadNextPage
        // ignores the request unless the last page reported more.
        imageRecycler.setOnRecyclerViewPreloadListener(this::loadNextPage);
        LinearLayoutManager folderManager = new LinearLayoutManager(getActivity());
        folderRecycler.setLayoutManager(folderManager);
        if (null == folderAdapter) {
            folderAdapter = new FolderSelectAdapter(getActivity(), new FolderSelectAdapter.FolderSelectListener() {
                @Override
                public void onFolderSelected(LocalMediaFolder folder) {
                    // Returns to the image grid, then reloads page 1; loadMediaPage reads the new
                    // folder from folderAdapter's selected position.
                    close();
                    pageNo = 1;
                    loadMediaPage();
                }

                @Override
                public void close() {
                    folderImgPanel.setVisibility(View.VISIBLE);
                    folderPanel.setVisibility(View.GONE);
                }
            });
        }

        folderRecycler.setAdapter(folderAdapter);

        if (null != folders) {
            folderAdapter.setData(folders);
        }
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        layoutRecycler.setLayoutManager(layoutManager);
        if (null == layoutAdapter) {
            layoutAdapter = new PuzzleLayoutAdapter(getActivity(), this::onLayoutPicked);
        }
        layoutRecycler.setAdapter(layoutAdapter);
    }

    private void onImageListChanged(List<String> selectedList) {
        applySelection(selectedList);
    }

    /**
     * With hasMore true and pageNo 2, a preload moves to page 3, and loadMediaPage appends that
     * page because pageNo is above 1.
     */
    private void loadNextPage() {
        if (hasMore) {
            pageNo++;
            loadMediaPage();
        }
    }

    private void onLayoutPicked(PuzzleImgModel model) {
        applyShapeModel(model);
    }

    private void onImgTabClick(View v) {
        switchMode(MODE_IMG);
    }

    private void onLayoutTabClick(View v) {
        switchMode(MODE_LAYOUT);
    }

    private void onBorderTabClick(View v) {
        switchMode(MODE_BORDER);
    }

    private void onDeleteClick(View v) {
        showDeleteConfirm();
    }

    private void onFolderNameClick(View v) {
        folderImgPanel.setVisibility(View.GONE);
        folderPanel.setVisibility(View.VISIBLE);
    }

    private void onSwitchClick(View v) {
        randomizeLayout();
    }

    /**
     * Only the image mode shows the grid, so loads in the other modes are skipped, and refreshTabs
     * reloads when the image mode returns.
     */
    private void loadMediaPage() {
        if (currentMode != MODE_IMG) {
            return;
        }
        if (null == folders || folders.isEmpty()) {
            return;
        }
        // Before folderAdapter exists, the first folder in the loader's list is used.
        int folderIndex = null != folderAdapter ? folderAdapter.getSelectedPosition() : 0;
        mediaLoader.loadPageMediaData(folders.get(folderIndex).getBucketId(), pageNo, new OnQueryDataResultListener<LocalMedia>() {
            @Override
            public void onComplete(List<LocalMedia> data, int currentPage, boolean isHasNextPage) {
                super.onComplete(data, currentPage, isHasNextPage);
                // A page that arrives before the grid adapter exists is dropped, and hasMore stays
                // unchanged.
                if (null == imageAdapter) {
                    return;
                }
                hasMore = isHasNextPage;
                // Page 1 replaces the grid contents, so a folder switch shows no images from the
                // previous folder; later pages are appended.
                if (pageNo > 1) {
                    imageAdapter.addData(data);
                } else {
                    imageAdapter.setData(data);
                }
            }
        });
    }

    /**
     * Picks a random layout for the same number of shapes; it may pick the one already in use. The
     * chosen index is also marked in the layout list so the highlight matches what is applied.
     */
    private void randomizeLayout() {
        if (null == puzzleModel) {
            return;
        }
        List<PuzzleImgModel.ShapeMode> current = puzzleModel.getShapeModes();
        List<PuzzleImgModel> candidates = PuzzleImgRepository.getInstance().getPuzzles(current.size());
        if (candidates.isEmpty()) {
            return;
        }
        int randomIndex = new Random().nextInt(candidates.size());
        if (null != layoutAdapter) {
            layoutAdapter.setSelectedPosition(randomIndex);
        }
        applyShapeModel(candidates.get(randomIndex));
    }

    // Moves the current images into the shapes of the given layout
    private void applyShapeModel(PuzzleImgModel template) {
        // Index i of the template goes to the current shape i: each shape keeps its image file and
        // only gets a new outline path, whose center is recomputed from the path's points.
        List<PuzzleImgModel.ShapeMode> current = puzzleModel.getShapeModes();
        for (int i = 0; i < current.size(); i++) {
            PuzzleImgModel.ShapeMode target = current.get(i);
            target.setPath(template.getShapeModes().get(i).getPath());
            target.setCenter(KeyboardUtils.getCenter(target.getPath().getPoints()));
        }
        // Posting an empty SelectedAsset appears to clear any asset selection tied to the old
        // shape geometry before the timeline redraws.
        org.greenrobot.eventbus.EventBus.getDefault().post(SelectedAsset.createEmpty());
        getTimelineController().refreshTimeline();
    }

    /**
     * Rebuilds the collage from the grid's ordered list of file paths. Any exception is logged,
     * and the panel is left as it was at that point.
     */
    private void applySelection(List<String> selectedImages) {
        try {
            // The background is updated first, based on the adapter's selection state, before the
            // collage itself changes.
            updateBackground();
            if (null == selectedImages || selectedImages.isEmpty()) {
                // With no images, the hint returns, the shuffle and delete buttons hide, and the
                // puzzle is removed from the editor.
                countTips.setVisibility(View.VISIBLE);
                switchView.setVisibility(View.GONE);
                deleteView.setVisibility(View.GONE);
                puzzleModel.getShapeModes().clear();
                VideoEffectsEditor vm = (VideoEffectsEditor) getTimelineController();
                vm.removePuzzle();
                return;
            }
            org.greenrobot.eventbus.EventBus.getDefault().post(new ExportVipCheckEvent());
            countTips.setVisibility(View.GONE);
            switchView.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.VISIBLE);
            if (null == puzzleModel) {
                puzzleModel = new PuzzleImgModel();
            }
            // Layouts are looked up by image count. With 3 images, only three-shape layouts are
            // listed; if there are none, the layout list is emptied and the collage stays
            // unchanged.
            List<PuzzleImgModel> candidates = PuzzleImgRepository.getInstance().getPuzzles(selectedImages.size());
            if (null != layoutAdapter) {
                layoutAdapter.setData(candidates);
            }
            if (candidates.isEmpty()) {
                return;
            }
            // The first layout for this image count is the default one
            List<PuzzleImgModel.ShapeMode> template = candidates.get(0).getShapeModes();
            int index = 0;
            List<PuzzleImgModel.ShapeMode> current = puzzleModel.getShapeModes();
            current.clear();
            // Image k gets shape k of the default layout in selection order, so the second image
            // picked takes the layout's second slot.
            for (String path : selectedImages) {
                PuzzleImgModel.ShapeMode mode = new PuzzleImgModel.ShapeMode();
                mode.setPath(template.get(index).getPath());
                mode.setFilePath(path);
                mode.setCenter(KeyboardUtils.getCenter(mode.getPath().getPoints()));
                current.add(mode);
                index++;
            }
            org.greenrobot.eventbus.EventBus.getDefault().post(SelectedAsset.createEmpty());
            VideoEffectsEditor vm = (VideoEffectsEditor) getTimelineController();
            // The same model instance is handed over each time, so later padding and corner
            // changes edit what the editor holds.
            vm.applyPuzzle(puzzleModel);
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    /**
     * Tab selection and panel visibility both follow currentMode, so exactly one tab and one panel
     * are active.
     */
    private void refreshTabs() {
        imgTab.setSelected(currentMode == MODE_IMG);
        layoutTab.setSelected(currentMode == MODE_LAYOUT);
        borderTab.setSelected(currentMode == MODE_BORDER);

        imgPanel.setVisibility(currentMode == MODE_IMG ? View.VISIBLE : View.GONE);
        layoutPanel.setVisibility(currentMode == MODE_LAYOUT ? View.VISIBLE : View.GONE);
        borderPanel.setVisibility(currentMode == MODE_BORDER ? View.VISIBLE : View.GONE);

        // Entering image mode here reloads the grid from page 1.
        pageNo = 1;
        // This call returns early in the layout and border modes, so the reset affects only the
        // image mode.
        loadMediaPage();
    }

    // White background while images are selected (unless customised), dark otherwise
    private void updateBackground() {
        MediaAssetsComposition.BackgroundEnv env = getComposition().getBackgroundEnv();
        // When images are selected, a custom color, image or blur is kept, and only a default
        // background is turned white. With no selection, the color always returns to dark, even if
        // it was custom.
        if (hasSelectedImages()) {
            if (!isDefaultBackground()) return;
            env.color = "#ffffffff";
        } else {
            env.color = "#ff141416";
        }
        getTimelineController().refreshAndCommit();
    }

    private void switchMode(int mode) {
        // With nothing selected, every tab click falls back to the image mode, shakes the count
        // hint and reloads the grid, so the layout and border modes can't open empty.
        if (null == imageAdapter || !imageAdapter.hasSelected()) {
            currentMode = MODE_IMG;
            shakeTips();
            refreshTabs();
            return;
        }
        // Re-clicking the active tab returns here, so the grid does not reload.
        if (mode == currentMode) {
            return;
        }
        currentMode = mode;
        refreshTabs();
    }

    /**
     * Draws attention to the hint telling the user to pick images first.
     */
    private void shakeTips() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.puzzle_img_tips_shake);
        countTips.startAnimation(animation);
    }

    private void showDeleteConfirm() {
        deleteDialog = new ExitInputDialog(getActivity(), new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {

            }

            @Override
            public void sure(String inputStr) {
                // Confirming only clears the grid's selection; cancelling does nothing.
                if (null != imageAdapter) {
                    imageAdapter.clearSelected();
                }
            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        deleteDialog.setTitleText("提示");
        deleteDialog.setTipsText("删除所有选中图片？");
        deleteDialog.show();
    }

    /**
     * The background counts as default only if its color is one of the two colors updateBackground
     * sets, and it has no background image, no local image file and no realtime blur.
     */
    private boolean isDefaultBackground() {
        MediaAssetsComposition.BackgroundEnv env = getComposition().getBackgroundEnv();
        boolean ok = (TextUtils.equals(env.color, "#ff141416") || TextUtils.equals(env.color, "#ffffffff"))
                && TextUtils.isEmpty(env.backgroundImagePath)
                && TextUtils.isEmpty(env.imageLocalFilePath)
                && !env.realtimeBlur;
        return ok;
    }

    public void syncSelectedShape() {
        // Highlights in the grid the image of the shape currently stored as selected in
        // ConfigManager, if there is one.
        PuzzleImgModel.ShapeMode mode = ConfigManager.getInstance().getSelectedShape();
        if (mode == null) {
            return;
        }
        if (null != imageAdapter) {
            imageAdapter.setCurrentPath(mode.getFilePath());
        }
    }

    /**
     * Reads the grid adapter, which holds the selection; before the first bindAsset there is no
     * adapter, so the answer is false.
     */
    public boolean hasSelectedImages() {
        if (null == imageAdapter) {
            return false;
        }
        return imageAdapter.hasSelected();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.puzzle_img_select_handler_layout;
    }

    public void bindAsset(SelectedAsset asset, int type) {
        // Called before the contentView lookups below, which all read views from the panel it
        // shows.
        super.showEditView(asset);
        // The caller chooses the starting tab; refreshTabs at the end shows the matching panel.
        currentMode = type;
        pageNo = 1;
        imageRecycler = (RecyclerPreloadView) contentView.findViewById(R.id.rv_img);
        folderRecycler = (RecyclerView) contentView.findViewById(R.id.rv_folder);
        deleteView = contentView.findViewById(R.id.iv_delete);
        imgTab = contentView.findViewById(R.id.tv_img);
        folderPanel = (ViewGroup) contentView.findViewById(R.id.fl_folder);
        folderImgPanel = (ViewGroup) contentView.findViewById(R.id.fl_folder_img);
        folderNameView = contentView.findViewById(R.id.tv_folder_name);
        layoutRecycler = (RecyclerView) contentView.findViewById(R.id.rv_layout);
        innerSeekBar = (IndicatorSeekBar) contentView.findViewById(R.id.seekbar_inner);
        // Stores padding as a fraction of the preview's longer side: with a 1080x1920 preview, a
        // seek value of 96 stores 96/1920 = 0.05, so the border scales with the output size.
        innerSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (null != puzzleModel) {
                    Size size = getComposition().getVideoPreviewSize();
                    int max = Math.max(size.getWidth(), size.getHeight());
                    float progress = seekParams.progressFloat / max;
                    puzzleModel.setInnerPadding(progress);
                }
                // The drag overlay is redrawn and the editor is reset on every seek event, whether
                // or not a model exists yet.
                dragView.postInvalidate();
                resetEditor();
            }
        });
        outerSeekBar = (IndicatorSeekBar) contentView.findViewById(R.id.seekbar_outter);
        outerSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (null != puzzleModel) {
                    Size size = getComposition().getVideoPreviewSize();
                    int max = Math.max(size.getWidth(), size.getHeight());
                    float progress = seekParams.progressFloat / max;
                    puzzleModel.setOutPadding(progress);
                }
                dragView.postInvalidate();
                resetEditor();
            }
        });
        cornerSeekBar = (IndicatorSeekBar) contentView.findViewById(R.id.seekbar_corner);
        cornerSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (null != puzzleModel) {
                    // The corner value is stored as progress over 100, so 50 becomes 0.5.
                    puzzleModel.setCorners(seekParams.progressFloat / 100.0f);
                }
                dragView.postInvalidate();
                resetEditor();
            }
        });

        imgTab.setOnClickListener(this::onImgTabClick);
        layoutTab = contentView.findViewById(R.id.tv_layout);
        layoutTab.setOnClickListener(this::onLayoutTabClick);
        borderTab = contentView.findViewById(R.id.tv_border);
        borderTab.setOnClickListener(this::onBorderTabClick);

        imgPanel = (ViewGroup) contentView.findViewById(R.id.fl_img);
        layoutPanel = (ViewGroup) contentView.findViewById(R.id.fl_layout);
        borderPanel = (ViewGroup) contentView.findViewById(R.id.fl_border);

        deleteView.setOnClickListener(this::onDeleteClick);
        folderNameView.setOnClickListener(this::onFolderNameClick);
        // Restores the sliders by reversing the divisions in the listeners: inner padding 0.05 on
        // a 1920-pixel longer side puts the slider back at 96.
        if (null != puzzleModel) {
            Size size = getComposition().getVideoPreviewSize();
            int max = Math.max(size.getWidth(), size.getHeight());
            innerSeekBar.setProgress(puzzleModel.getInnerPadding() * max);
            outerSeekBar.setProgress(puzzleModel.getOutPadding() * max);
            cornerSeekBar.setProgress(puzzleModel.getCorners() * 100);
        }
        deleteView.setVisibility(hasSelectedImages() ? View.VISIBLE : View.GONE);
        // The recyclers need the views found above, and refreshTabs comes last because it needs
        // the tabs, the panels and the adapters.
        initRecyclers();
        refreshTabs();
    }

    /**
     * True only when more than four images are in the collage and the cached counter under
     * "puzzle_img_limit" is above 2; for example, 5 images with a counter of 3 give true, and 4
     * images always give false.
     */
    public boolean shouldShowLimitTip() {
        if (!hasSelectedImages()) {
            return false;
        }
        if (null == puzzleModel) {
            return false;
        }
        if (puzzleModel.getShapeModes().size() <= 4) {
            return false;
        }
        return getActivity().getCacheManager().getInt("puzzle_img_limit") > 2;
    }
}
