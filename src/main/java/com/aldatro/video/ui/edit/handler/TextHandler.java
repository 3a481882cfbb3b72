/*
 * Drives the text-and-emoji track of the video editor timeline. It turns subtitle imports,
 * translations, splits, copies and deletions into changes to VideoTextEntity and
 * LayerAssetComposition objects on the timeline controller, and keeps the matching ItemViews in
 * step. Menu actions arrive as integer codes through handleAction. Each code either edits directly
 * or opens a child panel that initHandlers creates the first time showEditView runs. A text and
 * its translated partner are linked by a shared srcTag string: translation creates such pairs, and
 * split and delete keep them together. Shared state is the inherited itemViews, configViewMap and
 * selectedView, plus the composition's videoTextEntities and layers lists.
 */
package com.aldatro.video.ui.edit.handler;

import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ItemViewRefreshEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.TranslationCaptionsBean;
import com.aldatro.video.model.VEditorStyleSetHeaderModel;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Sticker;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.widget.ExportTextDialog;

import app.editor2.EditorCleaner;
import app.editor2.EditorItemType;
import app.editor2.TextStyleUtil;
import app.editor2.ViewUtils;

import app.editor.handlers.BubbleHandler;
import app.editor.handlers.EmptyBlendCallback;
import app.editor.handlers.PositionPanel;

import app.file.FileUtil;

import log.Logger;

import util.KeyboardUtils;
import util.MainHandler;
import util.UserSession;

