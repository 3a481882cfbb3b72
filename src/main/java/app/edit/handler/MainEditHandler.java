/*
 * Runs the template editing screen on top of TimelinePlayerBase with a TemplateEditor, linking the
 * playback engine, the page-thumbnail strip, the action strip and a set of sub-panels. Each edit
 * that changes the asset list (duplicate, delete, insert) follows the same path: it changes the
 * composition's assets, layers and text entities, rebuilds the track through transitionHandler,
 * recomputes transition timing and frames with applyTransitionDurations, then rebuilds the page
 * list. The shared state is the transition cap transitionScale, the first-layer template
 * sourceComposition and the page adapter. setupPageList must run before anything that touches the
 * page adapter, including playhead movement and selection events. Numeric action and type codes
 * from the action list are routed to panels in handleEditFunction.
 */
package app.edit.handler;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.ExportManager;
import app.editor.TemplateEditor;
import editor.EditorContext;
import timeline.EditorListener;
import app.editor.preview.TimelinePlayerBase;
import app.editor2.CompositionHistory;
import app.editor2.ViewUtils;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.BookPageBean;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.edit.handler.AssetEditHandler;
import com.aldatro.video.ui.edit.handler.LutFilterHandler;
import com.aldatro.video.ui.edit.handler.TextEditHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoClip;

import log.Logger;

import media.MediaFileUtils;

import util.KeyboardUtils;
import util.MainHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The host type T must implement EditorHost, because sub-panels are attached to its overlay
 * container and resetEditor pushes preview and time-range updates to it.
 */
public class MainEditHandler<T extends MainEditHandler.EditorHost> extends TimelinePlayerBase<T, TemplateEditor> {

    /**
     * The engine singleton, used here for frame grabs, reading the playhead position and export.
     */
    private final NvsStreamingContext streamingContext = NvsStreamingContext.getInstance();
    /**
     * Created only in setupPageList. refreshPages, refreshPageThumbnails and onPlayheadMoved
     * dereference it, so the page list must be set up before they run.
     */
    private RecyclerAdapter<BookPageBean> pageAdapter;
    private RecyclerAdapter<VevEditorBean> actionAdapter;
    private LinearLayoutManager pageLayoutManager;
    /**
     * Stays null when createSubHandlers returns early. Its presence gates transition
     * recomputation, the refresh in refreshAfterEdit and export.
     */
    protected AssetEditHandler<AssetEditHandler.AssetClickListener> transitionHandler;// 主时间轴区域
    private RecyclerView pageView;
    /**
     * Upper bound on each transition length, in the same unit as an asset's range duration. It
     * starts at 1 and is replaced by initTransitionScale and by TransformPanel.applyScale.
     */
    private double transitionScale = 1;
    private MediaAsset currentAsset;
    /**
     * The asset most recently seen under the playhead by onPlayheadMoved. It is compared by
     * reference, so only a change of asset triggers a page reselect.
     */
    private MediaAsset lastAsset;
    /**
     * A JSON copy of the composition's first layer, taken at construction. It serves as the
     * template for layers created by insertLocalMedia and is handed to PinPPanel.
     */
    private LayerAssetComposition sourceComposition;//画中画

    private TextEditHandler<TextEditHandler.TextEditListener> textHandler;//文字编辑
    private PageDurationEditor<PageDurationEditor.PageDurationListener> cutHandler;
    private MusicPanel<MusicPanel.Host> playbackHandler;
    private PinPPanel<PinPPanel.Host> layerHandler;//画中画
    private TransformPanel<TransformPanel.Host> speedHandler;
    private LutFilterHandler<Object> filterHandler;
    private OverlayHandler<OverlayHandler.OverlayListener> overlayHandler;

    public MainEditHandler(EditorContext activity, NvsLiveWindowExt liveWindow, RelativeLayout container, TimelineEditorLayout timelineEditor, TemplateMediaAssetsComposition templateMediaAssetsComposition, Size defaultSize, Size videoRes, T listener) {
        super(activity, new TemplateEditor(activity.getContext(), templateMediaAssetsComposition, liveWindow, container, videoRes), liveWindow, container, timelineEditor, defaultSize, videoRes, listener);
        this.container = container;
        // A layer template exists only when the composition already has at least one layer.
        // Otherwise insertLocalMedia builds each layer from the picked file.
        if (getComposition().getLayers().size() > 0) {
            sourceComposition = new LayerAssetComposition((JsonObject) getComposition().getLayers().get(0).toJson(), templateMediaAssetsComposition.editorDirectory);
        }
        // Must precede createSubHandlers, because TransformPanel is given transitionScale as its
        // starting value when it is constructed.
        initTransitionScale();
        createSubHandlers();
        refreshAfterEdit();
    }

