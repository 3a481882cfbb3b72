/*
 * Drives the editing panel for a video's progress bar layer: a list of back-to-back time ranges
 * split at user-placed points, each range optionally carrying a text label. The point button adds
 * a split at the playhead or, once a point on the timeline has been tapped, removes that range by
 * merging it into a neighbour; the delete button clears the whole layer after confirmation. A
 * subscription to the editor's time keeps the range under the playhead highlighted in the text
 * list. Styles come from JSON files unzipped from assets once, read on a background thread,
 * sorted, and then shown in a grid on the main thread. showEditView must run before the other
 * view-touching methods, since it looks up the views and builds the adapters and child handlers
 * they use.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.ViewUtils;
import app.file.FileUtil;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.Gson;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.view.ProgressStyleView;
import com.aldatro.video.ui.template.model.ProgressLayer;
import com.aldatro.video.ui.template.model.ProgressStyleBean;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.widget.ExitInputDialog;

import io.reactivex.rxjava3.functions.Consumer;

import log.Logger;

import media.MediaFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import editor.EditorContext;

import dialog.ProgressDialog;

import util.KeyboardUtils;
import util.MainHandler;
import util.TimeFormatter;

import timeline.EditorListener;
import timeline.TimelinePresenter;

@SuppressLint({"NonConstantResourceId", "NotifyDataSetChanged"})
public class ProgressHandler<T> extends TimelineEditHandler<T> {

    // Confirms clearing the whole progress layer; it is built once in the constructor and reused.
    private final ExitInputDialog exitDialog;
    private RecyclerView stylesRecycler;
    private RecyclerView textsRecycler;
    private RadioGroup functionGroup;
    // Despite its name, this adapter lists the progress ranges, one row per range with its start
    // time and text, and is attached to textsRecycler; the style grid gets its own
    // ProgressStyleAdapter.
    private RecyclerAdapter<ProgressLayer.ProgressRange> styleAdapter;
    // Does the one-time asset unzip; loadResources returns early if it is null.
    private MediaFileUtils resourceLoader = new MediaFileUtils();
    // Range that holds the playhead, kept up to date by the time subscription and compared by
    // identity to highlight its row.
    private ProgressLayer.ProgressRange currentRange;
    // Range picked by tapping its point on the timeline; while set, the point button deletes it
    // instead of adding a point.
    private ProgressLayer.ProgressRange selectedRange;
    // Position in styleList of the chosen style, used both to highlight a grid cell and to restyle
    // the layer after a split.
    private int selectedStyleIndex = 0;
    private ImageView pointButton;
    // Sorted styles read from disk; null until the background load finishes, so readers check it
    // first.
    private List<ProgressStyleBean> styleList;
    private TextEditHandler<TextEditHandler.TextEditListener> textHandler;
    private ViewGroup emptyLayout;
    // Opens the style-editing popup when an already selected style cell is tapped again.
    private ProgressStyleHandler<?> stickerHandler;
    private ImageView deleteButton;
    private ExitInputDialog deleteDialog;
    // Field initializers run after the super constructor, so getActivity() is already usable
    // here.
    private ProgressDialog unzipProgressDialog = KeyboardUtils.createProgressDialog(getActivity());

    public ProgressHandler(EditorContext editorContext, RelativeLayout stickerLayout, TimelinePresenter<T> presenter) {
        super(editorContext, stickerLayout, presenter);
        exitDialog = new ExitInputDialog(getActivity(), new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String text) {
                // Drops the selection and the layer and returns to the text tab and first style;
                // refreshVisibility then switches the panel to its empty state, and the timeline
                // and editor are reset to the layer-less composition.
                selectedRange = null;
                getComposition().setProgressLayer(null);
                functionGroup.check(R.id.rb_text);
                selectedStyleIndex = 0;
                refreshVisibility();
                getTimelineController().reset();
                resetEditor();
                exitDialog.dismiss();
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.EXIT, false);

        exitDialog.setTitleText("提示");
        exitDialog.setTipsText("确定清空所有的标注信息？");

        // Runs on each time tick from the editor. It finds the first range holding the playhead
        // and redraws the list only when that range changes, so playback inside one range causes
        // no rebinds. If no range holds the time, the last highlighted range stays highlighted.
        disposables.add(editorContext.observeTime(new Consumer<Long>() {
            @Override
            public void accept(Long currentTime) throws Throwable {
                ProgressLayer progressLayer = getComposition().getProgressLayer();
                if (progressLayer == null) {
                    return;
                }

                List<ProgressLayer.ProgressRange> ranges = progressLayer.getProgressRanges();
                if (ranges.isEmpty()) {
                    return;
                }

                for (ProgressLayer.ProgressRange range : ranges) {
                    if (!range.contains(currentTime, getTimeline().getDuration())) {
                        continue;
                    }

                    if (range != currentRange) {
                        currentRange = range;
                        if (styleAdapter != null) {
                            styleAdapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }


            }
        }));
    }

    // 在包含当前时间的区间处拆分出新的进度点，离已有进度点过近时不插入
    private boolean insertProgressPoint(List<ProgressLayer.ProgressRange> ranges, long currentTime) {
        if (ranges == null || ranges.isEmpty()) {
            return false;
        }

        // This local shadows the field of the same name, so the highlighted range is not changed
        // here. If several ranges contain the time, the last one wins.
        ProgressLayer.ProgressRange currentRange = null;
        for (ProgressLayer.ProgressRange progressRange : ranges) {
            // Any range boundary within microsecondUnit of the playhead rejects the split, even
            // when that range does not hold the playhead, so no near-zero-length range is created.
            if (Math.abs(progressRange.getStartTime(getTimeline().getDuration()) - currentTime) < microsecondUnit ||
                    Math.abs(progressRange.getEndTime(getTimeline().getDuration()) - currentTime) < microsecondUnit) {
                return false;
            }
            if (progressRange.contains(currentTime, getTimeline().getDuration())) {
                currentRange = progressRange;
            }
        }

        if (currentRange == null) {
            return false;
        }

        // Example with total duration 30: ranges 0–10 and 10–30, split at 20. The containing range
        // is at index 1. A new range starting at 20 with length 30−20 = 10 goes in at index 2, and
        // the old range shrinks to 20−10 = 10, giving 0–10, 10–20, 20–30.
        int index = ranges.indexOf(currentRange);
        ranges.add(index + 1, new ProgressLayer.ProgressRange(currentTime, currentRange.getEndTime(getTimeline().getDuration()) - currentTime, getTimeline().getDuration()));
        currentRange.setDuration(currentTime - currentRange.getStartTime(getTimeline().getDuration()), getTimeline().getDuration());
        // The layer takes the selected style only when the index lies inside the loaded list, so a
        // split made before styles load leaves the style alone.
        if (styleList != null && selectedStyleIndex >= 0 && selectedStyleIndex < styleList.size()) {
            applyStyleBean(styleList.get(selectedStyleIndex));
        }
        return true;
    }

    private void addProgressPoint() {
        try {
            long currentTime = getCurrentTime();
            // A playhead at or very near the start would create an almost empty first range, so it
            // is rejected with the same too-short toast used for near-duplicate points.
            if (currentTime < microsecondUnit) {
                getActivity().showToast("标记间隔时间过短");
                return;
            }

            reportEdit("进度条");
            ProgressLayer progressLayer = getComposition().getProgressLayer();
            // The layer is created lazily on the first point.
            if (progressLayer == null) {
                progressLayer = new ProgressLayer();
                getComposition().setProgressLayer(progressLayer);
            }

            List<ProgressLayer.ProgressRange> ranges = progressLayer.getProgressRanges();
            // The first point splits the whole timeline in two. With duration 30 and the playhead
            // at 12, ranges 0–12 and 12–30 are created, and the first loaded style becomes the
            // layer style.
            if (ranges.isEmpty()) {
                ranges.add(new ProgressLayer.ProgressRange(0, currentTime, getTimeline().getDuration()));
                ranges.add(new ProgressLayer.ProgressRange(currentTime, getTimeline().getDuration() - currentTime, getTimeline().getDuration()));
                if (styleList != null && !styleList.isEmpty()) {
                    applyStyleBean(styleList.get(0));
                }
            } else if (!insertProgressPoint(ranges, currentTime)) {
                getActivity().showToast("标记间隔时间过短");
            }
            // Runs after both branches, including a rejected split, so the list and timeline
            // points are redrawn from the layer.
            refreshVisibility();
        } catch (Exception e) {
            // Any exception is logged and swallowed, so a failed add leaves the panel open.
            Logger.error(logTag, e);
        }
    }

    private void removeProgressRange(ProgressLayer.ProgressRange range) {
        if (range == null) {
            return;
        }
        ProgressLayer progressLayer = getComposition().getProgressLayer();
        if (progressLayer == null) {
            return;
        }
        // A range not found in the layer list is ignored.
        int index = progressLayer.getProgressRanges().indexOf(range);
        if (index < 0) {
            return;
        }
        reportEdit("删除进度点");
        // The removed span is absorbed so the ranges keep covering the timeline. With 0–10, 10–20,
        // 20–30, removing 10–20 grows the first range to 10+10 = 20. Removing the first range
        // instead moves the next one's start to 0.
        if (index > 0) {
            ProgressLayer.ProgressRange prevRange = progressLayer.getProgressRanges().get(index - 1);
            prevRange.setDuration(prevRange.getDuration(getTimeline().getDuration()) + range.getDuration(getTimeline().getDuration()), getTimeline().getDuration());
        } else {
            if (index + 1 < progressLayer.getProgressRanges().size()) {
                progressLayer.getProgressRanges().get(index + 1).setStartTime(0L, getTimeline().getDuration());
            }
        }

        // Removing the only range leaves a layer with an empty list, which addProgressPoint treats
        // like a fresh layer.
        progressLayer.getProgressRanges().remove(range);
        refreshVisibility();
        // Reapplies the layer's own style. Since it is the same object no timeline reset happens,
        // but resetEditor still runs.
        applyStyleBean(progressLayer.getStyleBean());
    }

    private void showConfirmDialog() {
        if (exitDialog != null) {
            exitDialog.show();
        }
    }

    private void initTextHandlers() {
        // All three text callbacks do the same thing: redraw the range list so the row shows the
        // changed text, then reset the editor.
        textHandler = new TextEditHandler<>(editorContext, parentLayout, createEditCallback(new TextEditHandler.TextEditListener() {
            @Override
            public void removeEntity(VideoTextEntity entity) {
                if (styleAdapter != null) {
                    styleAdapter.notifyDataSetChanged();
                }
                resetEditor();
            }

            @Override
            public void updateEntity(VideoTextEntity entity) {
                if (styleAdapter != null) {
                    styleAdapter.notifyDataSetChanged();
                }
                resetEditor();
            }

            @Override
            public void addEntity(VideoTextEntity entity) {
                if (styleAdapter != null) {
                    styleAdapter.notifyDataSetChanged();
                }
                resetEditor();
            }
        }));
        textHandler.setMode(3);

        // The style handler gets an empty listener; it is used only through initPopup from the
        // style grid.
        stickerHandler = new ProgressStyleHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
        }));
    }

    private void initRecyclerViews() {
        // Styles show in a three-column grid and ranges in a vertical list.
        GridLayoutManager styleLayoutManager = new GridLayoutManager(getActivity(), 3);
        stylesRecycler.setLayoutManager(styleLayoutManager);

        LinearLayoutManager textLayoutManager = new LinearLayoutManager(getActivity());
        textsRecycler.setLayoutManager(textLayoutManager);
        styleAdapter = new RecyclerAdapter<ProgressLayer.ProgressRange>(getActivity(), R.layout.item_progress_text_view) {
            private void onTextClick(VideoTextEntity entity, ProgressLayer.ProgressRange range, View it) {
                // A range with no text gets an empty entity attached before editing, with its font
                // size set to 6 divided by the preview width.
                if (entity == null) {
                    entity = new VideoTextEntity();
                    entity.setText("");
                    entity.setFontSizeInPercent(6 / (float) getComposition().getVideoPreviewSize().getWidth());
                    range.setEntity(entity);
                }
                // If the playhead is outside the range, it is moved just past the range start
                // (start plus 100_000) so the seek lands inside the range rather than on its
                // shared boundary with the previous one.
                if (!range.contains(getCurrentTime(), getTimeline().getDuration())) {
                    seekTimeline(range.getStartTime(getTimeline().getDuration()) + 100_000L, 0, true);
                }
                // Rebinding here makes the row hold the newly attached entity before the text
                // editor opens.
                notifyDataSetChanged();
                textHandler.showEditView(new SelectedAsset(entity));
            }

            private boolean onTextLongClick(ProgressLayer.ProgressRange range, View it) {
                showDeleteConfirm(range);
                return true;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder, ProgressLayer.ProgressRange range) {
                TextView indexText = (TextView) holder.getView(R.id.tv_index);
                // The index, time and text views are all marked selected for the range under the
                // playhead, which is how the row is highlighted.
                indexText.setSelected(range == currentRange);
                // Rows are numbered from 1 by position, and the time label shows the range start.
                indexText.setText(String.valueOf(holder.getItemPosition() + 1));
                TextView timeText = (TextView) holder.getView(R.id.tv_time);
                timeText.setSelected(range == currentRange);
                timeText.setText(TimeFormatter.formatClock(range.getStartTime(getTimeline().getDuration())));
                TextView contentText = (TextView) holder.getView(R.id.tv_content);
                contentText.setSelected(range == currentRange);
                VideoTextEntity entity = range.getEntity();
                if (entity == null || TextUtils.isEmpty(entity.getText())) {
                    contentText.setText("");
                } else {
                    contentText.setText(entity.getText());
                }
                // The entity captured here is the one present at bind time; onTextClick replaces a
                // null one and attaches it to the range.
                holder.getItemView().setOnClickListener(it -> onTextClick(entity, range, it));
                holder.getItemView().setOnLongClickListener(it -> onTextLongClick(range, it));
            }
        };
        textsRecycler.setAdapter(styleAdapter);
    }

    // Grid adapter for style previews. It keeps a raw reference to the handler so it can read and
    // write the selected style index directly.
    private static class ProgressStyleAdapter extends RecyclerAdapter<ProgressStyleBean> {
        private final ProgressHandler handler;

        ProgressStyleAdapter(ProgressHandler handler, Context context, List mDatas, int... layoutIds) {
            super(context, mDatas, layoutIds);
            this.handler = handler;
        }

        private void onStyleClick(ViewHolder holder, ProgressStyleBean styleBean, View it) {
            // Tapping the already selected cell opens the style edit popup; tapping another cell
            // selects it and restyles the layer. Either way the grid is redrawn to move the
            // highlight and the edit marker.
            if (handler.selectedStyleIndex == holder.getItemPosition()) {
                showStyleEdit(styleBean);
            } else {
                handler.selectedStyleIndex = holder.getItemPosition();
                handler.applyStyleBean(styleBean);
            }
            notifyDataSetChanged();
        }

        private void showStyleEdit(ProgressStyleBean styleBean) {
            if (handler.stickerHandler != null) {
                handler.stickerHandler.initPopup(handler.getSelected(), handler.getComposition().getProgressLayer());
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void convert(ViewHolder holder, ProgressStyleBean styleBean) {
            ProgressStyleView styleView = (ProgressStyleView) holder.getView(R.id.progress_style);
            styleView.setStyleBean(styleBean);
            styleView.refreshPreview();
            holder.getItemView().setSelected(holder.getItemPosition() == handler.selectedStyleIndex);
            // The edit marker shows only on the selected cell, hinting that a second tap edits it.
            holder.getView(R.id.ll_edit).setVisibility(holder.getItemPosition() == handler.selectedStyleIndex ? View.VISIBLE : View.GONE);
            holder.getItemView().setOnClickListener(it -> onStyleClick(holder, styleBean, it));
        }
    }

    private void onFunctionChanged(RadioGroup group, int checkedId) {
        // Switches between the style grid and the range list; any other id leaves both as they
        // are.
        if (checkedId == R.id.rb_style) {
            stylesRecycler.setVisibility(View.VISIBLE);
            textsRecycler.setVisibility(View.GONE);
        } else if (checkedId == R.id.rb_text) {
            stylesRecycler.setVisibility(View.GONE);
            textsRecycler.setVisibility(View.VISIBLE);
        }
    }

    private void onPointClick(View it) {
        // The point button adds or deletes depending on whether a timeline point is selected.
        // After a deletion the selection is cleared, which also turns the icon back to add.
        if (selectedRange == null) {
            addProgressPoint();
        } else {
            removeProgressRange(selectedRange);
            setSelectedRange(null);
        }
    }

    private void onDeleteClick(View it) {
        showConfirmDialog();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.func_progress_handler_layout;
    }

    @Override
    public void release() {
        // Besides the base release, this hides the timeline's progress points, resets to the text
        // tab for the next opening, and detaches both child handlers from the event bus.
        super.release();
        if (timelineLayout != null) {
            timelineLayout.hideProgressPoint();
        }
        if (functionGroup != null) {
            functionGroup.check(R.id.rb_text);
        }
        if (textHandler != null) {
            textHandler.unregisterBusListeners();
        }
        if (stickerHandler != null) {
            stickerHandler.unregisterBusListeners();
        }
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void showEditView(SelectedAsset currentAsset) {
        super.showEditView(currentAsset);

        // The child text and style handlers are rebuilt on every call.
        initTextHandlers();

        // contentView is read only after the super call; every later method that touches these
        // views depends on this lookup.
        stylesRecycler = contentView.findViewById(R.id.rv_styles);
        textsRecycler = contentView.findViewById(R.id.rv_texts);
        functionGroup = contentView.findViewById(R.id.rg_function);
        pointButton = contentView.findViewById(R.id.iv_point);
        emptyLayout = contentView.findViewById(R.id.ll_empty);
        deleteButton = contentView.findViewById(R.id.iv_delete);

        initRecyclerViews();

        functionGroup.setOnCheckedChangeListener((group, checkedId) -> onFunctionChanged(group, checkedId));
        // Sets the empty or editing state from the current layer before any styles arrive.
        refreshVisibility();

        ViewUtils.addClickEffect(pointButton);
        pointButton.setOnClickListener(it -> onPointClick(it));

        ViewUtils.addClickEffect(deleteButton);
        deleteButton.setOnClickListener(it -> onDeleteClick(it));

        // Starts the style load in the background; the grid fills in later on the main thread.
        loadStylesAsync();
    }

    private static int compareStyle(ProgressStyleBean lhs, ProgressStyleBean rhs) {
        // Orders styles by ascending style number. Equal numbers compare as 0, so the stable
        // Collections.sort keeps their file order.
        if (lhs.style > rhs.style) {
            return 1;
        } else if (lhs.style < rhs.style) {
            return -1;
        }
        return 0;
    }

    private void loadStyleFiles(ValueCallback requestStyleCallback) {
        List<ProgressStyleBean> styleList = new ArrayList<>();
        // Reads style definitions from the folder that loadResources unzips into. The callback
        // always gets a list, which is empty when the folder is missing or cannot be listed.
        String dirPath = MediaFileUtils.getExternalFilesPath(getActivity()) + "/jy_progress/";
        File progressDir = new File(dirPath);
        if (!progressDir.isDirectory()) {
            if (requestStyleCallback != null) {
                requestStyleCallback.accept(styleList);
            }
            return;
        }
        File[] files = progressDir.listFiles();
        if (files == null) {
            if (requestStyleCallback != null) {
                requestStyleCallback.accept(styleList);
            }
            return;
        }
        Gson jsonMapper = new Gson();
        for (int i = 0; i < files.length; i++) {
            String path = files[i].getAbsolutePath();
            String fileKey = FileUtil.getFileKey(path).toLowerCase();
            // Only files whose key ends in json are parsed, each into one style; other files in
            // the folder are skipped.
            if (fileKey.endsWith("json")) {
                String json = FileUtil.readTextFile(path);
                ProgressStyleBean styleBean = jsonMapper.fromJson(json, ProgressStyleBean.class);
                styleList.add(styleBean);
            }
        }

        //样式排序方法
        try {
            // listFiles gives no defined order, so this sort fixes the grid order. If it fails, a
            // warning is logged and the unsorted list is still delivered.
            Collections.sort(styleList, (lhs, rhs) -> compareStyle(lhs, rhs));
        } catch (Exception ex) {
            Logger.warn(logTag, ex.getMessage());
        }

        // The callback runs on this background thread.
        if (requestStyleCallback != null) {
            requestStyleCallback.accept(styleList);
        }
    }

    private void loadResources() {
        if (resourceLoader == null) {
            return;
        }

        try {
            // The asset archive is unpacked only once. The cache flag marks success, so later
            // openings go straight to reading styles.
            if (!getActivity().getCacheManager().getBoolean("hasLoadProgress7")) {
                resourceLoader.unzipAssets(getActivity(), "jy_progress.zip", MediaFileUtils.getExternalFilesPath(getActivity()) + "/jy_progress", true, new MediaFileUtils.CopyProgressListener() {
                    @Override
                    public void onProgress2(float progress) {
                        // Progress arrives off the main thread and is posted to the dialog, shown
                        // as a whole-number count out of 100.
                        MainHandler.getInstance().postOnMain(() -> {
                            if (unzipProgressDialog != null) {
                                unzipProgressDialog.setProgress((int) progress, 100, (int) progress + "/100");
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        // The flag is set before the styles are read. The style load is posted to
                        // the main thread, and requestStyles then moves the file reading back to
                        // the background.
                        getActivity().getCacheManager().putBoolean("hasLoadProgress7", true);
                        MainHandler.getInstance().postOnMain(() -> {
                            if (unzipProgressDialog != null) {
                                unzipProgressDialog.dismiss();
                            }
                            loadStyleList();
                        });
                    }
                });
            } else {
                // Posting means both branches call loadStyleList from the main thread.
                MainHandler.getInstance().postOnMain(() -> loadStyleList());
            }
        } catch (IOException ex) {
            Logger.error(logTag, ex);
            // Clearing the flag makes the next opening try the unzip again; the error toast is
            // shown on the main thread.
            getActivity().getCacheManager().putBoolean("hasLoadProgress7", false);
            MainHandler.getInstance().postOnMain(() -> {
                if (unzipProgressDialog != null) {
                    unzipProgressDialog.dismiss();
                }
                //加载失败
                getActivity().showToast(getActivity().getResources().getString(R.string.me_unzip_error));
            });
        }
    }


    private void setSelectedRange(ProgressLayer.ProgressRange selectedRange) {
        this.selectedRange = selectedRange;
        if (styleAdapter != null) {
            styleAdapter.notifyDataSetChanged();
        }
        // The icon shows the point button's next action: add when nothing is selected, delete
        // otherwise. pointButton must already be looked up, so this works only after showEditView.
        pointButton.setImageResource(this.selectedRange == null ? R.drawable.icon_dot_buttom : R.drawable.icon_dot_delete);
    }

    private void showStyles() {
        // A new adapter is built over styleList on each call; styleList must be set before this
        // posted task runs.
        ProgressStyleAdapter styleAdapter = new ProgressStyleAdapter(this, getActivity(), styleList, R.layout.item_progress_style_view);
        stylesRecycler.setAdapter(styleAdapter);
    }

    private void onStylesLoaded(List<ProgressStyleBean> styleBeanList) {
        // Runs on the background thread that read the files; only the adapter creation is posted
        // to the main thread.
        this.styleList = styleBeanList;
        if (getComposition().getProgressLayer() != null) {
            ProgressStyleBean styleBean = getComposition().getProgressLayer().getStyleBean();
            if (styleBean != null) {
                // The saved style number of an existing layer is used directly as the grid
                // position; the list is sorted by that same number.
                this.selectedStyleIndex = (int) styleBean.style;
            }
        }
        MainHandler.getInstance().postOnMain(() -> showStyles());
    }

    private void requestStyles(ValueCallback<List<ProgressStyleBean>> requestStyleCallback) {
        MainHandler.getInstance().runInBackground(() -> loadStyleFiles(requestStyleCallback));
    }

    private void loadStylesAsync() {
        MainHandler.getInstance().runInBackground(() -> loadResources());
    }

    private void applyStyleBean(ProgressStyleBean styleBean) {
        ProgressLayer progressLayer = getComposition().getProgressLayer();
        // The timeline is reset only when the layer's style object actually changes. The editor is
        // reset on every call, including when no layer exists.
        if (progressLayer != null && progressLayer.getStyleBean() != styleBean) {
            progressLayer.setStyleBean(styleBean);
            getTimelineController().reset();
        }
        resetEditor();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshVisibility() {
        // With no layer only the empty hint shows. With a layer, the tabs, the delete button and
        // the range list show, and the style grid is hidden whichever tab is checked.
        if (getComposition().getProgressLayer() == null) {
            emptyLayout.setVisibility(View.VISIBLE);
            functionGroup.setVisibility(View.GONE);
            stylesRecycler.setVisibility(View.GONE);
            textsRecycler.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            functionGroup.setVisibility(View.VISIBLE);
            stylesRecycler.setVisibility(View.GONE);
            textsRecycler.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
        if (styleAdapter != null && getComposition().getProgressLayer() != null) {
            styleAdapter.setData(getComposition().getProgressLayer().getProgressRanges());
        }

        // The timeline receives the layer, possibly null. The point-tap callback is reinstalled on
        // every refresh so that tapping a point selects its range.
        if (timelineLayout != null) {
            timelineLayout.showProgressPoint();
            timelineLayout.updateProgressLayer(getComposition().getProgressLayer());
            //点击时间轴上的进度点时回调
            timelineLayout.setProgressPointCallback(range -> setSelectedRange(range));
        }
    }

    private void showDeleteConfirm(ProgressLayer.ProgressRange range) {
        // Built per long press so the callback removes the range that was pressed; the dialog is
        // dismissed before the removal.
        deleteDialog = new ExitInputDialog(getActivity(), new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String text) {
                deleteDialog.dismiss();
                removeProgressRange(range);
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.EXIT, false);

        deleteDialog.setTitleText("提示").setTipsText("确定删除当前标记么");
        deleteDialog.show();
    }


    private void loadStyleList() {
        // Reads the style files in the background and hands the result to onStylesLoaded.
        requestStyles(styles -> onStylesLoaded(styles));
    }
}