import editor.EditorContext;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TextHandler<T> extends BaseTimelineItemHandler<T> {
    private static final String TAG = "TextHandler";
    /**
     * The child panels below stay null until initHandlers runs from showEditView. Each one is
     * created once and registered in childHandlers.
     */
    private EmojiHandler<EmojiHandler.EmojiListener> emojiHandler;
    private PositionPanel<Object> effectHandler;
    private TextEditHandler<TextEditHandler.TextEditListener> styleHandler;
    private TextReadHandler<TextReadHandler.AttachedMusicListener> musicHandler;
    private TextEditHandler<TextEditHandler.TextEditListener> recognitionHandler;
    private BubbleHandler<Object> audioHandler;
    private SubtitleTranslateHandler<SubtitleTranslateHandler.TranslateCallback> translationHandler;
    private BatchHandler<BatchHandler.BatchListener> batchHandler;
    private BatchTextEditHandler<BatchTextEditHandler.EditHost> batchEditHandler;
    private TextTemplateEditFragment<TextTemplateEditFragment.EditorHost> replaceHandler;
    private PagTextHandler<Object> decoratorHandler;
    private TransformPopup<Object> effectSelectHandler;
    /**
     * Container for the style panel and the batch-edit panel, which initHandlers attaches here
     * instead of to parentLayout.
     */
    private final RelativeLayout overlayLayout;
    private EmphasizeTextHandler<Object> animationHandler;


    /**
     * Only stores overlayLayout. The child panels are built later by initHandlers.
     */
    public TextHandler(EditorContext editorContext, RelativeLayout parentLayout, RelativeLayout overlayLayout, TimelinePresenter<T> timelinePresenter) {
        super(editorContext, parentLayout,timelinePresenter);
        this.overlayLayout = overlayLayout;
    }

    /**
     * Takes every text item view (its tag a VideoTextEntity) off the track, with its config.
     */
    private void clearTextItemViews() {
        // Iterates over a copy because itemViews is changed inside the loop. Views whose tag is
        // not a VideoTextEntity, such as emoji layers, stay in place. The config map entry is
        // removed by value because its key is not at hand.
        for (ItemView itemView : new ArrayList<>(itemViews)) {
            if (itemView != null && itemView.getTag() instanceof VideoTextEntity) {
                if (itemView.getParent() != null) {
                    ((ViewGroup) itemView.getParent()).removeView(itemView);
                }
                itemViews.remove(itemView);
                configViewMap.values().remove(itemView);
            }
        }
    }

    /**
     * Applies a translation result to the composition's texts. With deleteOrigin false, existing
     * translation entities are dropped, and each text whose content without line breaks equals an
     * item's src gets a new translated partner. With deleteOrigin true, every entity is kept, and
     * each matching non-translation text has its text replaced by dst. In both cases all text
     * views and timeline texts are rebuilt from the resulting list. Returns without change when
     * there are no texts, no bean, no data or an empty result.
     */
    private void applyTranslation(TranslationCaptionsBean captionsBean, boolean deleteOrigin) {
        if(this.getComposition().videoTextEntities == null) {
            return;
        }
        if(captionsBean == null) {
            return;
        }
        TranslationCaptionsBean.Data result = captionsBean.getData();
        if(result == null) {
            return;
        }
        if(result.getResult() != null && result.getResult().size() > 0) {
            reportEdit("双语字幕");
            List<VideoTextEntity> videoTextEntities = new ArrayList<>();
            for (VideoTextEntity entity : this.getComposition().videoTextEntities) {
                if (deleteOrigin) {
                    videoTextEntities.add(entity);
                } else if (!entity.isLanguageTrans) {
                    videoTextEntities.add(entity);
                }
            }
            // entityList starts with the kept entities, so new partners are appended after them.
            // The loop walks a separate copy.
            List<VideoTextEntity> entityList = new ArrayList<>(videoTextEntities);
            Size previewSize = getTimelineController().getPreviewSize();
            for (VideoTextEntity entity : new ArrayList<>(videoTextEntities)) {
                for (TranslationCaptionsBean.Item item : result.getResult()) {
                    // Line breaks are removed before comparing with src, so a text wrapped over
                    // several lines still matches its one-line source.
                    if (!TextUtils.isEmpty(entity.getText()) && entity.getText().replaceAll("\n", "").equals(item.getSrc())) {
                        if (!deleteOrigin) {
                            VideoTextEntity newEntity = new VideoTextEntity();
                            TextEditHandler.copyEntityStyle(newEntity, entity);
                            // The original and its translation share this unique string as
                            // srcTag. Splitting and deleting find the partner through it.
                            entity.srcTag = UUID.randomUUID().toString();
                            newEntity.srcTag = entity.srcTag;
                            newEntity.isLanguageTrans = true;
                            newEntity.setColor(entity.getColor());
                            newEntity.setTimeRange(entity.getTimeRange());
                            Size measuredSize = EditorCleaner.getInstance().measureText(entity, getComposition().editorDirectory, previewSize, -1);
                            // The partner sits below the original: its y is shifted by three
                            // quarters of the original's measured height, taken as a fraction of
                            // preview height. Example: y 0.5, text height 100 px and preview
                            // height 1000 px give 0.5 + 0.1 × 0.75 = 0.575.
                            float dy = (float) (entity.getPosition().y + ((float) measuredSize.getHeight()) / previewSize.getHeight() * 0.75);
                            newEntity.setPosition(new Point(entity.getPosition().x, dy));
                            newEntity.setText(item.getDst());
                            // Translated text gets half the original's font size. applyTextStyle
                            // then rewraps it for the preview size.
                            newEntity.setFontSizeInPercent(entity.getFontSizeInPercent() / 2);
                            applyTextStyle(getEditorDirectory(), newEntity, entity);
                            entityList.add(newEntity);
                        } else {
                            if (!entity.isLanguageTrans) {
                                entity.setText(item.getDst());
                            }
                        }
                    }
                }
            }
            // Views and timeline texts are cleared and rebuilt from entityList instead of being
            // patched, so dropped translations disappear and new partners appear in list order.
            clearTextItemViews();
            getTimelineController().removeAllTexts();
            for(VideoTextEntity entity2 : entityList) {
                createTextView(entity2);
                getTimelineController().addVideoTextEntity(entity2);
            }

        }
    }

    /**
     * Adds an emoji sticker as a layer lasting 3,000,000 µs (3 s), scaled to a quarter of its
     * preview-fitted size and shown from the playhead. Example: a fitted size of 400×400 becomes
     * 100×100, and a playhead at 2,500,000 µs gives showingTime 2.5 seconds. The layer goes into
     * the composition and the timeline before addLayerItem builds and selects its track item.
     */
    private void addEmoji(String url) {
        reportEdit("添加表情");
        TimeRange timeRange = TimeRange.fromMicrosecond(0, 3000000L);
        MediaAsset mediaAsset = new MediaAsset(url, timeRange, getComposition().editorDirectory, MediaAsset.AssetType.TEXT);
        LayerAssetComposition layerAssetComposition = new LayerAssetComposition(mediaAsset, false);
        Sticker sticker = new Sticker();
        layerAssetComposition.sticker = sticker;
        sticker.url = url;
        sticker.isEmoji = true;
        layerAssetComposition.size = ViewUtils.fitSize(mediaAsset, getTimelineController().getPreviewSize());
        Point fitted = layerAssetComposition.size;
        layerAssetComposition.size = new Point(fitted.x / 4, fitted.y / 4);
        getComposition().layers.add(layerAssetComposition);
        layerAssetComposition.showingTime = getCurrentTime() / 1e6;
        getTimelineController().addLayer(layerAssetComposition);
        addLayerItem(layerAssetComposition);
    }

    /**
     * Builds an EMOJI track item for a layer, keyed by the file key of its asset URL, starting at
     * the playhead and lasting as long as the asset range. resetEditor runs before the new item is
     * selected.
     */
    private void addLayerItem(LayerAssetComposition layerAssetComposition) {
        MediaAsset mediaAsset = layerAssetComposition.asset;
        TimeRange tr = mediaAsset.getRange();
        ItemView.ItemConfig config = createItemConfig(FileUtil.getFileKey(getComposition().getUrl(mediaAsset)), getComposition().getUrl(mediaAsset), getCurrentTime(), tr.getDurationL(), layerAssetComposition, EditorItemType.EMOJI, buildLayerListener(layerAssetComposition));
        resetEditor();
        selectAssetItem(config.owner, mediaAsset);
    }

    /**
     * Turns pasted text into text entities. A single non-blank line becomes one 3 s entity at the
     * playhead. Otherwise lines are read in order. A line that splits into two parseable
     * timestamps sets the start and duration for the next text line. Any other non-blank line
     * becomes text with the pending timing, after which the timing resets to the playhead and 3 s.
     * The last created entity is selected, and any exception is logged.
     */
    private void importSubtitles(String text) {
        try {
            if (!text.endsWith("\n")) {
                text += "\n";
            }
            String[] lines = text.split("\n");
            if (lines.length == 1) {
                if(TextUtils.isEmpty(lines[0].trim())){
                    // 如果是空的直接退出
                    return;
                }
                // only one line, so break into fixed duration text;
                VideoTextEntity entity = createTextEntity(lines[0], getCurrentTime(), 3000000L);
                // The single-line path posts the selection at once and reports no edit.
                getEventBus().post(new SelectedAsset(entity));
                return;
            }
            VideoTextEntity entity = null;
            long startTime = getCurrentTime();
            long duration = 3000000L;
            // Example: "00:00:01,000 --> 00:00:03,500" followed by "Hello" gives start 1,000,000
            // µs and duration 2,500,000 µs, so "Hello" spans 1 s to 3.5 s.
            for (String line : lines) {
                String[] items = splitSubtitleLine(line);
                if (items == null) {
                    if (!KeyboardUtils.isBlank(line)) {
                        // createTextEntity returns null for a zero or negative duration, for
                        // example when the end timestamp comes before the start. entity can then
                        // fall back to null, and that line adds nothing.
                        entity = createTextEntity(line, startTime, duration);
                        startTime = getCurrentTime();
                        duration = 3000000L;
                    }
                } else {
                    // Three or more pieces, as in a line with several hyphens, become text at the
                    // playhead for 3 s, and the pending timing is left unchanged.
                    if (items.length != 2) {
                        if(!TextUtils.isEmpty(line)) {
                            entity = createTextEntity(line, getCurrentTime(), 3000000L);
                        }
                    } else {
                        long newStart;
                        long endTime;
                        try {
                            newStart = parseTimestamp(items[0]);
                            endTime = parseTimestamp(items[1]);
                        } catch (NumberFormatException e) {
                            // Not a timing line, such as text with a hyphenated word.
                            entity = createTextEntity(line, startTime, duration);
                            startTime = getCurrentTime();
                            duration = 3000000L;
                            continue;
                        }
                        // A timing line only sets state; it takes effect on the next text line.
                        startTime = newStart;
                        duration = endTime - startTime;
                    }

                }
            }
            // Only the last entity created is selected. If the final text line produced nothing,
            // no selection is posted and no edit is reported.
            if (entity != null) {
                reportEdit("添加字幕");
                getEventBus().post(new SelectedAsset(entity));
            }
        }catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Creates a text entity styled like the most recently updated one, with the default font size
     * and position (0.5, 0.9), then registers it on the timeline and builds its track view.
     * Returns null with no side effects when duration is zero or negative.
     */
    private VideoTextEntity createTextEntity(String line, long startTime, long duration) {
        if(duration <= 0) {
            return null;
        }
        VideoTextEntity entity = new VideoTextEntity();
        TextEditHandler.copyEntityStyle(entity, getTimelineController().composition.getLatestUpdateVideoTextEntity());
        entity.setFontSizeInPercent(VideoTextEntity.DEFAULT_FONT_SIZE_IN_PERCENT);
        entity.setText(line);
        entity.setTimeRange(TimeRange.fromMicrosecond(startTime, duration));
        entity.setPosition(new Point(0.5, 0.9));
        getTimelineController().addVideoTextEntity(entity);
        createTextView(entity);
        return entity;
    }

    /**
     * Track item config for a text: labelled with its text, placed by the entity's own time range,
     * with type TEXT and a listener built for this entity.
     */
    private ItemView.ItemConfig createTextItem(VideoTextEntity entity) {
        return createItemConfigInContainer(entity.getText(), "", entity.getTimeRange().getStartTimeL(), entity.getTimeRange().getDurationL(), entity, true, true, EditorItemType.TEXT, buildTextListener(entity));
    }

    /**
     * Each view is removed through removeItemView, with deleteItem as the callback that removes
     * the backing timeline object.
     */
    private void deleteTexts(List<ItemView> itemViewList) {
        reportEdit("删除字幕");
        for (ItemView v : itemViewList) {
            removeItemView(v, this::deleteItem);
        }
    }

    /**
     * Duplicates the selected text through a JSON round trip. The copy is placed at the playhead
     * with the same duration. Does nothing when no text is selected.
     */
    private void copyText() {
        VideoTextEntity entity = getSelectedText();
        if(entity == null) {
            return;
        }
        reportEdit("复制文字");
        VideoTextEntity newEntity = new VideoTextEntity((JsonObject) entity.toJson(), true);
        newEntity.setTimeRange(TimeRange.fromMicrosecond(getCurrentTime(), entity.getTimeRange().getDurationL()));
        getTimelineController().addVideoTextEntity(newEntity);
        createTextView(newEntity);
    }

    /**
     * Trims the selected text at the playhead without creating a second piece. left true keeps the
     * part after the playhead by moving the start there. left false keeps the part before it by
     * shortening the duration. Example: a text starting at 2 s and lasting 4 s, with the playhead
     * at 3 s, becomes 3–6 s or 2–3 s. Does nothing when the playhead is at or before the start, or
     * at or past the end.
     */
    private void splitText(boolean left) {
        VideoTextEntity entity = getSelectedText();
        if(entity == null) {
            return;
        }
        long currentTime = getCurrentTime();
        TimeRange tr = getTimelineController().getTextTimeRange(entity);
        // The end is the controller's start for this text plus the entity's own duration.
        long endTime = tr.getStartTimeL() + entity.getTimeRange().getDurationL();
        long newDuration = currentTime - tr.getStartTimeL();
        if(newDuration <= 0 || currentTime >= endTime) {
            return;
        }
        selectedView.setVisibility(View.VISIBLE);
        if(left) {
            reportEdit("分割左边");
            entity.setTimeRange(TimeRange.fromMicrosecond(currentTime, endTime - currentTime));
            ItemView.ItemConfig config = selectedView.getItemConfig();
            config.duration = entity.getTimeRange().getDurationL();
            config.startTime = entity.getTimeRange().getStartTimeL();
        } else {
            reportEdit("分割右边");
            entity.setDuration(newDuration);
            selectedView.getItemConfig().duration = newDuration;
        }
        getTimelineController().updateTextEntity(entity, true);
        refreshVisibleItems();

    }

    /**
     * Splits the selection at the playhead. A selected text goes to splitSelectedText. Otherwise
     * the selected layer asset is shortened to the part before the playhead, and a copied layer
     * covering the rest is added starting at the playhead.
     */
    private void splitAsset() {
        if(getSelectedText() != null) {
            splitSelectedText();
            return;
        }
        MediaAsset asset = getSelectedAsset();

        if(asset == null) {
            return;
        }
        long currentTime = getCurrentTime();
        TimeRange tr = getTimelineController().getAssetTimeRange(asset);
        if(tr.getStartTimeL() > currentTime) {
            return;
        }
        if(tr.getEndTimeL() < currentTime) {
            // 当前时间点超过了片段，不处理
            return;
        }
        long endTime = tr.getStartTimeL() + asset.getRange().getDurationL();
        long newDuration = currentTime - tr.getStartTimeL();
        // Both pieces must be at least timeStep long; otherwise a toast is shown and nothing
        // changes.
        if(newDuration < timeStep || endTime - currentTime < timeStep) {
            getActivity().showToast("分割最短时间为0.1s");
            return;
        }
        reportEdit("分割字幕");
        asset.getRange().setDuration(newDuration);
        getTimelineController().refreshAsset(asset);
        selectedView.getItemConfig().duration = newDuration;
        refreshVisibleItems();
        LayerAssetComposition layerAssetComposition = getTimelineController().findLayerComposition(asset);
        // When no layer owns the asset, the original stays shortened but no right-hand copy is
        // made.
        if(layerAssetComposition == null) {
            return;
        }
        LayerAssetComposition newLayer = layerAssetComposition.copy(getComposition().editorDirectory);
        // The copy's range restarts at 0 and holds the remaining length divided by
        // microsecondUnit. showingTime places it at the playhead, in seconds.
        newLayer.asset.range = new TimeRange(0, (double) (endTime - currentTime) / microsecondUnit);
        getComposition().layers.add(newLayer);
        newLayer.showingTime = getCurrentTime() / 1e6;
        addLayerItem(newLayer);
        getTimelineController().addLayer(newLayer);
    }

    /**
     * Opens the text import dialog. The entered text goes through onImportedText, which ignores
     * empty input.
     */
    private void showSubtitleImport() {
        ExportTextDialog dialog = new ExportTextDialog(getActivity());
        dialog.setOnTextListener(s -> onImportedText(s));
        dialog.show();
    }

    /**
     * Parses a subtitle timestamp such as "hh:mm:ss,ms", "mm:ss.ms" or "ss" into microseconds.
     */
    private long parseTimestamp(String time) {
        // Returns microseconds. Example: "01:02:03,250" gives 3,600,000 + 120,000 + 3,000 + 250 =
        // 3,723,250 ms, returned as 3,723,250,000. The fraction is added as a plain millisecond
        // count. Empty input gives 0. Non-numeric pieces throw NumberFormatException, which
        // importSubtitles catches to recognise lines that are not timings.
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        long millis = 0;
        String text = time.trim();
        // the part after ',' or '.' is taken as milliseconds
        if (text.contains(",")) {
            millis += Integer.parseInt(text.substring(text.indexOf(",") + 1).trim());
            text = text.substring(0, text.indexOf(","));
        } else if (text.contains(".")) {
            millis += Integer.parseInt(text.substring(text.indexOf(".") + 1).trim());
            text = text.substring(0, text.indexOf("."));
        }
        String[] parts = text.split(":");
        if (parts.length == 1) {
            millis += Long.parseLong(text) * 1000L;
        } else if (parts.length == 2) {
            millis += Long.parseLong(parts[0].trim()) * 1000L * 60L;
            millis += Long.parseLong(parts[1].trim()) * 1000L;
        } else if (parts.length == 3) {
            millis += Long.parseLong(parts[0].trim()) * 1000L * 60L * 60L + Long.parseLong(parts[1].trim()) * 1000L * 60L;
            millis += Long.parseLong(parts[2].trim()) * 1000L;
        }
        return millis * 1000L;
    }

    private void onImportedText(String text) {
        if(TextUtils.isEmpty(text)) {
            return;
        }
        importSubtitles(text);
    }

    private void showTextEmojiView() {
        refreshItemsByType(BaseTimelineItemHandler.TimelineViewType.TAG_VIEW_TEXT_EMOJI, true);
    }

    /**
     * Registers the entity on the timeline, builds its view and selects it. Each call moves the
     * selection, so with addTextPair the last entity passed ends up selected.
     */
    private void addTextEntity(VideoTextEntity entity) {
        getTimelineController().addVideoTextEntity(entity);
        ItemView itemView = createTextView(entity).owner;
        selectTextItem(itemView, entity);
    }

    /**
     * Removes the object behind a deleted item: a layer's asset, or a text entity, in which case
     * the decorator panel is also released. For a SelectedAsset, a text entity takes priority over
     * its media asset, and the media asset is removed only if a layer owns it. After a selected
     * text is removed, this seeks to the current time and posts an empty selection. Exceptions are
     * logged, not thrown.
     */
    private void deleteItem(Object item) {
        try {
            if (item instanceof LayerAssetComposition) {
                getTimelineController().removeAsset(((LayerAssetComposition) item).asset);
                return;
            }
            if (item instanceof VideoTextEntity) {
                getTimelineController().removeTextEntity((VideoTextEntity) item);
                decoratorHandler.release();
                return;
            }
            if (item instanceof SelectedAsset) {
                SelectedAsset selectedAsset = (SelectedAsset) item;
                MediaAsset mediaAsset = selectedAsset.selectedMediaAsset;
                LayerAssetComposition layerAssetComposition = getTimelineController().findLayerComposition(mediaAsset);
                if (selectedAsset.entity != null) {
                    getTimelineController().removeTextEntity(selectedAsset.entity);
                    seekTo(getCurrentTime(), 0);
                    getEventBus().post(SelectedAsset.createEmpty());
                } else if (mediaAsset != null && layerAssetComposition != null) {
                    getTimelineController().removeAsset(mediaAsset);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Adds one or two entities through addTextEntity. When both are given and the first is marked
     * as a translation, the second is added first. For a normal pair, the non-translation text is
     * therefore added before the translation, and the translation ends up selected.
     */
    private void addTextPair(VideoTextEntity entity, VideoTextEntity newEntity) {
        if(entity == null && newEntity == null) {
            return;
        }
        if(entity != null && newEntity != null) {
            if(entity.isLanguageTrans) {
                addTextEntity(newEntity);
                addTextEntity(entity);
            } else {
                addTextEntity(entity);
                addTextEntity(newEntity);
            }
        } else if(entity != null) {
            addTextEntity(entity);
        } else if(newEntity != null){
            addTextEntity(newEntity);
        }

    }

    /**
     * Splits a timing line on "-->", or failing that on "-". null means the line has neither and
     * is plain text.
     */
    private String[] splitSubtitleLine(String line) {
        if(line.contains("-->")) {
            return line.split("-->");
        } else if(line.contains("-")) {
            return line.split("-");
        }

        return null;
    }

    /**
     * Splits the selected text at the playhead into two entities. The original keeps the part
     * before the playhead, and a JSON copy covers the rest. If another text view shares the
     * selection's non-empty srcTag, that partner is cut to the same duration and copied too. The
     * two new right-hand pieces then share a fresh tag, so they stay linked to each other apart
     * from the left-hand pair. A piece shorter than timeStep is refused with a toast.
     */
    private void splitSelectedText() {
        if(getSelectedText() == null) {
            return;
        }
        long currentTime = getCurrentTime();
        TimeRange tr = getTimelineController().getTextTimeRange(getSelectedText());
        if(tr.getStartTimeL() > currentTime) {
            return;
        }
        if(tr.getEndTimeL() < currentTime) {
            // 当前时间点超过了片段，不处理
            return;
        }
        long endTime = tr.getStartTimeL() + getSelectedText().getTimeRange().getDurationL();
        long newDuration = currentTime - tr.getStartTimeL();
        if(newDuration < timeStep || endTime - currentTime < timeStep) {
            getActivity().showToast("分割最短时间为0.1s");
            return;
        }
        reportEdit("分割字幕");
        getSelectedText().setDuration(newDuration);
        getTimelineController().updateTextEntity(getSelectedText(), true);
        selectedView.getItemConfig().duration = newDuration;
        refreshVisibleItems();
        /// 设置对应的翻译字幕
        selectedView.setText(getSelectedText().desc());
        ItemView anotherViewItem = null;
        VideoTextEntity anotherEntity = null;
        // Skips the selection itself and any view where either tag is empty. The first view with
        // an equal srcTag is taken as the partner.
        for (ItemView itemView : itemViews) {
            if (itemView.getTag() instanceof VideoTextEntity) {
                VideoTextEntity entity = (VideoTextEntity) itemView.getTag();
                if(entity == getSelectedText()) {
                    continue;
                }
                if(TextUtils.isEmpty(entity.srcTag) || TextUtils.isEmpty(getSelectedText().srcTag)) {
                    continue;
                }
                if(entity.srcTag.equals(getSelectedText().srcTag)) {
                    anotherViewItem = itemView;
                    anotherEntity = entity;
                    break;
                }
            }
        }
        if(anotherEntity != null) {
            // The partner keeps its own start and takes the new duration, divided by
            // TimeRange.MICROSECONDS for the TimeRange constructor.
            anotherEntity.setTimeRange(new TimeRange(anotherEntity.getStartTime(), newDuration / TimeRange.MICROSECONDS));
            getTimelineController().updateTextEntity(anotherEntity, true);
        }
        if(anotherViewItem != null) {
            anotherViewItem.getItemConfig().duration = newDuration;
            anotherViewItem.rebind();
            anotherViewItem.setText(anotherEntity.desc());
        }
        /// 创建新的字幕
        String sameTag = String.valueOf(System.currentTimeMillis());
        VideoTextEntity newEntity = new VideoTextEntity((JsonObject) getSelectedText().toJson(), true);
        TextEditHandler.copyEntityStyle(newEntity, getSelectedText());
        TimeRange newRange = TimeRange.fromMicrosecond(currentTime, endTime - currentTime);

        if(anotherEntity != null) {
            newEntity.srcTag = sameTag;
        } else {
            newEntity.srcTag = "";
        }
        newEntity.setText(getSelectedText().getText());
        newEntity.setTimeRange(newRange);
        VideoTextEntity anotherNewEntity = null;
        if(anotherEntity != null) {
            anotherNewEntity = new VideoTextEntity((JsonObject) anotherEntity.toJson(), true);
            TextEditHandler.copyEntityStyle(anotherNewEntity, anotherEntity);
            anotherNewEntity.setTimeRange(TimeRange.fromMicrosecond(currentTime, endTime - currentTime));
            anotherNewEntity.setText(anotherEntity.getText());
            anotherNewEntity.srcTag = sameTag;
            // Rewraps the partner's copy for the preview size before the pair is added.
            applyTextStyle(getEditorDirectory(), anotherNewEntity, newEntity);
            addTextPair(newEntity, anotherNewEntity);
        } else {
            addTextPair(newEntity, anotherNewEntity);
        }
    }

    /**
     * Rewraps the entity's text through TextStyleUtil, using the editor directory, the activity
     * and the preview size. A null entity is skipped.
     */
    private void applyTextStyle(String dir, VideoTextEntity entity, VideoTextEntity sameStyleEntity) {
        if (entity == null) {
            return;
        }
        TextStyleUtil.wrapText(dir, entity, getActivity(), getTimelineController().getPreviewSize());
    }

    private static void onMusicSelected(MediaAssetsComposition.AttachedMusic musicItem, long startTime) {
    }

    @Override
    protected void onSelectionChanged() {
        super.onSelectionChanged();
    }

    /**
     * Handles menu action codes after the base class has seen them. The first switch covers the
     * code that opens the style panel with the FontAnim style type, and the delete codes. The
     * second switch covers the rest, which mostly open one child panel for the current selection
     * or call a local edit. Codes not listed do nothing here. A panel opens only if initHandlers
     * has already created it.
     */
    @Override
    public void handleAction(int tp) {
        super.handleAction(tp);
        switch (tp) {
            case 20: {
                TextEditHandler<TextEditHandler.TextEditListener> editPanel = styleHandler;
                if (editPanel != null) {
                    editPanel.setMode(2);
                    editPanel.setTextStyleType(VEditorStyleSetHeaderModel.TextStyleType.FontAnim);
                    editPanel.showEditView(getSelected());
                }
            }
            return;
            case 6:
            case 36869: {
                // Deleting a text also deletes the first translation view that shares its
                // non-empty srcTag. Without a selected view, the raw selection goes to deleteItem
                // instead.
                if (selectedView != null) {
                    List<ItemView> list = new ArrayList<>();
                    list.add(selectedView);
                    if (selectedView.getTag() instanceof VideoTextEntity) {
                        VideoTextEntity entity = (VideoTextEntity) selectedView.getTag();
                        for (ItemView itemView : itemViews) {
                            if (itemView.getTag() instanceof VideoTextEntity) {
                                VideoTextEntity anotherEntity = (VideoTextEntity) itemView.getTag();
                                if (!anotherEntity.isLanguageTrans) {
                                    continue;
                                }
                                if (TextUtils.isEmpty(entity.srcTag)) {
                                    continue;
                                }
                                if (entity.srcTag.equals(anotherEntity.srcTag)) {
                                    list.add(itemView);
                                    break;
                                }
                            }
                        }
                    }
                    deleteTexts(list);
                } else {
                    reportEdit("删除");
                    deleteItem(getSelected());
                }
            }
            return;
        }
        switch (tp) {
            case 40: {
                if (emojiHandler != null) {
                    emojiHandler.showEditView(getSelected());
                }
            }
            return;
            case 36: {
                PositionPanel<Object> effectHandler = this.effectHandler;
                if (effectHandler != null) {
                    effectHandler.showEditView(getSelected());
                }
            }
            return;
            case 39: {
                TextEditHandler<TextEditHandler.TextEditListener> editPanel = styleHandler;
                if (editPanel != null) {
                    editPanel.setMode(1);
                    editPanel.showEditView(getSelected());
                }
            }
            return;
            case 55: {
                TextReadHandler<TextReadHandler.AttachedMusicListener> textReadHandler = musicHandler;
                if (textReadHandler != null) {
                    textReadHandler.showEditView(getSelected());
                }
            }
            return;
            case 60:
                if (recognitionHandler != null) {
                    recognitionHandler.showSameSetPanel();
                }
                return;
            case 36865: {
                copyText();
            }
            return;
            case 36866: {
                splitText(true);
            }
            return;
            case 36868: {
                splitText(false);
            }
            return;
            case 54: {
                // This action and the translation action check the VIP flag. Other users get the
                // purchase prompt instead.
                if(UserSession.getInstance().isVip()) {
                    if (batchHandler != null) {
                        batchHandler.showEditView(getSelected());
                    }
                    // Playback is stopped whether or not the batch panel exists.
                    getTimelineController().stopPlayback();
                } else {
                    getActivity().showVipPurchase("语音识别");
                }
            }
            return;
            case 63: {
                // Batch editing is offered only for texts flagged isAutoReg; other texts get a
                // toast.
                if (getSelectedText() != null && getSelectedText().isAutoReg) {
                    if (batchEditHandler != null) {
                        batchEditHandler.showEditView(getSelected());
                    }
                    return;
                }
                getActivity().showToast("非自动识别的文字，不支持批量编辑");
            }
            break;
            case 87: {
                if (effectSelectHandler != null) {
                    effectSelectHandler.showEditView(getSelected());
                }
                break;
            }
            case 106:
                if(getSelectedText() != null) {
                    reportEdit("铺满");
                    // Stretches the selected text from 0 over the whole timeline duration in
                    // seconds. The text and emoji items are refreshed before the controller is
                    // updated.
                    getSelectedText().setTimeRange(new TimeRange(0,getTimelineController().getTimelineDurationSeconds()));
                    refreshItemsByType(BaseTimelineItemHandler.TimelineViewType.TAG_VIEW_TEXT_EMOJI,false);
                    getTimelineController().updateTextEntity(getSelectedText(), true);
                }
                return;
            case 59: {
                if (audioHandler != null) {
                    audioHandler.showEditView(getSelected());
                }
            }
            return;
            case 62: {
                // 双语字幕
                if(UserSession.getInstance().isVip()) {
                    // The translation panel opens only when the composition already has texts, and
                    // its use-for-all choice is reset first.
                    if (getComposition().videoTextEntities != null && getComposition().videoTextEntities.size() > 0) {
                        if(translationHandler != null) {
                            translationHandler.resetUseForAll();
                            translationHandler.showEditView(getSelected());
                        }
                    } else {
                        getActivity().showToast("请先编辑字幕");
                    }
                }else{
                    getActivity().showVipPurchase("双语字幕");
                }

            }
            return;
            case 61: {
                // Texts whose decorator reports large text and size go to the decorator panel,
                // bound together with the style panel. Other texts open the style panel in mode 2
                // with the Define style type.
                if (getSelectedText().isTextDecoratorTextAndSizeLarge()) {
                    if (decoratorHandler != null) {
                        decoratorHandler.bindAsset(new SelectedAsset(getSelectedText()), styleHandler);
                    }
                } else {
                    TextEditHandler<TextEditHandler.TextEditListener> editPanel = styleHandler;
                    if (editPanel != null) {
                        editPanel.setMode(2);
                        editPanel.setTextStyleType(VEditorStyleSetHeaderModel.TextStyleType.Define);
                        editPanel.showEditView(getSelected());
                    }
                }
            }
            return;
            case 26:
            case 36867: {
                try {
                    // Split errors are logged so they do not leave handleAction.
                    splitAsset();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
            return;
            case 77: {
                if(replaceHandler != null) {
                    replaceHandler.showEditView(getSelected());
                }
            }
            return;
            case 83:
                showSubtitleImport();
                return;
            case 96: {
                if (animationHandler != null) {
                    animationHandler.showEditView(getSelected());
                }
            }
            return;
        }

    }

    /**
     * Builds and labels the track view for an entity, then resets the editor. Callers select the
     * view through the returned config's owner. It does not add the entity to the timeline;
     * callers do that separately.
     */
    public ItemView.ItemConfig createTextView(VideoTextEntity entity) {
        ItemView.ItemConfig config = createTextItem(entity);
        if (config.owner != null) {
            config.owner.setText(entity.desc());
        }
        resetEditor();
        return config;
    }

    public TransformPopup<?> getEffectSelectHandler() {
        return effectSelectHandler;
    }

    /**
     * Reads the decorator panel, which exists only after initHandlers has run.
     */
    public boolean isDecoratorBusy() {
        return decoratorHandler.isShowing();
    }

    /**
     * Handles edit events itself and returns. Other events go to refresh or delete logic, with
     * exceptions logged. ResetCompositionEvent rebuilds the text and emoji items,
     * ItemViewRefreshEvent re-reads their ranges, and DeleteMediaAsset takes the same path as
     * delete action 6.
     */
    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof TextEditEvent) {
            TextEditHandler<TextEditHandler.TextEditListener> editPanel = styleHandler;
            TextEditEvent editEvent = ((TextEditEvent) event);
            // Mode 1 is used for texts without a decorator, mode 2 for decorated ones.
            if (getSelectedText().textDecorator == null) {
                editPanel.setMode(1);
            } else {
                editPanel.setMode(2);
            }
            // A large decorated text is edited in the decorator panel unless the event came from
            // auto recognition. The decorator is bound only if it is not already showing, and the
            // style panel's input is closed. Other texts open the style panel if it is not already
            // showing.
            if (getSelectedText().isTextDecoratorTextAndSizeLarge() && !editEvent.autoRecognized) {
                TimelineEditHandler<?> handler = decoratorHandler;
                if (handler != null) {
                    if (!handler.isShowing()) {
                        decoratorHandler.bindAsset(new SelectedAsset(editEvent.entity), styleHandler);
                    }
                    editPanel.closeInput();
                }
            } else if (!editPanel.isShowing()) {
                editPanel.showEditView(new SelectedAsset(editEvent.entity));
            }
            return;
        }
        try {
            if (event instanceof ResetCompositionEvent) {
                refreshItemsByType(BaseTimelineItemHandler.TimelineViewType.TAG_VIEW_TEXT_EMOJI, false);
            } else if (event instanceof ItemViewRefreshEvent) {

                updateTextRanges();
                updateEmojiRanges();
            } else if (event instanceof DeleteMediaAsset) {
                handleAction(6);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Opens the text menu with handleAction as its callback, then creates any missing child
     * panels.
     */
    @Override
    public void showEditView(SelectedAsset selected) {
        super.showEditView(selected);
        EditMenuManager.getInstance().pushMenu(FuncItemType.TextMain, selected, this::handleAction);
        initHandlers();
        // Posted with zero delay, so the track refresh runs on a later pass of the activity's
        // handler, after this method has returned.
        getActivity().handler.postDelayed(this::showTextEmojiView, 0);
        setEmptyCloseCallback();
    }
    private static void onVoiceResult(VideoTextEntity baseEntity) {
    }

    @Override
    protected int getLayoutResId() {
        return com.douchuangzuo.ttcreate.R.layout.music_handler_layout;
    }

    /**
     * Creates each child panel once and adds it to childHandlers; repeated calls skip panels that
     * already exist. Each panel's listener is wrapped by createEditCallback and routes results
     * back here. For example, removals and saves go to handleAction(6), and new entities go to
     * createTextView followed by selection.
     */
    private void initHandlers() {
        if (emojiHandler == null) {
            childHandlers.add(emojiHandler = new EmojiHandler<>(editorContext, parentLayout, createEditCallback((EmojiHandler.EmojiListener) TextHandler.this::addEmoji)));
        }
        if (effectHandler == null) {
            childHandlers.add(effectHandler = new PositionPanel<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }
        if (styleHandler == null) {
            childHandlers.add(styleHandler = new TextEditHandler<>(editorContext, overlayLayout, createEditCallback(new TextEditHandler.TextEditListener() {

                @Override
                public void removeEntity(VideoTextEntity entity) {
                    TextHandler.this.handleAction(6);
                }

                @Override
                public void updateEntity(VideoTextEntity entity) {
                    // Only the selected view's label is refreshed, and only when that view shows
                    // this same entity instance.
                    if (selectedView != null && selectedView.getTag() == entity) {
                        selectedView.setText(entity.desc());
                    }
                }

                @Override
                public void addEntity(VideoTextEntity entity) {
                    ItemView.ItemConfig config = createTextView(entity);
                    ItemView itemView = config.owner;
                    selectTextItem(itemView, entity);
                }
            })));
        }
        if (musicHandler == null) {
            childHandlers.add(musicHandler = new TextReadHandler<>(editorContext, parentLayout, 2, createEditCallback((TextReadHandler.AttachedMusicListener) TextHandler::onMusicSelected)));
        }
        if (recognitionHandler == null) {
            childHandlers.add(recognitionHandler = new TextEditHandler<>(editorContext, parentLayout, createEditCallback(new TextEditHandler.TextEditListener() {
                @Override
                public void onEntityChanged(VideoTextEntity entity) {
                    onVoiceResult(entity);
                }
            })));
        }
        if (audioHandler == null) {
            childHandlers.add(audioHandler = new BubbleHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {

            })));
        }
        if (translationHandler == null) {
            childHandlers.add(translationHandler = new SubtitleTranslateHandler<>(editorContext, parentLayout, createEditCallback(new SubtitleTranslateHandler.TranslateCallback() {
                private void applyCaptions(final TranslationCaptionsBean captions, boolean useForAll) {
                    applyTranslation(captions, useForAll);
                    dismissWaitingAsync();
                }

                @Override
                public void onTranslated(final TranslationCaptionsBean captions, final boolean useForAll) {
                    // Shows the waiting indicator, then applies the captions 500 ms later on the
                    // main thread and dismisses the indicator.
                    showWaitingAsync(TimelineEditHandler.LoadingType.Auto_Reg);
                    MainHandler.getInstance().postOnMainDelayed(() -> applyCaptions(captions, useForAll), 500);

                }
            })));
        }
        if (batchHandler == null) {
            childHandlers.add(batchHandler = new BatchHandler<>(editorContext, parentLayout, createEditCallback(new BatchHandler.BatchListener() {
                @Override
                public void onEntitiesUpdated(List<VideoTextEntity> entityList) {
                    for (VideoTextEntity entity : entityList) {
                        ItemView view = createTextItem(entity).owner;
                        if (view != null) {
                            view.setText(entity.desc());
                        }
                    }
                }

                @Override
                public void onCleared() {
                    try {
                        // Clears the views first, then removes every text from the controller
                        // through an array copy, and finally empties the composition's list.
                        clearTextItemViews();
                        VideoTextEntity[] entities = new VideoTextEntity[getComposition().videoTextEntities.size()];
                        getComposition().videoTextEntities.toArray(entities);
                        getTimelineController().removeTexts(entities);
                        getComposition().videoTextEntities.clear();
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            })));
        }
        if (batchEditHandler == null) {
            childHandlers.add(batchEditHandler = new BatchTextEditHandler<>(editorContext, overlayLayout, createEditCallback(new BatchTextEditHandler.EditHost() {
                @Override
                public void addTextEntity(VideoTextEntity entity) {
                    ItemView.ItemConfig config = createTextView(entity);
                    selectTextItem(config.owner, entity);
                }

                @Override
                public ViewGroup getOverlayContainer() {
                    // Batch editing gets the track container and the live itemViews list itself.
                    return trackContainer;
                }

                @Override
                public List<ItemView> getItemViews() {
                    return itemViews;
                }
            })));
        }
        if (replaceHandler == null) {
            childHandlers.add(replaceHandler = new TextTemplateEditFragment<>(editorContext, parentLayout, createEditCallback(new TextTemplateEditFragment.EditorHost() {

                @Override
                public void onTextUpdated(VideoTextEntity entity) {
                    ItemView.ItemConfig config = createTextView(entity);
                    selectTextItem(config.owner, entity);
                }

                @Override
                public void onTextSaved(VideoTextEntity entity) {
                    TextHandler.this.handleAction(6);
                }
            })));
        }
        if (decoratorHandler == null) {
            childHandlers.add(decoratorHandler = new PagTextHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
            })));
        }

        if (effectSelectHandler == null) {
            childHandlers.add(effectSelectHandler = new TransformPopup<>(editorContext,parentLayout,createEditCallback(new EditorListener() {
            })));
        }

        if (animationHandler == null) {

            childHandlers.add(animationHandler = new EmphasizeTextHandler<>(editorContext,parentLayout,createEditCallback(new EmptyBlendCallback())));
        }
    }

    /**
     * Event asking this handler to open an editor for an entity. In handleEvent, the
     * autoRecognized flag keeps auto-recognized texts out of the decorator panel.
     */
    public static class TextEditEvent extends BaseEvent {
        private final VideoTextEntity entity;
        private final boolean autoRecognized;

        public TextEditEvent(VideoTextEntity entity, boolean autoRecognized) {
            this.entity = entity;
            this.autoRecognized = autoRecognized;
        }

        public VideoTextEntity getEntity() {
            return entity;
        }

        public boolean isAutoRecognized() {
            return autoRecognized;
        }
    }

}