    /**
     * 更新转场时间
     */
    private void applyTransitionDurations(boolean refreshThumbnails) {
        // Walks every boundary between neighbouring clips on the video track and stores a
        // transition on the left clip's asset: its length, a start centred on the boundary, and
        // frames grabbed on each side. Any exception is logged and stops the walk, so boundaries
        // after the failing one are not updated.
        try {
            // With zero or one clip there is no boundary, so nothing is written.
            int clipCount = transitionHandler.getVideoTrack().getClipCount();
            if (clipCount <= 1) {
                return;
            }
            // The last clip is skipped because there is no following clip to transition into.
            for (int i = 0; i < clipCount - 1; i++) {
                NvsVideoClip clip = transitionHandler.getVideoTrack().getClipByIndex(i);
                MediaAsset asset = transitionHandler.getTimelineController().getAssetOfClip(clip);
                asset.videoTranslationPair.transWithPInP = true;
                // The length is half the asset's duration, capped by transitionScale, with a floor
                // of 1. With a duration of 4 and a scale of 1.5: 4/2 = 2, min(1.5, 2) = 1.5,
                // max(1, 1.5) = 1.5. With a duration of 1.5: 0.75, then min(1.5, 0.75) = 0.75,
                // then max(1, 0.75) = 1, so the floor wins even past half the clip.
                double duration = asset.range.duration / 2d;
                duration = Math.min(transitionScale, duration);
                duration = Math.max(1, duration);
                // A new TransInfo always receives the computed length. An existing one is
                // overwritten only when the flag is true (the TransformPanel path), so the other
                // callers keep stored durations and only reposition them.
                if (asset.videoTranslationPair.transInfo == null) {
                    asset.videoTranslationPair.transInfo = new MediaAsset.ClipTranslationPair.TransInfo();
                    asset.videoTranslationPair.transInfo.duration = (long) (duration * microsecondUnit);
                } else {
                    if (refreshThumbnails) {
                        asset.videoTranslationPair.transInfo.duration = (long) (duration * microsecondUnit);
                    }
                }
                // Centres the transition on the clip's out point. An out point of 5,000,000 with a
                // duration of 1,000,000 gives a start of 4,500,000.
                asset.videoTranslationPair.transInfo.startTime = clip.getOutPoint() - asset.videoTranslationPair.transInfo.duration / 2;

                // Frames are grabbed again on each pass, because the start time may have moved
                // after clips were added, removed or retimed.
                grabTransitionFrames(asset.videoTranslationPair, i);
            }
        } catch (Exception ex) {
            Logger.error("handler", ex.getMessage());
        }
    }


    /**
     * 获取转场需要的图片
     */
    private void grabTransitionFrames(MediaAsset.ClipTranslationPair pair, int index) {
        // The "from" image is taken 300000 timeline units before the transition starts, and the
        // "to" image exactly where it ends. Both depend on startTime and duration being set first.
        pair.transInfo.fromFilePath = streamingContext.grabImageFromTimeline(transitionHandler.getTimeline(), pair.transInfo.startTime - 300000L, new NvsRational(1, 1));
        pair.transInfo.toFilePath = streamingContext.grabImageFromTimeline(transitionHandler.getTimeline(), pair.transInfo.startTime + pair.transInfo.duration, new NvsRational(1, 1));
    }


    /**
     * 复制选中要素
     */
    private void duplicateSelectedAsset() {
        // Duplicates the page under the playhead together with the layers and text visible at that
        // time. All copies are appended at the end of the timeline.
        long time = getCurrentTime();
        MediaAsset asset = getTimelineController().getAssetAtPosition(time);
        if (asset == null) {
            getActivity().showToast("复制错误");
            return;
        }

        // A deep copy through JSON. Because it is appended to the asset list, the new page is the
        // last one.
        MediaAsset newAsset = new MediaAsset((JsonObject) asset.toJson(), getComposition().editorDirectory, true);
        getComposition().getAssets().add(newAsset);

        // 复制画中画
        List<LayerAssetComposition> layers = getTimelineController().getLayersAtTime(time);
        if (layers != null) {
            for (LayerAssetComposition layer : layers) {
                LayerAssetComposition layerAssetComposition = new LayerAssetComposition((JsonObject) layer.toJson(), getComposition().editorDirectory);
                // The timeline duration is read before the track is rebuilt, so it is the old end,
                // which is exactly where the appended copy will start.
                layerAssetComposition.showingTime = (double) getTimeline().getDuration() / microsecondUnit;
                getComposition().layers.add(layerAssetComposition);
            }
        }

        // 复制文字
        List<VideoTextEntity> textEntities = getTimelineController().getTextEntitiesAtTime(time);
        if (textEntities != null) {
            for (VideoTextEntity textEntity : textEntities) {
                VideoTextEntity textEntityNew = new VideoTextEntity((JsonObject) textEntity.toJson(), true);
                // Each copied text keeps its own duration but starts at that same old end.
                textEntityNew.setTimeRange(TimeRange.fromMicrosecond(getTimeline().getDuration(), textEntityNew.getTimeRange().getDurationL()));
                getComposition().videoTextEntities.add(textEntityNew);
            }
        }

        // The first refresh builds clips for the new asset, so applyTransitionDurations can read
        // their out points. The second refresh applies the transition data it wrote.
        if (transitionHandler != null) {
            transitionHandler.refreshAll();
            applyTransitionDurations(false);
            transitionHandler.refreshAll();
        }

        // Rebuilds the page list so the new page gets a thumbnail. It also clears the selection
        // and restores the playhead.
        refreshPages();
    }


    /**
     * 删除选中的素材
     */
    private void deleteSelectedAsset() {
        // Deletion picks one target in priority order: a selected text, then a selected asset,
        // then the whole page under the playhead. The first two return as soon as they are
        // removed.
        try {
            //先删除文字
            if (getSelectedText() != null) {
                getTimelineController().removeTextEntities(getSelectedText());
                getEventBus().post(SelectedAsset.createEmpty());
                resetEditor();
                return;
            }
            if (getSelectedAsset() != null) {
                getTimelineController().removeAsset(getSelectedAsset());
                getEventBus().post(SelectedAsset.createEmpty());
                resetEditor();
                return;
            }
            // Refuses to remove the last remaining page.
            if (getComposition().getAssets().size() <= 1) {
                getActivity().showToast("至少保留一个素材");
                return;
            }
            long time = getCurrentTime() + 0 * microsecondUnit;
            // Nothing lies under the playhead, so there is no page to delete.
            if (getTimelineController().getAssetAtPosition(time) == null) {
                return;
            }
            // 画中画
            List<LayerAssetComposition> layers = getTimelineController().getLayersAtTime(time);
            if (layers != null) {
                for (LayerAssetComposition layer : layers) {
                    getTimelineController().removeAsset(layer.asset);
                }
            }

            // 文字
            List<VideoTextEntity> textEntities = getTimelineController().getTextEntitiesAtTime(time);
            if (textEntities != null) {
                for (VideoTextEntity textEntity : textEntities) {
                    getTimelineController().removeTextEntities(textEntity);
                }
            }

            MediaAsset asset = getTimelineController().getAssetAtPosition(time);
            // The page's out point is read while its clip still exists, before
            // transitionHandler.removeAsset drops it from the track.
            double currentTime = (double) getTimelineController().getVideoClip(asset).getOutPoint() / microsecondUnit;
            // Items starting at or after the removed page's end move back by its duration. A page
            // ending at 8 with a duration of 3 moves a layer shown at 10 to 7. Items starting
            // before 8 keep their time.
            for (LayerAssetComposition layer : getComposition().layers) {
                if (layer.showingTime >= currentTime) {
                    layer.showingTime = layer.showingTime - asset.range.duration;
                }
            }
            for (VideoTextEntity videoTextEntity : getComposition().videoTextEntities) {
                if (videoTextEntity.getTimeRange().getStartTime() >= currentTime) {
                    videoTextEntity.setTimeRange(new TimeRange(videoTextEntity.getStartTime() - asset.range.duration, videoTextEntity.getTimeRange().getDuration()));
                }
            }
            //最后一个转场不需要
            if (asset != null) {
                // After removal, the asset now at the end of the list has no following page, so
                // its transition info is cleared.
                transitionHandler.removeAsset(asset);
                getComposition().getAssets().get(getComposition().getAssets().size() - 1).videoTranslationPair.transInfo = null;
            }
            if (transitionHandler != null) {
                // Recomputes transitions for the new boundaries, then refreshes so they take
                // effect.
                applyTransitionDurations(false);
                transitionHandler.refreshAll();
            }
            refreshPages();
            resetEditor();
        } catch (Exception ex) {
            Logger.error("handler", ex.getMessage());
        }
    }


    private void createSubHandlers() {
        // Without an edit target, no sub-panel is created. Every panel field then stays null,
        // which is why the callers null-check them.
        if (editTarget == null) {
            return;
        }

        // Clicks from the asset track go to onAssetClicked, which does nothing. Each panel is
        // added to childHandlers so unregisterBusListeners can reach it.
        transitionHandler = new AssetEditHandler<>(editorContext, createEditCallback((AssetEditHandler.AssetClickListener) MainEditHandler::onAssetClicked));
        childHandlers.add(transitionHandler);

        textHandler = new TextEditHandler<>(editorContext, ((EditorHost) editTarget).getOverlayContainer(), createEditCallback(new TextEditHandler.TextEditListener() {
            @Override
            public void removeEntity(VideoTextEntity textEntity) {
                // Removal is routed through handleAction(6), which empties, applies and then
                // removes the selected text.
                handleAction(6);
                refreshAfterEdit();
            }

            @Override
            public void addEntity(VideoTextEntity newTextEntity) {
                MediaAsset asset = getTimelineController().getAssetAtPosition(getCurrentTime());
                // A new text spans the page under the playhead, from its clip's in point for the
                // page's full range duration.
                newTextEntity.setTimeRange(TimeRange.fromMicrosecond(getTimelineController().getVideoClip(asset).getInPoint(), asset.range.getDurationL()));
            }

            @Override
            public void updateEntity(VideoTextEntity textEntity) {

            }

        }));
        childHandlers.add(textHandler);
        childHandlers.add(cutHandler = new PageDurationEditor<>(editorContext, ((EditorHost) editTarget).getOverlayContainer(), createEditCallback(new PageDurationEditor.PageDurationListener() {
            @Override
            public void onDurationChanged() {
                // A duration change only resyncs the playhead and the host's time range.
                resetEditor();
            }

            @Override
            public void onDurationApplied() {
                // A confirmed duration repositions transitions but keeps their stored lengths,
                // because false is passed.
                applyTransitionDurations(false);
            }
        })));
        childHandlers.add(playbackHandler = new MusicPanel<>(editorContext, ((EditorHost) editTarget).getOverlayContainer(), createEditCallback(new MusicPanel.Host() {
            @Override
            public void onMusicEdited(boolean playAtStart) {
                if (playAtStart) {
                    // When asked to play from the start, the whole timeline plays from 0.
                    // Otherwise playback resumes from the current position.
                    playRange(0, getTimeline().getDuration());
                } else {
                    resumePlayback();
                }
            }

            @Override
            public void onSeekPreview() {
                pausePlaybackIfPlaying();
            }
        })));
        childHandlers.add(layerHandler = new PinPPanel<>(editorContext, ((EditorHost) editTarget).getOverlayContainer(), createEditCallback(new PinPPanel.Host() {
            @Override
            public void onEditDone() {
                // A finished picture-in-picture edit changes page frames, so the thumbnails are
                // regrabbed.
                refreshPageThumbnails();
            }

            @Override
            public LayerAssetComposition getPinPComposition() {
                return sourceComposition;
            }

        })));
        // Receives the current transitionScale, so initTransitionScale must already have run.
        childHandlers.add(speedHandler = new TransformPanel<>(editorContext, ((EditorHost) editTarget).getOverlayContainer(), transitionScale, createEditCallback(new TransformPanel.Host() {
            @Override
            public void onTransformChanged() {
                resetEditor();
            }

            @Override
            public void applyScale(double newTransitionDuration) {
                // A new cap is stored and applied with true, so existing transition lengths are
                // recomputed from it.
                transitionScale = newTransitionDuration;
                applyTransitionDurations(true);
            }

        })));
        // The filter panel gets an EditorListener with no overrides.
        childHandlers.add(filterHandler = new LutFilterHandler<>(editorContext, ((EditorHost) editTarget).getOverlayContainer(), createEditCallback(new EditorListener() {
        })));
        childHandlers.add(overlayHandler = new OverlayHandler<>(editorContext, ((EditorHost) editTarget).getOverlayContainer(), createEditCallback(new OverlayHandler.OverlayListener() {
            @Override
            public void onOverlayChanged() {
                // Overlay changes collapse the transition view and refresh the page thumbnails.
                hideTransitionHandler();
                refreshPageThumbnails();
            }
        })));

        // Seeds currentAsset from the playhead once the panels exist.
        updateCurrentAsset(getCurrentTime());
    }


    /**
     * 初始化转场时间
     */
    private void initTransitionScale() {
        if (getComposition().getAssets().size() > 0) {
            // Only the first asset's transition is read. A stored duration of 1.5 ×
            // microsecondUnit yields a cap of 1.5. Without one, the cap stays at 1.
            MediaAsset.ClipTranslationPair pair = getComposition().getAssets().get(0).videoTranslationPair;
            if (pair != null && pair.transInfo != null) {
                transitionScale = pair.transInfo.duration / (double) microsecondUnit;
            }
        }
    }

    private void refreshPlayheadDeferred() {
        // Posted with a delay by refreshAfterEdit, so the playhead and host are resynced after the
        // refreshes settle.
        resetEditor();
    }

    /**
     * 隐藏转场handler
     */
    private void hideTransitionHandler() {
        if (transitionHandler != null) {
            transitionHandler.refreshView(false);
        }
    }

    /**
     * 刷新最下方缩略图
     */
    private void refreshPages() {
        // Builds a fresh page list from the composition, selecting the page under the playhead.
        // The time is saved first so it can be restored at the end.
        long time = getCurrentTime();
        List<BookPageBean> entities = new ArrayList<>();
        MediaAsset currentAsset = getTimelineController().getAssetAtPosition(getCurrentTime());
        for (MediaAsset asset : getComposition().getAssets()) {
            BookPageBean entity = new BookPageBean();
            entity.mMediaAsset = asset;
            if (currentAsset == asset) {
                entity.isSelected = true;
            }
            com.meicam.sdk.NvsClip clip = getTimelineController().getVideoClip(asset);
            if (clip != null) {
                // The thumbnail is taken at the clip's in point plus half the asset's range
                // duration. Pages without a clip get no bitmap.
                Bitmap bitmap = streamingContext.grabImageFromTimeline(getTimeline(), clip.getInPoint() + asset.range.getDurationL() / 2, new NvsRational(1, 1));
                entity.mBitmap = bitmap;
            }
            entities.add(entity);
        }
        // Replaces the adapter data entirely, so the previous selection and bitmaps are dropped.
        pageAdapter.setData(entities);
        getEventBus().post(SelectedAsset.createEmpty());
        // Clears any selected element and seeks back to the saved time.
        seekTo(time, 0);
    }

    /**
     * 撤销/重做后，页面列表跟随恢复的页面
     */
    @Override
    public void refreshEditState() {
        // After undo or redo, the composition has been restored, so the page list is rebuilt to
        // match it.
        super.refreshEditState();
        refreshPages();
    }

    /**
     * 更新当前asset
     */
    private void updateCurrentAsset(long time) {
        currentAsset = getTimelineController().getAssetAtPosition(time);
    }

    @Override
    public void stopPlayback() {
        // currentAsset is updated after stopping, so it reflects where playback halted.
        super.stopPlayback();
        updateCurrentAsset(getCurrentTime());
    }

    /**
     * 刷新播放头
     */
    @Override
    public void resetEditor() {
        // Acts only when the engine state is not 3. It seeks to the engine's own current position,
        // then clears the host preview and reports the timeline length and the current time.
        if (getEngineState() != 3) {
            seekTo(streamingContext.getTimelineCurrentPosition(getTimeline()), 0);
            if (editTarget != null) {
                ((EditorHost) editTarget).clearPreview();
                ((EditorHost) editTarget).updateTimeRange(getTimeline().getDuration(), getCurrentTime());
            }
        }
    }

    /**
     * 给当前page添加音乐
     */
    public void addMusicFromFile(MediaFileUtils.FileInfo fileInfo) {
        if (playbackHandler != null) {
            // Music is placed at the current playhead time. Nothing happens if the panels were
            // never created.
            playbackHandler.addMusic(fileInfo, getCurrentTime());
        }
    }


    private static void onAssetClicked(MediaAsset asset, int position) {
    }

    /**
     * 缩略图
     */
    public void setupPageList(RecyclerView recyclerView) {
        // The timeline strip is hidden, and the page list takes its place.
        timelineLayout.setVisibility(View.GONE);
        pageView = recyclerView;
        List<BookPageBean> bookPageBeans = new ArrayList<>();
        // The first and last pages get half the screen width as outer margins. The pages between
        // are spaced by a 15dp gap, with a 100×60dp base size.
        int margin = ScreenUtils.getScreenWidth(getActivity()) / 2;
        int gap = ScreenUtils.dpToPx(getActivity(), 15);
        int width = ScreenUtils.dpToPx(getActivity(), 100);
        int height = ScreenUtils.dpToPx(getActivity(), 60);
        for (MediaAsset asset : getComposition().getAssets()) {
            BookPageBean bookPageBean = new BookPageBean();
            bookPageBean.mMediaAsset = asset;
            com.meicam.sdk.NvsClip clip = getTimelineController().getVideoClip(asset);
            if (clip != null) {
                // Thumbnails use the same midpoint rule as refreshPages.
                bookPageBean.mBitmap = streamingContext.grabImageFromTimeline(getTimeline(), clip.getInPoint() + asset.range.getDurationL() / 2, new NvsRational(1, 1));
            }
            bookPageBeans.add(bookPageBean);
        }

        // The first page starts selected. This call indexes element 0, so the composition is
        // expected to hold at least one asset.
        bookPageBeans.get(0).isSelected = true;
        pageLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(pageLayoutManager);
        pageAdapter = new RecyclerAdapter<BookPageBean>(getActivity(), bookPageBeans, new int[]{R.layout.item_book_page}) {
            @Override
            protected void convert(ViewHolder holder, BookPageBean page) {
                try {
                    RelativeLayout rlBookPage = (RelativeLayout) holder.getView(R.id.rl_book_page);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlBookPage.getLayoutParams();
                    if (page.isSelected) {
                        // A selected page grows 1.2×, and its gap shrinks by the same factor (15dp
                        // becomes 12.5dp) to offset the wider card. The text size goes from 12 to
                        // 15.
                        params.width = (int) (width * 1.2);
                        params.height = (int) (height * 1.2);
                        holder.setTextSize(R.id.tv_book_page_num, 15);
                        if (holder.getPosition() == 0) {
                            params.leftMargin = margin;
                        } else {
                            params.leftMargin = (int) (gap * 1.0f / 1.2);
                        }
                    } else {
                        params.width = width;
                        params.height = height;
                        holder.setTextSize(R.id.tv_book_page_num, 12);
                        if (holder.getPosition() == 0) {
                            params.leftMargin = margin;
                        } else {
                            params.leftMargin = gap;
                        }
                    }
                    // Only the last item gets the trailing margin. Others get 0, because recycled
                    // views keep their old params.
                    if (holder.getPosition() + 1 == getItemCount()) {
                        params.rightMargin = margin;
                    } else {
                        params.rightMargin = 0;
                    }
                    rlBookPage.setLayoutParams(params);

                    if (page.mBitmap != null) {
                        holder.setImageBitmap(R.id.iv_book_page_pic, page.mBitmap);
                    }
                    // Page labels are 1-based.
                    holder.setText(R.id.tv_book_page_num, "" + (holder.getIndex() + 1));
                    holder.getItemView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A tap selects only this page and redraws. It then seeks into its
                                // clip and scrolls the timeline there.
                                for (BookPageBean pageBean : getData()) {
                                    pageBean.isSelected = false;
                                }
                                page.isSelected = true;
                                notifyDataSetChanged();
                                long time = holder.getPosition() * microsecondUnit;
                                currentAsset = page.mMediaAsset;
                                getEventBus().post(SelectedAsset.createEmpty());
                                com.meicam.sdk.NvsClip clip = getTimelineController().getVideoClip(page.mMediaAsset);
                                if (clip != null) {
                                    // The seek lands 500000 past the clip's in point. If the page
                                    // has a transition, it lands half that transition's duration
                                    // past the in point instead.
                                    long seekTo = clip.getInPoint() + 500000L;
                                    if (page.mMediaAsset.videoTranslationPair != null && page.mMediaAsset.videoTranslationPair.transInfo != null) {
                                        seekTo = (long) (clip.getInPoint() + page.mMediaAsset.videoTranslationPair.transInfo.duration * 0.5);
                                    }
                                    scrollToTime(seekTo);
                                    seekTo(seekTo, 0);
                                    resetEditor();
                                }
                            } catch (Exception ex) {
                                Logger.exception(logTag, ex);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Logger.exception(logTag, ex);
                }
            }
        };
        recyclerView.setAdapter(pageAdapter);
        refreshPageThumbnails();
    }

    @Override
    public void handleAction(int action) {
        super.handleAction(action);
        // For action 6, after the base handling, the selected text is emptied and applied before
        // removal. This clears what is rendered, then the selection is reset with a null asset.
        if (action == 6) {
            if (getSelectedText() != null) {
                getSelectedText().setText("");
                getTimelineController().applyTextEntity(getSelectedText());
                getTimelineController().removeTextEntities(getSelectedText());
                getEventBus().post(new SelectedAsset((MediaAsset) null));
            }
        }
    }

    /**
     * 功能集合
     */
    public void setupActionList(RecyclerView recyclerView) {
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        // The items come from VevEditBean's selected cell list. Each item's type is passed to
        // handleEditFunction on click.
        actionAdapter = new RecyclerAdapter<VevEditorBean>(getActivity(), VevEditBean.getInstance().getSelectedBookCell(getActivity()), new int[]{R.layout.item_action}) {
            @Override
            protected void convert(ViewHolder holder, VevEditorBean action) {
                holder.setText(R.id.tv_action, action.getName());
                KeyboardUtils.tintImage(getActivity(), (ImageView) holder.getView(R.id.iv_action_icon), action.getResId(), R.color.white);
                holder.setImageResource(R.id.iv_action_icon, action.getResId());
                // Type 72 is enabled only while the composition has at least one asset. Disabled
                // items are drawn at half alpha. All other types are always enabled.
                if (action.getType() == 72) {
                    if (getComposition().getAssets().size() > 0) {
                        holder.getItemView().setEnabled(true);
                        holder.getItemView().setAlpha(1f);
                    } else {
                        holder.getItemView().setEnabled(false);
                        holder.getItemView().setAlpha(0.5f);
                    }
                } else {
                    holder.getItemView().setEnabled(true);
                    holder.getItemView().setAlpha(1f);
                }
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity sees the click first. A failure in the edit function is
                        // logged and does not propagate.
                        getActivity().onViewClick(v);
                        try {
                            handleEditFunction(action.getType());
                        } catch (Exception ex) {
                            Logger.error("MainHandler", ex.getMessage());
                        }
                    }
                });
                ViewUtils.addClickEffect(holder.getItemView());
            }
        };
        recyclerView.setAdapter(actionAdapter);
    }

    public void refreshAfterEdit() {
        if (transitionHandler != null) {
            // Same refresh–recompute–refresh pattern as the edit paths, but it uses
            // refreshView(false) and preserves stored durations. It is skipped when the panels
            // were not created.
            transitionHandler.refreshView(false);
            applyTransitionDurations(false);
            transitionHandler.refreshView(false);
            MainHandler.getInstance().postOnMainDelayed(this::refreshPlayheadDeferred, 500);
        }
    }

    /**
     * 插入本地Local Media转场视频/图片
     */
    public void insertLocalMedia(List<LocalMedia> transList) {
        // Each picked file becomes a new page that copies the current last page, plus a layer that
        // shows the file on it.
        MediaAsset lastAsset = getComposition().getAssets().get(getComposition().getAssets().size() - 1);
        if (lastAsset == null) {
            getActivity().showToast("添加错误");
            return;
        }

        // Insertion starts at the current timeline end. Text found at that time is copied onto
        // every new page.
        long time = getInsertPosition();
        List<VideoTextEntity> entities = getTimelineController().getTextEntitiesAtTime(time);
        for (LocalMedia localMedia : transList) {
            String currentPath = localMedia.getLocalPath();
            MediaAsset newAsset = new MediaAsset((JsonObject) lastAsset.toJson(), getComposition().editorDirectory, true);
            // Copies share the last page's composition URI, in addition to its JSON fields.
            newAsset.setCompositionUri(lastAsset.getCompositionUri());
            getComposition().getAssets().add(newAsset);
            LayerAssetComposition newLayerAsset;
            // Without a template layer, one is built from the file at the page's duration.
            // Otherwise the first-layer template is copied, and its range and path are overwritten
            // just below.
            if (sourceComposition == null) {
                MediaAsset mediaAsset = new MediaAsset(localMedia.getRealPath(), new TimeRange(0, newAsset.range.duration), getComposition().editorDirectory);
                newLayerAsset = new LayerAssetComposition(mediaAsset, false);

            } else {
                newLayerAsset = new LayerAssetComposition((JsonObject) sourceComposition.toJson(), getComposition().editorDirectory);
            }
            // The layer's show time is the insert position divided by microsecondUnit, matching
            // the unit that showingTime uses elsewhere.
            newLayerAsset.showingTime = (double) time / microsecondUnit;
            newLayerAsset.asset.range.setStartTime(0);
            newLayerAsset.asset.range.setDuration(newAsset.range.duration);

            // Two paths are set on the layer: the local path from the picker as the real path, and
            // the picker's real path as the origin.
            newLayerAsset.asset.setRealPath(currentPath, getComposition().editorDirectory, MediaAsset.AssetType.Asset);
            newLayerAsset.asset.setOriginPath(localMedia.getRealPath());
            getComposition().getLayers().add(newLayerAsset);

            if (entities != null) {
                for (VideoTextEntity videoTextEntity : entities) {
                    VideoTextEntity entity = new VideoTextEntity((JsonObject) videoTextEntity.toJson(),true);
                    entity.setTimeRange(TimeRange.fromMicrosecond(time, newAsset.range.getDurationL()));
                    getComposition().videoTextEntities.add(entity);
                }
            }
            // Advancing by each page's duration lays the pages end to end. A first page at T with
            // duration D puts the second page's layer at T + D.
            time += newAsset.range.getDurationL();
        }
        // Transitions are recomputed after all pages are appended, using the same double-refresh
        // pattern as duplication.
        if (transitionHandler != null) {
            transitionHandler.refreshAll();
            applyTransitionDurations(false);
            transitionHandler.refreshAll();
        }

        refreshPages();
        seekTo(getCurrentTime(), 0);
    }


    /**
     * New pages are appended, so they start where the timeline ends.
     */
    private long getInsertPosition() {
        return getTimeline().getDuration();
    }

    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        // Clears the shared undo history singleton, then detaches each sub-panel. Null entries are
        // skipped.
        CompositionHistory.Companion.getInstance().clearHistory();
        for (TimelineEditHandler<?> child : childHandlers) {
            if (child != null) {
                child.unregisterBusListeners();
            }
        }
    }

    public void handleEditFunction(int type) {
        // Every call is recorded for statistics and pauses playback, including unknown types,
        // which do nothing else.
        VevEditBean.getInstance().statisticsEditFunc(getActivity(), type);
        pausePlaybackIfPlaying();
        // Types 66–69, 72 and 73 open the text, duration, music, picture-in-picture, transform and
        // filter panels for the current selection. 70 duplicates the page under the playhead, and
        // 71 deletes.
        switch (type) {
            case 66:
                if (textHandler != null) {
                    textHandler.showEditView(getSelected());
                }
                break;
            case 67:
                if (cutHandler != null) {
                    cutHandler.showEditView(getSelected());
                }
                break;
            case 68:
                if (playbackHandler != null) {
                    playbackHandler.showEditView(getSelected());
                }
                break;
            case 69:
                if (layerHandler != null) {
                    layerHandler.showEditView(getSelected());
                }
                break;
            case 70:
                duplicateSelectedAsset();
                break;
            case 71:
                deleteSelectedAsset();
                break;
            case 72:
                if (speedHandler != null) {
                    speedHandler.showEditView(getSelected());
                }
                break;
            case 73:
                if (filterHandler != null) {
                    filterHandler.showEditView(getSelected());
                }
                break;
        }
    }

    /**
     * 导出工程
     */
    public void exportProject(String exportPath) {
        // Export runs only when the sub-panels were created, and it uses the current timeline and
        // engine.
        if (transitionHandler != null) {
            ExportManager exportManager = new ExportManager(getActivity(), getTimelineController());
            exportManager.exportTimeline(exportPath, getTimeline(), streamingContext);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onPlayheadMoved(long time) {
        super.onPlayheadMoved(time);
        // The page list reacts only when the asset under the playhead changes. If no asset is
        // there, lastAsset becomes null and the strip is left as it was, so the next asset found
        // triggers an update.
        if (lastAsset != getTimelineController().getAssetAtPosition(time)) {
            lastAsset = getTimelineController().getAssetAtPosition(time);
            if (lastAsset == null) {
                return;
            }
            // Exactly the page whose asset matches is marked selected, and all others are cleared.
            for (int i = 0; i < pageAdapter.getSize(); i++) {
                BookPageBean entities = pageAdapter.getItem(i);
                if (entities.mMediaAsset == lastAsset) {
                    entities.isSelected = true;
                } else {
                    entities.isSelected = false;
                }
            }
            if (pageAdapter != null) {
                pageAdapter.notifyDataSetChanged();
            }

        }
    }

    public void refreshPageThumbnails() {
        // Unlike refreshPages, this keeps the existing list and takes each frame at the midpoint
        // of the clip's actual in and out points. It then seeks back to the saved time.
        long time = getCurrentTime();
        for (BookPageBean bookPageBean : pageAdapter.getData()) {
            com.meicam.sdk.NvsClip clip = getTimelineController().getVideoClip(bookPageBean.mMediaAsset);
            if (clip != null) {
                Bitmap bitmap = streamingContext.grabImageFromTimeline(getTimeline(), clip.getInPoint() + (clip.getOutPoint() - clip.getInPoint()) / 2, new NvsRational(1, 1));
                bookPageBean.mBitmap = bitmap;
            }
        }
        pageAdapter.notifyDataSetChanged();
        seekTo(time, 0);
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        try {
            if (event instanceof SelectedAsset) {
                SelectedAsset selectedAsset = (SelectedAsset) event;
                // The text panel is opened only for a touch selection of the already-selected
                // text, and only when that panel is not on screen.
                if (getSelectedText() != null && (selectedAsset.entity == getSelectedText()) && selectedAsset.isTouchSend && textHandler != null && (textHandler.getContentView() == null || !textHandler.getContentView().isAttachedToWindow())) {
                    textHandler.handleEvent(event);
                    textHandler.showEditView(getSelected());
                }
                // A media selection without a text entity opens the overlay panel for each layer
                // whose asset matches, after confirming the picture-in-picture panel. Any other
                // selection releases the overlay panel.
                if (selectedAsset.entity == null && selectedAsset.selectedMediaAsset != null) {
                    List<LayerAssetComposition> layers = getComposition().getLayers();
                    if (layers != null) {
                        for (LayerAssetComposition composition : layers) {
                            if (composition.asset == selectedAsset.selectedMediaAsset) {
                                //显示当前画中画
                                if (overlayHandler != null) {
                                    layerHandler.onSureClicked();
                                    overlayHandler.showEditView(getSelected());
                                }
                            }
                        }
                    }
                } else {
                    if (overlayHandler != null) {
                        overlayHandler.release();
                    }
                }
                // Every selection event regrabs the page thumbnails.
                refreshPageThumbnails();
            } else if (event instanceof DeleteMediaAsset) {
                // A delete event follows the same path as the delete action, including statistics
                // and pausing.
                handleEditFunction(71);
            }
        } catch (Exception ex) {
            Logger.exception(logTag, ex);
        }

    }

    @Override
    public void onPlaybackTimelinePosition(NvsTimeline timeline, long timestamp) {
        super.onPlaybackTimelinePosition(timeline, timestamp);
    }


    @Override
    public void togglePlayback() {
        // In engine state 3 this stops playback. Otherwise it plays from the current position to
        // the end.
        if (getEngineState() == 3) {
            stopPlayback();
        } else {
            if (getTimeline() == null) {
                return;
            }
            long timelineCurrentPosition = streamingContext.getTimelineCurrentPosition(getTimeline());
            long totalDuration = getTimeline().getDuration();
            // A position at or past the end restarts from 0. If the position equals the duration,
            // playback runs the whole timeline.
            if (timelineCurrentPosition >= totalDuration) {
                timelineCurrentPosition = 0;
            }
            playRange(timelineCurrentPosition, totalDuration);
        }
    }

    @Override
    public void pausePlaybackIfPlaying() {
        // Stops only in engine state 3. In any other state it does nothing.
        if (getEngineState() == 3) {
            stopPlayback();
        }
    }

    @Override
    public void resumePlayback() {
        // Like togglePlayback, but it never stops. In state 3 it leaves playback untouched.
        if (getEngineState() != 3) {
            if (getTimeline() == null) {
                return;
            }
            long timelineCurrentPosition = streamingContext.getTimelineCurrentPosition(getTimeline());
            long totalDuration = getTimeline().getDuration();
            if (timelineCurrentPosition >= totalDuration) {
                timelineCurrentPosition = 0;
            }
            playRange(timelineCurrentPosition, totalDuration);
        }
    }

    /**
     * Callbacks the editor needs from its screen: the container that sub-panels attach to, plus
     * the preview and time-range hooks used by resetEditor.
     */
    public interface EditorHost extends TimelinePlayerBase.PlaybackListener {
        RelativeLayout getOverlayContainer();

        void clearPreview();

        /**
         * Called from resetEditor with the timeline duration and the current playhead time.
         */
        void updateTimeRange(long totalDuration, long timelineCurrentPosition);

    }

}
