/*
 * Builds a text video from typed text, or reopens a saved draft, and shows it in a player beside a
 * subtitle list that scrolls in step with playback. The composition loads off the main thread;
 * once the video area has a size, the text is cut into sentences, wrapped into lines that fit the
 * template's text box, packed into blocks and timed. Timing comes from character counts or from
 * the length of synthesized speech. Media assets, matched by the server or taken from the
 * composition, are repeated to cover the blocks, and background music is looped to the total.
 * composition, textGroups, assets, templateEntity and voiceId are shared by every step.
 */
package com.aldatro.video.ui.TextVideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.TemplateEditor;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ParamsSettingBean;
import com.aldatro.video.model.RefreshDrafts;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.TTSListBean;
import com.aldatro.video.model.TTSRequestBean;
import com.aldatro.video.model.TextAutoMatchItem;
import com.aldatro.video.model.TextAutoMatchResponse;
import com.aldatro.video.model.TtsDoBeanV2;
import com.aldatro.video.ui.TextVideo.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.aldatro.video.ui.TextVideo.groupedadapter.holder.BaseViewHolder;
import com.aldatro.video.ui.edit.data.AnimType;
import com.aldatro.video.ui.edit.data.GBData;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.menu.MenuView;
import com.aldatro.video.ui.edit.view.VideoThumbnailLoader;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.LoadingDialog;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;

import app.effect.PagEglRenderer;

import app.editor2.CompositionHistory;
import app.editor2.EditorCleaner;
import app.editor2.KeyframeConvertManager;
import app.editor2.TimeRangeUtil;
import app.editor2.ViewUtils;

import app.network.CachingResponseListener;

import request.RequestParams;

import request.ResponseListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.Disposable;

import app.template.CoverTemplatePlayer;
import app.template.TemplateJsonComposition;

import audio.task.MaterialVideoPresenter;

import download.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;
import util.TimeFormatUtils;
import util.UserSession;

import dialog.ProgressDialog;

import io.reactivex.rxjava3.schedulers.Schedulers;

import log.Logger;

import media.MediaFileUtils;

import display.DensityUtils;

import app.file.FileUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;


/**
 * Receives the player's playback callbacks through PlaybackListener. player and composition stay
 * null until the background load and the first layout pass finish, and many methods below assume
 * both are set.
 */
@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/textVideo/TextVideoEditActivity")
public class TextVideoEditActivity extends JFTBaseActivity implements TemplateEditor.PlaybackListener {
    /**
     * The generated injector fills this from the launch extras; parseConfigString and, for drafts,
     * loadComposition can overwrite fromDraft and autoResource later.
     */
    @Autowired
    public boolean autoResource = false;
    @Autowired
    public String inputText = null;
    @Autowired
    public String configString = null;
    @Autowired
    public String templateFolder;
    @Autowired
    public boolean fromDraft = false;
    @BindView(R.id.ll_parent_view)
    RelativeLayout parentView;
    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;
    @BindView(R.id.tv_total_time)
    TextView tvTotalTime;
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;
    @BindView(R.id.ll_vip_out)
    LinearLayout llVipOut;
    @BindView(R.id.iv_vip_logo)
    ImageView ivVipLogo;
    @BindView(R.id.btn_output)
    TextView btnOutput;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.rv_textList)
    RecyclerView listView;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.menuView)
    TextVideoMenuView menuView;
    /**
     * Sentence-level entities from splitTextToEntities, before wrapping. Their ids are what
     * requestAutoMatch sends, and the later line and block ids keep them as the prefix before the
     * first underscore.
     */
    private List<VideoTextEntity> originalEntities = new ArrayList<>();
    protected ViewGroup bottomPanel;
    private TextVideoTextPreviewAdapter previewAdapter;
    /**
     * Default seconds per character when no speech track matches a block; for example, a
     * 6-character line lasts 0.9 s.
     */
    private final double charDuration = 0.15;

    /**
     * One inner list per subtitle block, holding the wrapped lines shown together;
     * composition.videoTextEntities holds one merged entity per block in the same order.
     */
    private List<List<VideoTextEntity>> textGroups = new ArrayList<>();
    /**
     * Source media for the timeline: either auto-matched downloads or the composition's own
     * assets. buildAssetTimeline expands them into the repeated copies that are actually placed on
     * the timeline.
     */
    private List<MediaAsset> assets = new ArrayList<>();
    private Size canvasSize;
    protected LoadingDialog matchingDialog;
    private CoverTemplatePlayer player;
    /**
     * The template text area in preview pixels; its width drives line wrapping and its height sets
     * the line limit per block.
     */
    private Rect textRect;
    /**
     * Completed-task counter shared by the speech progress and the asset-download progress; each
     * run resets it to 0 before it starts.
     */
    private int progressCount = 0;
    /**
     * The project model that every step reads and writes; loadComposition creates it on a
     * background thread.
     */
    private TemplateJsonComposition composition;
    //一开始通过模板生成的模板实体
    private VideoTextEntity templateEntity;
    /**
     * Last RecyclerView scroll state: 0 idle, 1 dragging, 2 settling, matching the RecyclerView
     * SCROLL_STATE constants.
     */
    private int scrollState = 0;
    /**
     * True from the moment a drag turns into a fling until the list goes idle, so onScrolled keeps
     * seeking during the fling.
     */
    private boolean scrolling = false;
    /**
     * Parsed from configString and null for drafts, which is how setupCanvasFromConfig and
     * hasPresetConfig tell a draft from a new project.
     */
    private TextVideoActivity.TextVideoConfig templateConfig;
    /**
     * Running sum of vertical scroll deltas, used as the list position for findEntityAtOffset; it
     * is reset only when reloadEntities scrolls the list back to the top.
     */
    private int scrollOffset = 0;
    /**
     * Speech voice id. When it is null, no speech is generated and blocks are timed with
     * charDuration.
     */
    private String voiceId;
    private ProgressDialog ttsProgressDialog;
    /**
     * Volume of the non-AI attached music, while aiMusicVolume holds the speech tracks' volume;
     * both are read from the composition in initEntityTemplate and pushed to the player by
     * onVolumeChanged.
     */
    private int voiceVolume = 100;
    private int aiMusicVolume = 100;

    /**
     * Applies a style chosen elsewhere (font, alignment, italic, color and size percent) to every
     * subtitle block, then refreshes the timeline. An event that arrives before composition or
     * player exists throws, and the exception is only logged.
     */
    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);

        try {
            if (event instanceof SelectedAsset) {
                VideoTextEntity mTemplateEntity = ((SelectedAsset) event).entity;

                if (mTemplateEntity != null) {
                    //修改所有字幕实体
                    for (VideoTextEntity entity : composition.videoTextEntities) {
                        entity.setFontName(mTemplateEntity.getFontName());
                        entity.setAlignment(mTemplateEntity.getAlignment());
                        entity.setItalic(mTemplateEntity.isItalic());
                        entity.setColor(mTemplateEntity.getColor());
                        //修改字号
                        entity.setFontSizeInPercent(mTemplateEntity.getFontSizeInPercent());

                    }

                    player.refreshTimeline();
                }
            }
        } catch (Exception e) {

            Logger.logException(tag, e);
        }
    }

    /**
     * A non-empty config means a new project built from a template; an empty one is treated as
     * opening a draft and overrides the injected fromDraft. loadComposition relies on
     * templateConfig being set whenever fromDraft is false.
     */
    private void parseConfigString() {
        if (!TextUtils.isEmpty(configString)) {
            fromDraft = false;
            templateConfig = new TextVideoActivity.TextVideoConfig();
            templateConfig.parseJsonString(configString);
        } else {
            fromDraft = true;
        }
    }

    /**
     * When the screen is destroyed, resets the editor menu singleton, cancels keyframe
     * conversions, clears thumbnails, releases the PAG player and the streaming context's cached
     * resources, and releases GBData.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        EditMenuManager.getInstance().reset();

        KeyframeConvertManager.getInstance().cancelAll();
        VideoThumbnailLoader.instance.clearAll();
        PagEglRenderer.getInstance().releasePlayer();
        NvsStreamingContext.getInstance().clearCachedResources(false);
        EditorCleaner.getInstance().cleanUp();
        GBData.release();

    }

    /**
     * For drafts, the prompt is skipped: the cover is saved, the drafts list is told to refresh
     * and the screen closes, whatever callback was passed. A project with no assets returns
     * without showing anything, so closing does nothing until assets exist. Otherwise the
     * save-draft prompt uses the given callback, or, when it is null, one that just finishes.
     */
    @Override
    public void showDialog(ExitInputDialog.InputCallback callback) {

        if (fromDraft) {
            saveDraftCover(() -> {
                        getBusRegistrar().post(new RefreshDrafts());
                        MainHandler.getInstance().postOnMain(TextVideoEditActivity.this::finish);
                    }
            );
            return;
        }
        if (composition.getAssets().isEmpty()) {
            return;
        }
        ExitInputDialog.InputCallback cb = callback;
        if (cb == null) {
            cb = new ExitInputDialog.InputCallback() {
                @Override
                public void sure(String input) {
                    finish();
                }

                @Override
                public void cancel() {

                }
            };
        }
        ExitInputDialog dialog = new ExitInputDialog(this, cb, ExitInputDialog.DialogMode.EXIT, false);

        dialog.setTitleText("是否保存草稿?");
        dialog.setTipsText("点击确定保存草稿");
        dialog.show();
    }

    /**
     * Handles the answer to the save-draft prompt opened by the close button: confirm saves the
     * draft, and cancel deletes the project's editor directory and closes the screen.
     */
    private ExitInputDialog.InputCallback exitCallback = new ExitInputDialog.InputCallback() {

        @Override
        public void sure(String draftName) {
            try {

                if (composition != null) {
                    // Marks the composition format as version 2 before saving; the draft name
                    // typed in the prompt is not used.
                    composition.setVersion(2);
                }

                saveDraftCover(() -> onDraftSaved());
            } catch (Exception e) {
                Logger.logException(tag, e);
            }
        }

        private void onDraftSaved() {
            getBusRegistrar().post(new RefreshDrafts());
            showToast("已保存草稿");
            MainHandler.getInstance().postOnMain(TextVideoEditActivity.this::finish);
        }

        @Override
        public void cancel() {
            FileUtil.deleteFile(composition.editorDirectory);
            MainHandler.getInstance().postOnMain(TextVideoEditActivity.this::finish);

        }
    };

    /**
     * Saves the draft with a cover taken from the first frame, scaled to 320 px wide with the
     * aspect kept; for example, 1080×1920 becomes 320×568 by integer division. The runnable is
     * skipped when assets are empty, but it still runs after an exception.
     */
    protected void saveDraftCover(Runnable runnable) {
        try {
            if (player != null) {
                if (composition.getAssets().isEmpty()) {
                    return;
                }
                // Grabs the frame at timeline time 0 as the cover source. A null bitmap still
                // saves the draft, just without a cover.
                Bitmap bitmap = NvsStreamingContext.getInstance().grabImageFromTimeline(player.timeline, 0L, new NvsRational(1, 1));
                if (bitmap == null) {
                    CompositionHistory.Companion.getInstance().saveComposition(composition, null, true);
                    if (runnable != null) {
                        handler.post(runnable);
                    }
                    return;
                }
                int width = bitmap.getWidth();
                // 封面缩放到 320 宽
                Bitmap cover = Bitmap.createScaledBitmap(bitmap, 320, bitmap.getHeight() * 320 / width, false);
                CompositionHistory.Companion.getInstance().saveComposition(composition, cover, true);
            } else {
                CompositionHistory.Companion.getInstance().saveComposition(composition, null, true);
            }
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
        if (runnable != null) {
            handler.post(runnable);
        }
    }

    /**
     * Dismisses on the main thread, so network callbacks can call this from any thread.
     */
    @Override
    public void dismissLoadingDelayed() {
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            if (matchingDialog != null) {
                matchingDialog.dismiss();
            }
        });
    }

    /**
     * Creates the dialog on the calling thread but shows it on the main thread.
     */
    public void prepareMatchingDialog() {
        if (matchingDialog == null) {
            matchingDialog = new LoadingDialog(this);
        }
        AndroidSchedulers.mainThread().scheduleDirect(() -> {

            showImageMatchingDialog();
        });
    }

    private void showImageMatchingDialog() {
        matchingDialog.showMessage("智能配图中...");
    }

    /**
     * Drafts, which have no config, reuse the stored blocks and assets as they are. New projects
     * convert the normalized config rect to pixels (x 0.1 and width 0.8 on a 1080-wide preview
     * give 108 and 864) and then rebuild the subtitles from inputText. With autoResource, the list
     * is filled later by refreshPreviewAndSeek, once matched assets exist.
     */
    private void setupCanvasFromConfig(Size size) {

        if (templateConfig == null) {
            textGroups = composition.textGroups;
            assets = composition.getAssets();
            previewAdapter.setGroupsWithAssets(textGroups, assets);
        } else {
            if (!autoResource) {
                assets = composition.getAssets();
            }
            textRect = new Rect(templateConfig.rect.x * size.getWidth(), templateConfig.rect.y * size.getHeight(), templateConfig.rect.width * size.getWidth(), templateConfig.rect.height * size.getHeight());
            splitAndLayoutText();
            if (!autoResource) {
                previewAdapter.setGroups(textGroups);
            }
        }


    }

    /**
     * Runs the text pipeline: sentences, then wrapped lines packed into blocks, then one merged
     * entity per block, stored in both textGroups and the composition. When the template names a
     * voice, speech is synthesized before timing so block lengths come from the audio; otherwise
     * timing uses charDuration. A null inputText leaves the composition untouched and starts no
     * timing.
     */
    private void splitAndLayoutText() {
        if (inputText == null) return;
        originalEntities = splitTextToEntities(inputText);
        List<List<VideoTextEntity>> groups = groupEntitiesByLines(originalEntities);
        textGroups = groups;
        composition.videoTextEntities = buildEntitiesFromGroups(groups);
        composition.textGroups = groups;

        if (hasPresetConfig()) {
            generateAudioForAll(b -> relayoutAndRefresh(groups, b));
        } else {
            assignEntityTimings(groups, b -> refreshAfterAudioGenerated(b));
        }
    }

    private void relayoutAndRefresh(List<List<VideoTextEntity>> groups, Boolean b) {
        assignEntityTimings(groups, b1 -> refreshAfterRelayout(b1));
    }

    private List<VideoTextEntity> splitTextToEntities(String text) {
        List<String> segments = new ArrayList<>();
        // StringTokenizer drops the delimiters themselves, so sentence-ending marks disappear from
        // the text; the ASCII question mark is not among them.
        StringTokenizer tokenizer = new StringTokenizer(text, ".!。！？\n");
        while (tokenizer.hasMoreElements()) {
            segments.add(tokenizer.nextToken());
        }

        // 合并长度不足的分段
        List<String> merged = new ArrayList<>();
        // Pieces shorter than 5 characters are joined to the ones that follow: "Hi. Go now. OK"
        // yields "Hi Go now" and " OK". A short final piece is still kept by the check after the
        // loop.
        String current = "";
        for (String segment : segments) {
            current += segment;
            if (current.length() < 5) {
                continue;
            }
            merged.add(current);
            current = "";
        }
        if (!current.isEmpty()) {
            merged.add(current);
        }

        // 过滤空白
        List<String> filtered = new ArrayList<>();
        for (String s : merged) {
            if (!s.trim().isEmpty()) {
                filtered.add(s.replace("\n", ""));
            }
        }

        List<VideoTextEntity> entities = new ArrayList<>();
        for (String s : filtered) {
            VideoTextEntity entity = new VideoTextEntity();
            // Each sentence copies templateEntity's style and gets a fresh UUID id, so
            // templateEntity must already exist.
            templateEntity.copyProperty(entity);
            entity.id = UUID.randomUUID().toString();
            entity.setText(s);
            entities.add(entity);
        }
        return entities;
    }

    /**
     * Packs wrapped lines into blocks of at most maxLines, carrying lines across sentence
     * boundaries: with a limit of 2, lines a and b from one sentence and c from the next give
     * blocks [a, b] and [c]. Measuring uses templateEntity's style at the player's preview size,
     * so player and textRect must exist. Empty input gives no blocks.
     */
    private List<List<VideoTextEntity>> groupEntitiesByLines(List<VideoTextEntity> entities) {
        float boundsHeight = textRect.height;
        List<List<VideoTextEntity>> groups = new ArrayList<>();
        List<VideoTextEntity> currentGroup = new ArrayList<>();
        TextPaint paint = createTextPaint(composition.editorDirectory, templateEntity, player.getPreviewSize());
        int maxLines = calculateMaxLines(boundsHeight, paint);
        for (VideoTextEntity entity : entities) {
            List<SizedEntity> splitLines = wrapTextToLines(entity, paint);
            for (SizedEntity split : splitLines) {
                if (currentGroup.size() == maxLines) {
                    groups.add(currentGroup);
                    currentGroup = new ArrayList<>();
                    currentGroup.add(split.entity);
                } else {
                    currentGroup.add(split.entity);
                }
            }
        }
        if (!currentGroup.isEmpty()) {
            groups.add(currentGroup);
        }
        return groups;
    }

    /**
     * Merges each block's lines into one entity, joined by newlines. Its id keeps the sentence id
     * of the block's first line as a prefix, plus a new UUID, which is how buildAssetTimeline
     * later finds the matched asset for that block. Blocks that are blank after trimming are
     * dropped, so the result can be shorter than groups. With a config, each entity is centered in
     * the normalized template rect and given that rect's size as fixedSize.
     */
    private List<VideoTextEntity> buildEntitiesFromGroups(List<List<VideoTextEntity>> groups) {
        List<VideoTextEntity> result = new ArrayList<>();
        for (List<VideoTextEntity> group : groups) {
            String baseId = UUID.randomUUID().toString();
            String combinedText = "";
            for (int i = 0; i < group.size(); i++) {
                VideoTextEntity entity = group.get(i);
                combinedText += entity.getText();
                if (i != group.size() - 1) {
                    combinedText += "\n";
                }
                if (i == 0) {
                    String extracted = extractBaseId(entity.id);
                    if (extracted != null) {
                        baseId = makeUniqueId(extracted);
                    }
                }
            }
            combinedText = combinedText.trim();
            if (combinedText.replace("\n", "").isEmpty()) continue;

            VideoTextEntity entity = new VideoTextEntity();
            templateEntity.copyProperty(entity);
            entity.id = baseId;
            entity.setText(combinedText);

            if (templateConfig != null) {
                entity.setPosition(templateConfig.rect.center());
                entity.fixedSize = new com.aldatro.video.ui.template.model.Size(templateConfig.rect.width, templateConfig.rect.height);
            }

            result.add(entity);
        }
        return result;
    }

    /**
     * Wraps greedily: each character is measured alone, its width is multiplied by 1.4, and it
     * joins the line only while the running width stays strictly below textRect.width. With a 100
     * px box, 10 px per multiplied character and no letter spacing, the tenth character reaches
     * exactly 100 and breaks the line, so each line holds at most 9.
     */
    private List<SizedEntity> wrapTextToLines(VideoTextEntity entity, TextPaint paint) {
        List<SizedEntity> splitEntities = new ArrayList<>();
        float boundsWidth = this.textRect.width;
        float textWidth = 0;
        float textHeight = 0;

        String line = "";
        List<String> separators = new ArrayList<>(Arrays.asList(",", ".", "?", "!", "-", "，", "。", "！", "？", "……", "、"));
        List<TextLine> textLines = new ArrayList<>();
        String source = entity.getText();
        float textSpace = entity.getTextSpace();
        for (int i = 0; i < source.length(); i++) {
            String c = String.valueOf(source.charAt(i));
            android.graphics.Rect charBounds = measureTextBounds(c, paint);
            float charWidth = charBounds.width() * 1.4F;
            float charHeight = charBounds.height();
            if (textWidth + charWidth < boundsWidth) {
                line += c;
                textWidth += charWidth + textSpace;
                textHeight = Math.max(textHeight, charHeight);
            } else {
                // 在最后一个分句符之后断行，其后的文字移到下一行
                int separatorIndex = -1;
                // Scans the whole line and keeps the last separator found; when there is none, the
                // line breaks right before the current character, with nothing carried over.
                for (int k = 0; k < line.length(); k++) {
                    if (!separators.contains(String.valueOf(line.charAt(k)))) {
                        continue;
                    }
                    separatorIndex = k;
                }
                String tail = "";
                if (separatorIndex != -1) {
                    separatorIndex++;
                    if (separatorIndex < line.length()) {
                        tail = line.substring(separatorIndex);
                    }
                    line = line.substring(0, separatorIndex);
                }
                textLines.add(new TextLine(line, textHeight));
                line = tail;
                line += c;
                // 重置
                if (!tail.isEmpty()) {
                    // The carried tail is measured again to seed the next line's width, this time
                    // without the 1.4 factor, plus one letter space per character.
                    float tailWidth = 0;
                    float textHeightInit = 0;
                    for (int j = 0; j < tail.length(); j++) {
                        android.graphics.Rect glyphBounds = measureTextBounds(String.valueOf(tail.charAt(j)), paint);
                        tailWidth += glyphBounds.width();
                        tailWidth += entity.getTextSpace();//每个字符都需要间距
                        textHeightInit = Math.max(textHeightInit, glyphBounds.height());
                    }
                    textWidth = tailWidth;
                    float charAdvance = charWidth + entity.getTextSpace();//当前字符需要间距
                    textWidth += charAdvance;
                    textHeight = Math.max(textHeightInit, charHeight);
                } else {
                    textWidth = charWidth + entity.getTextSpace();//当前字符需要间距
                    textHeight = charHeight;
                }
            }
        }
        if (!line.isEmpty()) {
            textLines.add(new TextLine(line, textHeight));
        }

        // Each line becomes an entity styled from templateEntity with the id sentenceId_UUID, and
        // one trailing separator is removed from its shown text. An empty source text gives an
        // empty list.
        for (TextLine textLine : textLines) {
            VideoTextEntity splitEntity = new VideoTextEntity();
            this.templateEntity.copyProperty(splitEntity);
            splitEntity.id = makeUniqueId(entity.id);

            String text = textLine.text;
            if (!text.isEmpty()) {
                String last = String.valueOf(text.charAt(text.length() - 1));
                if (separators.contains(last)) {
                    text = text.substring(0, text.length() - 1);
                }
            }
            splitEntity.setText(text);
            SizedEntity sized = new SizedEntity(splitEntity, textLine.height);
            splitEntities.add(sized);
        }

        return splitEntities;
    }

    /**
     * Builds a paint used only for measuring. The font size comes from the entity at the preview
     * size, and the color is white when none is set. The entity's font file is used when it exists
     * on disk, and italic adds a -0.25 skew. Any exception, such as an unparsable color string, is
     * logged and the partly set-up paint is still returned.
     */
    private TextPaint createTextPaint(String editorDir, VideoTextEntity entity, Size size) {
        TextPaint paint = new TextPaint();
        try {
            float textSize = entity.getFontSize(0, size);
            paint.setAntiAlias(true);
            if (TextUtils.isEmpty(entity.getColor())) {
                paint.setColor(Color.parseColor("#ffffff"));
            } else {
                paint.setColor(Color.parseColor(entity.getColor()));
            }
            paint.setLetterSpacing(entity.getTextSpace());
            paint.setTextSize(textSize);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            Typeface typeface = null;
            String fontPath = entity.getFontPath(editorDir);
            if (!TextUtils.isEmpty(fontPath)) {
                File fontFile = new File(fontPath);
                if (fontFile.exists()) {
                    typeface = Typeface.createFromFile(fontPath);
                }
            }
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            if (entity.isItalic()) {
                paint.setTextSkewX(-0.25F);
            }
        } catch (Exception e) {
            Logger.logMessage(tag, e.getMessage());
        }
        return paint;
    }

    /**
     * Lays the blocks end to end from time 0, in seconds. Block i uses composition entity i, or a
     * detached blank entity when there are fewer entities than groups; such a blank entity never
     * matches speech.
     */
    private void assignEntityTimings(List<List<VideoTextEntity>> groups, BooleanCallback callback) {
        List<VideoTextEntity> currentEntities = composition.videoTextEntities;
        double cursor = 0;
        double accumulated = 0;
        double totalDuration = 0;
        List<Integer> usedAudioIndexes = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            List<VideoTextEntity> group = groups.get(i);
            VideoTextEntity entity = new VideoTextEntity();
            templateEntity.copyProperty(entity);
            entity.id = UUID.randomUUID().toString();
            entity.setText("");
            if (i < currentEntities.size()) {
                entity = currentEntities.get(i);
            }

            int audioIndex = -1;
            MediaAssetsComposition.AttachedMusic audio = null;
            double charDur = charDuration;
            // A speech track matches when its url contains the hash-and-voice key of the block's
            // text. Each track is claimed at most once, so two blocks with the same text take
            // successive tracks. A 3 s clip for "abcd\nef" gives 0.5 s per character, with the
            // newline not counted.
            if (voiceId != null) {
                String key = buildAudioFileKey(voiceId, entity);
                for (int j = 0; j < composition.getAttachedMusic().size(); j++) {
                    if (!usedAudioIndexes.contains(j) && composition.getAttachedMusic().get(j).music.getUrl().contains(key)) {
                        audioIndex = j;
                        break;
                    }
                }
                if (audioIndex != -1 && !entity.getText().isEmpty()) {
                    audio = composition.getAttachedMusic().get(audioIndex);
                    usedAudioIndexes.add(audioIndex);
                    charDur = audio.musicTrimRange.duration / entity.getText().replace("\n", "").length();
                }
            }

            // A block's length is the sum of its line lengths times charDur, plus a 0.1 s gap;
            // lines of 4 and 6 characters at 0.15 s give 1.6 s.
            double totalCharDur = 0;
            for (VideoTextEntity e : group) {
                totalCharDur += e.getText().length() * charDur;
            }
            totalCharDur += 0.1;
            totalDuration += totalCharDur;

            // The matched speech track is moved to start with its block, replacing the start that
            // addTtsMusicTrack gave it.
            entity.setTimeRange(new TimeRange(cursor, totalCharDur));
            if (audio != null) {
                audio.startTime = cursor;
            }

            // Lines start one after another but all end with the block. In the 1.6 s example
            // starting at 0, the lines get (0, 1.6) and (0.6, 1.0), and the cursor ends at 1.5.
            // Adding the 0.1 gap makes cursor equal to accumulated again, which is the next
            // block's start.
            for (VideoTextEntity e : group) {
                double duration = e.getText().length() * charDur;
                e.setTimeRange(new TimeRange(cursor, totalCharDur - (cursor - accumulated)));
                cursor += duration;
            }
            accumulated += totalCharDur;
            cursor += 0.1;

            // The gap after the last block is not counted, so a single 1.6 s block gives a total
            // of 1.5 s.
            if (i == groups.size() - 1) {
                totalDuration -= 0.1;
            }

            // Each block gets its own copy of templateEntity's animation, with a 0.1 s fade-out
            // and a duration equal to the block's. When the template has no animation, an empty
            // one is created on the template and the block gets a default one.
            VideoTextEntity.VideoTextAnimation existingAnim = new VideoTextEntity.VideoTextAnimation();
            if (templateEntity.animation != null) {
                templateEntity.animation.copyProperty(existingAnim);
            } else {
                templateEntity.animation = new VideoTextEntity.VideoTextAnimation();
            }
            entity.animation = existingAnim;
            entity.animation.outAnimationType = AnimType.fadeOut.getId();
            entity.animation.animationDuration = totalCharDur;
            entity.animation.outAnimationDuration = 0.1;
        }

        // With autoResource and nothing matched yet, the server match and the downloads run first
        // and the timeline is built afterwards. total is an effectively final copy so the lambda
        // can capture it.
        if (autoResource) {
            if (assets.isEmpty()) {
                double total = totalDuration;
                requestAutoMatch(b -> buildAssetTimelineThen(currentEntities, total, callback, b));
                return;
            }
        }

        buildAssetTimeline(currentEntities, totalDuration, callback);
    }

    /**
     * Replaces the composition's assets with copies sized to the text. With autoResource, each
     * block gets copies of the asset whose id contains its sentence id, repeated until the block
     * is covered; a block with no such asset gets none. Otherwise the first asset is repeated over
     * the whole total. For example, 5 s covered by a 2 s asset gives pieces of 2, 2 and 1 s, each
     * keeping the asset's start offset. The asset duration must be above 0 for the loops to end.
     */
    private void buildAssetTimeline(List<VideoTextEntity> entities, double totalDuration, BooleanCallback callback) {
        List<MediaAsset> newAssets = new ArrayList<>();
        if (autoResource) {
            for (VideoTextEntity entity : entities) {
                String assetId = extractBaseId(entity.id);
                if (assetId != null) {
                    MediaAsset asset = null;
                    for (MediaAsset a : assets) {
                        if (a.getId().contains(assetId)) {
                            asset = a;
                            break;
                        }
                    }
                    if (asset != null) {
                        double remaining = entity.getTimeRange().getDuration();
                        double assetDuration = asset.range.duration;
                        while (remaining > 0) {

                            MediaAsset paddedAsset = new MediaAsset();
                            asset.copyProperty(paddedAsset);
                            paddedAsset.setId(assetId + "_" + UUID.randomUUID().toString());
                            if (remaining >= assetDuration) {
                                paddedAsset.range = new TimeRange(paddedAsset.range.startTime, assetDuration);
                            } else {
                                paddedAsset.range = new TimeRange(paddedAsset.range.startTime, remaining);
                            }
                            remaining -= assetDuration;
                            newAssets.add(paddedAsset);
                        }

                    }
                }
            }
        } else if (!assets.isEmpty()) {
            MediaAsset asset = assets.get(0);
            double remaining = totalDuration;
            double assetDuration = asset.range.duration;
            while (remaining > 0) {
                MediaAsset paddedAsset = new MediaAsset();
                asset.copyProperty(paddedAsset);
                if (remaining >= assetDuration) {
                    paddedAsset.range = new TimeRange(paddedAsset.range.startTime, assetDuration);
                } else {
                    paddedAsset.range = new TimeRange(paddedAsset.range.startTime, remaining);
                }
                remaining -= assetDuration;

                newAssets.add(paddedAsset);
            }
        }

        // Assets are replaced even when the new list is empty, and the callback always reports
        // true.
        composition.setAssets(newAssets);
        fillMusicToDuration(totalDuration);
        callback.onResult(true);
    }

    /**
     * True only for new projects whose template names a voice; drafts always get false.
     */
    private boolean hasPresetConfig() {
        if (templateConfig == null) {
            return false;
        }
        return templateConfig.ttsId != null;
    }

    /**
     * Drops the existing speech tracks, then synthesizes one clip per block. concat subscribes to
     * the next task only after the previous one completes, so requests run one at a time. Each
     * task emits the count before incrementing it, so the last of n tasks emits n-1 and the
     * callback fires after it. An empty composition calls back at once; on an error, the dialog
     * closes and the callback is not called.
     */
    private void generateAudioForAll(BooleanCallback callback) {
        removeAiMusic();
        if (composition.videoTextEntities.isEmpty()) {
            callback.onResult(true);
            return;
        }

        ttsProgressDialog = KeyboardUtils.createProgressDialog(this);
        float total = composition.videoTextEntities.size();
        progressCount = 0;
        List<io.reactivex.rxjava3.core.Observable<Integer>> tasks = new ArrayList<>();
        ttsProgressDialog.setProgress(0, 100, "语音转换中：0/100");
        for (int i = 0; i < composition.videoTextEntities.size(); i++) {
            VideoTextEntity entity = composition.videoTextEntities.get(i);
            tasks.add(createAudioTask(voiceId, entity, total)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()));
        }

        io.reactivex.rxjava3.core.Observable.concat(tasks)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Integer integer) {
                        if (integer == tasks.size() - 1) {
                            ttsProgressDialog.dismiss();
                            callback.onResult(true);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        ttsProgressDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        ttsProgressDialog.dismiss();

                    }
                });
    }

    /**
     * Wraps the callback-based synthesis in an Observable so the tasks can be chained; nothing
     * starts until concat subscribes.
     */
    private io.reactivex.rxjava3.core.Observable<Integer> createAudioTask(String voiceId, VideoTextEntity
            entity, float total) {
        return io.reactivex.rxjava3.core.Observable.create(emitter ->
                synthesizeEntityAudio(voiceId, entity, total, emitter));

    }

    /**
     * 生成语音
     */
    private void synthesizeEntityAudio(String voiceId, VideoTextEntity entity, float total, ObservableEmitter<Integer> emitter) throws Throwable {
        synthesizeSpeech(voiceId, entity, (b) -> updateTtsProgress(emitter, total, b));
    }

    /**
     * Runs once per task whether synthesis succeeded or not, so a failed block still counts and
     * the chain continues. With 4 blocks, the dialog shows 25, 50, 75 and 100.
     */
    private void updateTtsProgress(ObservableEmitter<Integer> emitter, float total, Boolean b) {
        emitter.onNext(progressCount);
        if (ttsProgressDialog != null) {
            ttsProgressDialog.setProgress((int) (++progressCount / total * 100), 100, "语音转换中：" + (int) (progressCount / total * 100) + "/" + 100);

        }
        emitter.onComplete();
    }

    /**
     * Clips live in editorDirectory/musics, named by buildAudioFileKey, so an existing file for
     * the same text and voice is reused without a request. Otherwise one text-to-speech request is
     * sent, the returned url is downloaded to that name, and the clip is added as a track only on
     * success. Each path ends by calling callback once.
     */
    private void synthesizeSpeech(String voiceId, VideoTextEntity entity, BooleanCallback callback) {
        String audioFileName = buildAudioFileKey(voiceId, entity) + ".mp3";
        String musicFolder = FileUtil.joinPaths(composition.editorDirectory, "musics");
        String musicPath = FileUtil.joinPaths(musicFolder, audioFileName);
        if (FileUtil.fileExists(musicPath)) {
            addTtsMusicTrack(entity, musicPath);
            callback.onResult(true);
            return;
        }

        List<TTSRequestBean> list = new ArrayList<>();
        list.add(new TTSRequestBean(voiceId, entity.getText(), 1));
        MaterialVideoPresenter presenter = new MaterialVideoPresenter(this);
        presenter.textToSpeech(list, new RequestParams(false, false,
                new CachingResponseListener<TtsDoBeanV2>() {
                    @Override
                    public void onResponse(TtsDoBeanV2 bean, String outputPath, ResponseListener<TtsDoBeanV2> proxy) {
                        super.onResponse(bean, outputPath, proxy);
                        try {
                            String url = bean.data.url;
                            downloadFile(url, musicFolder, audioFileName, new BooleanCallback() {
                                @Override
                                public void onResult(Boolean result) {
                                    if (Boolean.TRUE.equals(result)) {
                                        addTtsMusicTrack(entity, FileUtil.joinPaths(musicFolder, audioFileName));
                                    }
                                    callback.onResult(result);
                                }
                            });
                        } catch (Exception e) {
                            Logger.logException(tag, e);
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        callback.onResult(false);
                    }
                }));


    }

    /**
     * The same text and voice always give the same key, which names the cached file and also lets
     * assignEntityTimings find the track by its url.
     */
    private String buildAudioFileKey(String voiceId, VideoTextEntity entity) {
        return HashUtils.hash(entity.getText()) + "-" + voiceId;
    }

    /**
     * Adds the clip as AI-source attached music at the block's current start, with the current AI
     * volume and a trim range covering the file's whole duration (0 when the file info cannot be
     * read). Texts longer than 10 characters are named by their first 10 with newlines removed;
     * shorter texts keep theirs.
     */
    private void addTtsMusicTrack(VideoTextEntity entity, String path) {
        String name = entity.getText();
        if (name.length() > 10) {
            name = name.substring(0, 10).replace("\n", "").trim();
        }
        NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(path);
        MediaAssetsComposition.AttachedMusic audioAsset = new MediaAssetsComposition.AttachedMusic();
        audioAsset.startTime = entity.getTimeRange().startTime;
        audioAsset.musicTrimRange = new TimeRange(0, 0);
        if (fileInfo != null) {
            audioAsset.musicTrimRange.setDuration(fileInfo.getDuration());
        }
        audioAsset.music.setUrl(path, composition.editorDirectory);
        audioAsset.music.name = name;
        audioAsset.music.duration = (int) audioAsset.musicTrimRange.getDuration();
        audioAsset.sourceType = MediaAssetsComposition.SourceType.AI;
        audioAsset.volume = aiMusicVolume;
        composition.getAttachedMusic().add(audioAsset);
    }

    private void downloadFile(String url, String folder, String name, final
    BooleanCallback callback) {
        DownloadManager.downloadNoUnzip(url, folder, name, new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onProgress(float percent) {

            }

            @Override
            public void onFailure() {
                callback.onResult(false);
            }

            @Override
            public void onSuccess(String path) {
                callback.onResult(true);
            }
        });
    }

    /**
     * Sends each sentence's id and text for server matching. No sentences, or an empty match list,
     * call back with true and leave assets as they are; a response without data calls back with
     * false. Matched items go on to downloadMatchedAssets, which replaces assets.
     */
    private void requestAutoMatch(BooleanCallback callback) {
        if (originalEntities.isEmpty()) {
            callback.onResult(true);
            return;
        }
        List<TextAutoMatchItem> items = new ArrayList<>();
        for (VideoTextEntity entity : originalEntities) {
            items.add(new TextAutoMatchItem(entity.id, entity.getText()));
        }
        prepareMatchingDialog();
        activityHelper.requestMatch(items, new RequestParams(false, false, "TextVideoEditActivity", new CachingResponseListener<TextAutoMatchResponse>() {
            @Override
            public void onResponse(TextAutoMatchResponse response) {
                super.onResponse(response);
                try {
                    if (response.data == null) {
                        dismissLoadingDelayed();
                        callback.onResult(false);
                        return;
                    }
                    dismissLoadingDelayed();
                    List<TextAutoMatchResponse.Item> list = response.data.items;
                    if (list.isEmpty()) {
                        callback.onResult(true);
                        return;
                    }
                    downloadMatchedAssets(list, callback);
                } catch (Exception e) {
                    Logger.logException(tag, e);
                    callback.onResult(false);
                }
            }
        }));
    }

    /**
     * Starts from an empty asset list; createAssetFromDownload appends each downloaded item.
     * Videos are saved as .mp4 and everything else as .jpg under the project's assets folder.
     * onError here closes the dialog and completes the callback with false.
     */
    private void downloadMatchedAssets(List<TextAutoMatchResponse.Item> list, BooleanCallback
            callback) {
        ProgressDialog downloadDialog = KeyboardUtils.createProgressDialog(this);
        float total = list.size();
        progressCount = 0;
        downloadDialog.setProgress(0, 100, "下载配图中: 0/100");

        List<io.reactivex.rxjava3.core.Observable<MediaAsset>> tasks = new ArrayList<>();
        assets = new ArrayList<>();
        for (TextAutoMatchResponse.Item item : list) {
            // Each item id becomes the file name and later the asset id, which lets blocks find
            // their asset by sentence id.
            String extension = item.type.equals("video") ? ".mp4" : ".jpg";
            String fileName = item.id + extension;
            String assetsFolder = FileUtil.joinPaths(composition.editorDirectory, "assets");
            tasks.add(createMatchDownloadTask(item, assetsFolder, fileName, downloadDialog, total)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()));
        }

        // zip subscribes to every download at once and emits a single time, only after each one
        // has produced its asset; any failure goes to onError instead.
        io.reactivex.rxjava3.core.Observable.zip(tasks, objects -> objects)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(Object o) {
                        downloadDialog.dismiss();
                        callback.onResult(true);
                    }

                    @Override
                    public void onError(Throwable t) {
                        downloadDialog.dismiss();
                        callback.onResult(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    private io.reactivex.rxjava3.core.Observable<MediaAsset> createMatchDownloadTask(TextAutoMatchResponse.Item item, String
            folder, String fileName, ProgressDialog downloadDialog, float total) {
        return io.reactivex.rxjava3.core.Observable.create(emitter ->
                downloadMatchAsset(item, folder, fileName, downloadDialog, total, emitter));

    }

    private void downloadMatchAsset(TextAutoMatchResponse.Item item, String folder, String
            fileName, ProgressDialog downloadDialog, float total, ObservableEmitter<MediaAsset> emitter) throws Throwable {
        DownloadManager.downloadNoUnzip(item.url, folder, fileName, new
                DownloadManager.DownloadCallbackAdapter() {
                    @Override
                    public void onProgress(float percent) {

                    }

                    @Override
                    public void onFailure() {
                        // 下载失败时改用默认配图
                        String url = "http://files.example/material/jpg/0b1f261b7721882e3519206e04df97dc.jpg";
                        // The retry writes to the same file name. Only when it fails too does this
                        // task report an error, which ends the whole zip.
                        DownloadManager.downloadNoUnzip(url, folder, fileName, new
                                DownloadManager.DownloadCallbackAdapter() {
                                    @Override
                                    public void onProgress(float percent) {

                                    }

                                    @Override
                                    public void onFailure() {
                                        emitter.onError(new VolleyError("download error: " + url));
                                    }

                                    @Override
                                    public void onSuccess(String path) {
                                        MediaAsset asset = createAssetFromDownload(path, item.id, downloadDialog, total);
                                        emitter.onNext(asset);
                                        emitter.onComplete();
                                    }
                                });
                    }

                    @Override
                    public void onSuccess(String path) {
                        MediaAsset asset = createAssetFromDownload(path, item.id, downloadDialog, total);
                        emitter.onNext(asset);
                        emitter.onComplete();
                    }
                });
    }



    /**
     * Advances the shared counter and shows at least 3 percent: with 4 items the first shows 25,
     * and with 50 items the first would be 2 but shows 3. The asset is muted, given a default time
     * range for its file, keyed by the match item id and appended to assets.
     */
    private MediaAsset createAssetFromDownload(String path, String id, ProgressDialog
            downloadDialog, float total) {
        int prog = Math.min((int) Math.max(3, ++progressCount / total * 100), 100);
        downloadDialog.setProgress(prog, 100, "下载配图中: " + prog + "/100");

        String editorFolder = composition.editorDirectory;
        // Strips a trailing slash from the editor directory before it is passed along with the
        // path.
        if (editorFolder.endsWith("/")) {
            editorFolder = editorFolder.substring(0, editorFolder.length() - 1);
        }
        MediaAsset asset = new MediaAsset(path, TimeRangeUtil.defaultTimeRange(path), editorFolder);
        asset.setId(id);
        asset.setOriginPath(path);
        asset.volume = 0;
        assets.add(asset);
        return asset;
    }

    /**
     * Ignores the match result, so the timeline is built from whatever assets exist, even after a
     * failed match.
     */
    private void buildAssetTimelineThen(List<VideoTextEntity> entities, double
            totalDuration, BooleanCallback callback, Boolean b) {
        buildAssetTimeline(entities, totalDuration, callback);
    }

    /**
     * Re-times everything after the voice or the text changes. autoLoadFromSource rebuilds the
     * merged block entities from textGroups and scrolls the list to the top, resetting
     * scrollOffset to match. Without a voice, only timing and refresh run; with one, all speech is
     * regenerated first. targetTime is where playback resumes, in timeline units.
     */
    private void reloadEntities(long targetTime, boolean autoLoadFromSource) {
        composition.textGroups = textGroups;

        if (autoLoadFromSource) {

            listView.scrollToPosition(0);
            scrollOffset = 0;
            List<VideoTextEntity> entities = buildEntitiesFromGroups(textGroups);
            composition.videoTextEntities = entities;
        }
        if (voiceId == null) {

            assignEntityTimings(textGroups, b -> refreshTimelineAfterTts(targetTime, b));

            return;
        }


        generateAudioForAll(b -> relayoutThenRefresh(targetTime, b));
    }

    private void refreshTimelineAfterTts(long time, Boolean b) {
        refreshPreviewAndSeek(time);
    }

    /**
     * Rebuilds the player from the composition, then fits every asset to the live window with its
     * transform reset. The seek is posted, so it runs after the current message that did the
     * rebuild.
     */
    private void refreshPreviewAndSeek(long targetTime) {
        ivVideoPlay.setEnabled(true);
        previewAdapter.setGroupsWithAssets(textGroups, assets);
        player.build();
        for (MediaAsset asset : composition.getAssets()) {
            scaleAssetToScreen(asset, true);
        }
        updateTimeLabels(player.getCurrentPosition(), player.timeline.getDuration());
        MainHandler.getInstance().postOnMain(() -> seekTo(targetTime));
    }

    private void scaleAssetToScreen(MediaAsset asset, boolean resetTransform) {
        composition.scaleToFullScree(asset, new Size(liveWindow.getWidth(), liveWindow.getHeight()), resetTransform);
        player.refreshAsset(asset);
    }

    /**
     * The speech step's result is ignored, so blocks are re-timed and the preview refreshed even
     * when some clips failed.
     */
    private void relayoutThenRefresh(long time, Boolean b) {
        assignEntityTimings(textGroups, b1 -> refreshTimelineAt(time, b1));
    }

    private void refreshAfterRelayout(Boolean b1) {
        refreshPreviewAndSeek(0);
    }

    private void refreshTimelineAt(long time, Boolean b) {
        refreshPreviewAndSeek(time);
    }

    private void refreshAfterAudioGenerated(Boolean b) {
        refreshPreviewAndSeek(0);
    }

    /**
     * Returns the text before the first underscore, or the whole id when it has none. UUID strings
     * contain no underscores, so sentenceId_lineUuid gives back the sentence id.
     */
    public static String extractBaseId(String id) {
        String[] parts = id.split("_");
        return parts.length > 0 ? parts[0] : null;
    }

    /**
     * Keeps baseId as the prefix that extractBaseId recovers.
     */
    public static String makeUniqueId(String baseId) {
        return baseId + "_" + UUID.randomUUID().toString();
    }

    /**
     * Estimates how many lines fit in height. One line is the laid-out height of a single CJK
     * character times 1.5, and each further line adds the template's line spacing. With 60 px
     * lines, 10 px spacing and a 300 px box, the running heights are 60, 130, 200, 270 and 340,
     * and the loop stops at 340, giving 4. At least 1 is returned even when a single line does not
     * fit.
     */
    private int calculateMaxLines(float height, TextPaint paint) {
        String firstChar = "剪";
        float paddingPct = 1.5f;
        float lineSpacing = templateEntity.getLineSpace();
        StaticLayout layout = new StaticLayout(firstChar, paint, (int) textRect.width, Layout.Alignment.ALIGN_NORMAL, 0, 0, false);
        float lineHeight = layout.getHeight() * paddingPct;
        float accumulatedHeight = lineHeight;
        int lineCount = 0;

        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            if (accumulatedHeight >= height) {
                lineCount = i;
                break;
            }
            accumulatedHeight += lineSpacing + lineHeight;
        }

        return Math.max(lineCount, 1);
    }

    private android.graphics.Rect measureTextBounds(String text, TextPaint paint) {
        android.graphics.Rect bounds = new android.graphics.Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    /**
     * Registers the menu view for menu changes and pushes the text video menu, whose item ids
     * openToolPanel handles.
     */
    private void setupMenu() {
        EditMenuManager.getInstance().addListener(menuView);
        EditMenuManager.getInstance().pushMenu(FuncItemType.TextVideoEdit, null,
                this::onMenuItemSelected
        );
    }

    /**
     * Only one panel is shown at a time, so the previous one is removed first. The new panel spans
     * the width, wraps its height and sits at the bottom (rule 12 is ALIGN_PARENT_BOTTOM).
     */
    private void showBottomPanel(ViewGroup panel) {
        if (bottomPanel != null) {

            parentView.removeView(bottomPanel);
        }
        bottomPanel = panel;
        // Runs after bottomPanel is replaced, so the transition is set on the new panel.
        applyLayoutTransition(DensityUtils.dpToPx(this, 249.0F));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(12);
        bottomPanel.setLayoutParams(params);
        parentView.addView(bottomPanel, params);
    }

    /**
     * Loading reads the template folder, so it runs on the app executor; loadComposition hands its
     * follow-up steps back to the main thread.
     */
    private void loadDataInBackground() {
        JFTBaseApplication.instance.getExecutor().execute(this::loadComposition);
    }

    /**
     * Converts asset keyframes before the player is created; initPlayer runs when the conversion
     * finishes.
     */
    private void prepareAndInitPlayer() {
        KeyframeConvertManager.getInstance().convertAssets(this, composition, composition.getAssets(), this::initPlayer);
    }

    private void initPlayer() {
        initPlayerOnLayout(fromDraft, true, 0);
    }

    /**
     * The bottom padding lets the last rows scroll up to the reading position: on a 2400 px screen
     * at 3x density it is 2400 - 1176 - 60 = 1164 px. Item clicks and row clicks both select the
     * entity and seek to it.
     */
    private void setupPreviewList() {
        int screenHeight = ScreenUtils.getScreenHeight(this);
        int topMargin = DensityUtils.dpToPx(this, 392);
        int bottomMargin = DensityUtils.dpToPx(this, 20);
        int padding = screenHeight - topMargin;
        listView.setPadding(
                0, 0, 0, padding - bottomMargin
        );
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.setItemAnimator(null);
        previewAdapter = new TextVideoTextPreviewAdapter(this, this, templateFolder, textGroups, null, false, autoResource);

        previewAdapter.setOnItemClickListener((adapter, holder, groupIdx, entityIdx) ->
                onPreviewItemClick(adapter, holder, groupIdx, entityIdx)
        );
        previewAdapter.setSelectionListener(new TextVideoTextPreviewAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(int position) {
                listView.smoothScrollToPosition(position);
                // RecyclerView throws if the adapter is notified while it computes a layout, so in
                // that case the refresh is posted instead.
                if (listView.isComputingLayout()) {
                    listView.post(() -> previewAdapter.refreshSelection());
                } else {
                    previewAdapter.refreshSelection();
                }
            }

            @Override
            public void onPause() {
                if (player != null) {
                    player.stopPlaybackIfActive();
                }
            }
        });
        previewAdapter.setMediaChangeListener((list, groupIndex, entityIndex) ->
                onAssetsSelected(list, groupIndex, entityIndex)
        );
        previewAdapter.setRowClickListener(((adapter, baseViewHolder, groupIndex, childIndex) -> {

            onPreviewItemClick(adapter, baseViewHolder, groupIndex, childIndex);
        }));
        listView.setAdapter(previewAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A drag or fling that has just come to rest selects the block under scrollOffset
                // and moves the highlight to its start.
                if ((scrollState == 1 && newState == 0) || (scrolling && newState == 0)) {
                    scrollState = newState;
                    VideoTextEntity entity = previewAdapter.findEntityAtOffset(scrollOffset);
                    if (entity != null) {
                        MainHandler.getInstance().postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                scrollPreviewTo(entity.getTimeRange().getStartTimeL(), true);

                            }
                        });

                    }

                }
                // Dragging (1) followed by settling (2) is a fling; scrolling keeps onScrolled
                // seeking until the list is idle again.
                if (scrollState == 1 && newState == 2) {
                    scrolling = true;
                }
                if (newState == 0) {
                    scrolling = false;
                }
                scrollState = newState;

                // Any drag stops playback, which would otherwise keep moving the highlight through
                // onPlaybackProgress.
                if (scrollState == 1) {
                    player.stopPlaybackIfActive();
                }

            }

            private void jumpTo(VideoTextEntity entity) {
                jumpToTimeWithOffset(entity.getTimeRange().getStartTimeL());
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    // dy is summed on every callback, including programmatic scrolls, so
                    // scrollOffset follows the list's position from the top.
                    scrollOffset += dy;

                    if (scrollState == 1 || scrolling) {
                        VideoTextEntity videoTextEntity = previewAdapter.findEntityAtOffset(scrollOffset);
                        if (videoTextEntity != null) {
                            MainHandler.getInstance().postOnMain(() -> jumpTo(videoTextEntity));

                        }
                    }
                } catch (Exception e) {
                    Logger.logException(tag, e);
                }
            }
        });
    }

    private void onPreviewItemClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupIndex, int childIndex) {
        if (adapter instanceof TextVideoTextPreviewAdapter) {
            VideoTextEntity entity = ((TextVideoTextPreviewAdapter) adapter).getEntity(groupIndex, childIndex);
            if (entity != null) {
                MainHandler.getInstance().postOnMain(() -> selectEntity(entity));
            }
        }
    }

    /**
     * Stops playback, highlights the clicked block's start and seeks just past it.
     */
    private void selectEntity(VideoTextEntity entity) {
        if (player != null) {
            player.stopPlaybackIfActive();
        }
        scrollPreviewTo(entity.getTimeRange().getStartTimeL(), true);
        jumpToTimeWithOffset(entity.getTimeRange().getStartTimeL());
    }

    /**
     * Timeline time is in microseconds (other methods divide durations by 1E06 to get seconds), so
     * 200000 is 0.2 s.
     */
    private void jumpToTimeWithOffset(long time) {
        // 定位到字幕起点之后一点
        long target = time + 200000L;
        updateTimeLabels(target, player.timeline.getDuration());
        player.seekTo(target);
    }

    /**
     * A new asset pick from the list rebuilds the asset timeline for the current entities, using
     * the player's duration converted from microseconds to seconds, and then returns to the edited
     * block.
     */
    private void onAssetsSelected(List<MediaAsset> list, int groupIndex, int entityIndex) {
        assets = list;
        buildAssetTimeline(composition.videoTextEntities, player.timeline.getDuration() / 1E06,
                b -> onAssetsTimelineRebuilt(groupIndex, entityIndex, b));
    }

    /**
     * Seeks to the start of the block at groupIndex and entityIndex, or stays at the current
     * position when those indexes no longer exist.
     */
    private void onAssetsTimelineRebuilt(int groupIndex, int entityIndex, Boolean b) {
        player.build();
        for (MediaAsset asset : composition.getAssets()) {
            scaleAssetToScreen(asset, true);
        }
        long targetTime = player.getCurrentPosition();
        if (groupIndex < composition.textGroups.size()) {
            List<VideoTextEntity> group = composition.textGroups.get(groupIndex);
            if (entityIndex < group.size()) {
                targetTime = group.get(entityIndex).getTimeRange().getStartTimeL();
            }
        }
        updateTimeLabels(player.getCurrentPosition(), player.timeline.getDuration());
        long seekTime = targetTime;
        MainHandler.getInstance().postOnMain(() -> seekTo(seekTime));
    }

    /**
     * Passes playTimeline the target and the full timeline duration as the end.
     */
    private void seekTo(long time) {
        player.playTimeline(time, player.timeline.getDuration());
    }

    /**
     * The first existing subtitle supplies the style for all new ones; when there is none, the
     * composition rect supplies position and fixed size. The text is cleared so copies start
     * empty. Asset audio is muted, and volumes are read back from the attached music: AI tracks
     * set aiMusicVolume and all others set voiceVolume, with the last track of each kind winning.
     */
    private void initEntityTemplate() {

        templateEntity = new VideoTextEntity();
        if (!(composition.videoTextEntities.isEmpty())) {
            composition.videoTextEntities.get(0).copyProperty(templateEntity);
        } else {

            Rect rect = composition.rect;
            if (rect != null) {
                templateEntity.setPosition(rect.center());
                templateEntity.fixedSize = new com.aldatro.video.ui.template.model.Size(rect.width, rect.height);
            }

        }
        templateEntity.setText("");
        voiceId = composition.ttsId;
        for (MediaAsset asset : composition.getAssets()) {
            asset.volume = 0;
        }
        for (MediaAssetsComposition.AttachedMusic music : composition.getAttachedMusic()) {
            if (music.sourceType == MediaAssetsComposition.SourceType.AI) {
                aiMusicVolume = music.volume;
            } else {
                voiceVolume = music.volume;
            }
        }
    }

    /**
     * Defers setup until rlVideo has a nonzero size, then removes the listener so setup runs once.
     * The parameter fromDraft decides only the final seek, while the field of the same name
     * decides whether existing subtitles are cleared.
     */
    private void initPlayerOnLayout(boolean fromDraft, boolean needSetupCanvas, long
            startTime) {
        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rlVideo.getHeight() <= 0 || rlVideo.getWidth() <= 0) {
                    return;
                }

                rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (canvasSize == null) {
                    canvasSize = new Size(rlVideo.getWidth(), rlVideo.getHeight());

                }
                // The canvas size is fixed by the first layout and reused. The edit canvas is
                // fitted to the screen width and that height, and rlVideo is resized to match.
                Size targetSize = composition.getEditCanvasSize(DensityUtils.getScreenWidth(getApplicationContext()), canvasSize.getHeight());
                composition.refreshAllBindAsset();

                ViewGroup.LayoutParams params = rlVideo.getLayoutParams();
                params.width = targetSize.getWidth();
                params.height = targetSize.getHeight();
                rlVideo.setLayoutParams(params);
                CompositionHistory.Companion.setCurrentType(4);
                player = new CoverTemplatePlayer(TextVideoEditActivity.this, composition, liveWindow, rlVideo, targetSize);
                composition.adjustFontSize(player.getPreviewSize());
                if (needSetupCanvas) {
                    // Must run before the subtitles are cleared below, so a template's first
                    // subtitle can still supply the style.
                    initEntityTemplate();
                }
                // New projects drop the template's subtitles; setupCanvasFromConfig regenerates
                // them from inputText.
                if (!TextVideoEditActivity.this.fromDraft) {
                    composition.videoTextEntities = new ArrayList<>();
                }
                player.setListener(TextVideoEditActivity.this);
                player.setLooping(false);
                player.build();
                updateTimeLabels(startTime, player.getPreviewRange().getDurationL());
                if (needSetupCanvas) {
                    setupCanvasFromConfig(targetSize);
                } else {

                    previewAdapter.setGroupsWithAssets(textGroups, assets);
                }
                ivVideoPlay.setEnabled(true);
                if (fromDraft) {
                    MainHandler.getInstance().postOnMain(() -> seekOnLayout(startTime));
                }
            }

            private void seekOnLayout(long time) {
                player.playTimeline(time, player.getPreviewRange().getDurationL());
            }
        });
        rlVideo.requestLayout();
    }


    /**
     * Runs on a background thread, and uses a temp directory when no folder was given. Drafts take
     * autoResource and the voice from the saved composition. New projects write the injected flag,
     * the template voice and the rect into the composition, which needs templateConfig, set
     * whenever fromDraft is false. The list setup is posted before the player setup because the
     * layout callback uses previewAdapter.
     */
    private void loadComposition() {
        if (TextUtils.isEmpty(templateFolder)) {
            templateFolder = MediaFileUtils.ensureTempDir("");
        }
        this.composition = new TemplateJsonComposition(templateFolder);

        if (fromDraft) {
            autoResource = composition.autoResource;
            if (composition.ttsId != null) {
                voiceId = composition.ttsId;
            }
        } else {
            composition.autoResource = autoResource;
            composition.ttsId = templateConfig.ttsId;
            if (templateConfig.rect != null) {
                composition.rect = templateConfig.rect;
            }
        }

        MainHandler.getInstance().postOnMain(this::setupPreviewList);
        handler.post(this::prepareAndInitPlayer);
    }

    private void onOutputClick(View view) {
        requestExport();

    }

    public void applyLayoutTransition(float targetHeight) {
        if (bottomPanel != null && parentView != null) {
            bottomPanel.setLayoutTransition(ScreenUtils.createLayoutTransition(this,
                    getTransitionDuration(targetHeight)));
            parentView.setLayoutTransition(ScreenUtils.createLayoutTransition(this,
                    getTransitionDuration(targetHeight)));
        }
    }

    /**
     * The duration equals the panel height in pixels; 249 dp at 3x density gives 747.
     */
    public float getTransitionDuration(float height) {
        return height;
    }

    /**
     * Play stays disabled until the player is built. Config parsing has to come before loading,
     * because loadComposition reads fromDraft and templateConfig.
     */
    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        ivVideoPlay.setEnabled(false);
        ivVipLogo.setVisibility(UserSession.getInstance().isVip() ? View.GONE : View.VISIBLE);

        if (UserSession.getInstance().isVip()) {
            btnOutput.setText("导出");
        } else {
            btnOutput.setText("VIP导出");
        }
        parseConfigString();
        loadDataInBackground();
        setupMenu();
        bindClickListeners();
    }

    private void bindClickListeners() {
        ivClose.setOnClickListener(this::onCloseClick);
        ivVideoPlay.setOnClickListener(this::onPlayClick);
        btnOutput.setOnClickListener(this::onOutputClick);
    }

    private void onCloseClick(View view) {
        showDialog(exitCallback);
    }

    private void onPlayClick(View view) {
        if (player != null) {
            player.togglePlayback();
        }
    }

    /**
     * Only inflates and binds the views; the setup work starts in initViews.
     */
    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_text_video_edit);
        ButterKnife.bind(this);
    }

    /**
     * Refreshes the timeline on return, for example from the audio or text screens, once a player
     * exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.refreshTimeline();
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            if (player != null) {
                player.stopPlaybackIfActive();
            }
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    /**
     * The request codes match the navigations in openToolPanel: 10081 for the audio pick, 10086
     * for the voice pick and 10082 for the text editor. Edited text arrives as a JSON array of
     * blocks, each an array of line entities, and is rebuilt into merged entities; a parse failure
     * is logged and the current text kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10081 && resultCode == 1008) {
            if (data != null) {
                MediaFileUtils.FileInfo file = (MediaFileUtils.FileInfo) data.getSerializableExtra("audioInfo");
                applySelectedAudio(file);
            }
        } else if (requestCode == 10086 && resultCode == -1) {
            if (data != null) {
                TTSListBean.Item item = (TTSListBean.Item) data.getSerializableExtra("item");
                // Picking the same voice again does nothing; otherwise the voice is saved to the
                // composition and all speech is regenerated from time 0.
                if (!TextUtils.equals(voiceId, item.id)) {
                    voiceId = item.id;
                    composition.ttsId = voiceId;
                    reloadEntities(0, false);
                }
            }
        } else if (requestCode == 10082 && resultCode == TextVideoTextEditActivity.resultCode) {
            if (data != null) {
                String groups = data.getStringExtra(TextVideoTextEditActivity.textGroupKey);
                try {
                    JsonParser parser = new JsonParser();
                    JsonArray array = parser.parse(groups).getAsJsonArray();
                    List<List<VideoTextEntity>> groupsList = new ArrayList<>();
                    for (int i = 0; i < array.size(); i++) {
                        JsonArray group = array.get(i).getAsJsonArray();
                        List<VideoTextEntity> groupList = new ArrayList<>();
                        for (int j = 0; j < group.size(); j++) {
                            VideoTextEntity entity = new VideoTextEntity(group.get(j).getAsJsonObject(), false);
                            groupList.add(entity);
                        }
                        groupsList.add(groupList);
                    }
                    this.textGroups = groupsList;

                    reloadEntities(0, true);
                    previewAdapter.setGroups(groupsList);
                } catch (Exception e) {
                    Logger.logError(this.getClass().getSimpleName(), e.getMessage());
                }
            }
        }
    }

    /**
     * Replaces all non-AI music with the chosen file and keeps the speech tracks. The new track
     * starts where the first replaced track started, or at 0. When the picker gave no duration, it
     * is read from the file and divided by 1000, and the trim range then gets durationUs times
     * 1000. Afterwards the music is looped to the timeline length and each new copy is pushed to
     * the player.
     */
    private void applySelectedAudio(MediaFileUtils.FileInfo file) {
        List<MediaAssetsComposition.AttachedMusic> copyOfAttachedMusic = new ArrayList<>();
        MediaAssetsComposition.AttachedMusic backgroundMusic = null;
        for (MediaAssetsComposition.AttachedMusic music : composition.getAttachedMusic()) {
            if (music.sourceType == MediaAssetsComposition.SourceType.AI) {
                copyOfAttachedMusic.add(music);
                continue;
            }

            if (backgroundMusic == null) {
                backgroundMusic = music;
            }
            player.removeAttachedMusic(music);
        }
        // 开始替换背景音乐
        MediaAssetsComposition.AttachedMusic newMusic = new MediaAssetsComposition.AttachedMusic();
        newMusic.startTime = backgroundMusic != null ? backgroundMusic.startTime.doubleValue() : 0.0;
        newMusic.musicTrimRange.setStartTime(0);
        if (file.durationUs <= 0) {
            NvsAVFileInfo avFileInfo = ViewUtils.getAVFileInfo(file.path);
            if (avFileInfo != null) {
                file.durationUs = avFileInfo.getDuration() / 1000;
            }
        }
        newMusic.musicTrimRange.setDuration(file.durationUs * 1000);
        newMusic.music.setUrl(file.path, composition.editorDirectory);
        newMusic.music.name = file.name;
        newMusic.music.hifiMusicId = file.tag;
        newMusic.music.duration = (int) Math.ceil(file.durationUs / 1000d);
        copyOfAttachedMusic.add(newMusic);

        composition.setAttachedMusic(copyOfAttachedMusic);
        for (MediaAssetsComposition.AttachedMusic music : fillMusicToDuration(player.timeline.getDuration() / 1E06)) {
            player.updateAttachedMusic(music);
        }
        player.updateAttachedMusic(newMusic);
        player.refreshTimeline();
    }

    /**
     * Export is open only to VIP users; everyone else is sent to the purchase screen. A VIP export
     * first goes through exportVideo with the export ad code id, which then passes startExport the
     * clip name.
     */
    private void requestExport() {
        if (!UserSession.getInstance().isVip()) {
            showVipPurchase("文字成片导出");
            return;
        }
        exportVideo(getResources().getString(R.string.tt_ad_codeId_export), this::startExport);
    }

    private void startExport(String clipName) {
        showToast("开始导出");
        if (player != null) {
            player.startExportWithParams(clipName, new ParamsSettingBean(1280, 30, 7));
        }
    }

    @Override
    public void onPlaybackStarted() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }

    private void scrollPreviewTo(long time, boolean optimize) {
        if (previewAdapter != null) {
            previewAdapter.selectEntityAtTime(time, optimize);
        }
    }

    /**
     * Each progress tick updates the time labels and moves the list highlight to the playing
     * block.
     */
    @Override
    public void onPlaybackProgress(long currentPosition, long totalDuration) {
        updateTimeLabels(currentPosition, totalDuration);
        scrollPreviewTo(currentPosition, false);
    }

    /**
     * Positions are divided by 1000 before they are formatted.
     */
    private void updateTimeLabels(long currentPosition, long totalDuration) {
        tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(currentPosition / 1000));
        tvTotalTime.setText(TimeFormatUtils.formatMinutesSeconds(totalDuration / 1000));
    }

    @Override
    public void onPlaybackPaused() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    @Override
    public void onPlaybackEnded() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    private void onMenuItemSelected(int itemId) {
        openToolPanel(itemId);
    }

    /**
     * Stops playback, then opens the panel or screen for the menu item id. Screens opened for a
     * result are answered in onActivityResult under the same request code.
     */
    private void openToolPanel(int itemId) {
        player.stopPlaybackIfActive();
        switch (itemId) {
            case 61: {
                this.showBottomPanel(
                        new TextVideoStyleView(this, parentView, composition, player, templateEntity)
                );
            }
            break;
            case 102: {
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                        .withInt("selectedType", 0)
                        .withInt("selectFrom", 1)
                        .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                        .navigation(this, 10081);
            }
            break;
            case 101: {
                // The text editor reads its input from static fields set here, so blocks, template
                // and assets are shared by reference rather than sent as extras.
                TextVideoTextEditActivity.sourceGroups = textGroups;
                TextVideoTextEditActivity.templateEntity = templateEntity;
                TextVideoTextEditActivity.mediaAssets = assets;
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/ui/textVideo/TextVideoTEXTEditActivity")
                        .withBoolean("isAutoResource", autoResource)
                        .withString("templateFolder", templateFolder)
                        .withBoolean("isFromDraft", fromDraft)
                        .navigation(this, 10082);
            }
            break;
            case 20: {
                TextVideoAnimationView animationView = new TextVideoAnimationView(this, parentView, composition, player, templateEntity);
                animationView.setAnimationFinishCallback(new TextVideoAnimationView.OnAnimationFinishListener() {
                    @Override
                    public void onAnimationFinished() {
                        if (templateEntity == null) return;

                        // Each block takes the template's animation settings but keeps its own
                        // durations set by assignEntityTimings; blocks without an animation are
                        // skipped. Playback is then toggled on the main thread.
                        for (VideoTextEntity entity : composition.videoTextEntities) {
                            VideoTextEntity.VideoTextAnimation currentAnim = entity.animation;
                            if (currentAnim == null) {
                                continue;
                            }
                            double entityDuration = currentAnim.animationDuration;
                            double entityOutDuration = currentAnim.outAnimationDuration;
                            templateEntity.animation.copyProperty(entity.animation);
                            entity.animation.animationDuration = entityDuration;
                            entity.animation.outAnimationDuration = entityOutDuration;
                            player.updateTextEntity(entity, true);
                        }
                        player.refreshTimeline();
                        MainHandler.getInstance().postOnMain(this::resumePlayback);
                    }

                    private void resumePlayback() {
                        player.togglePlayback();
                    }

                });
                showBottomPanel(
                        animationView
                );
            }
            break;
            case 103: {
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/ui/edit/func/TextAudioSelectActivity").navigation(this, 10086);
            }
            break;
            case 104: {
                TextVideoVolumeView volumeView = new TextVideoVolumeView(this, parentView, composition, player, this.voiceVolume, this.aiMusicVolume);
                volumeView.setiVolumeFinishCallback(this::onVolumeChanged);
                showBottomPanel(
                        volumeView
                );
            }
            break;
        }
    }

    /**
     * Does nothing when neither level changed. Otherwise AI tracks take aiVolume and the rest take
     * videoVolume, and each track is pushed to the player.
     */
    private void onVolumeChanged(int videoVolume, int aiVolume) {
        if (videoVolume == voiceVolume && aiVolume == aiMusicVolume) {
            return;
        }
        voiceVolume = videoVolume;
        aiMusicVolume = aiVolume;
        for (MediaAssetsComposition.AttachedMusic music : composition.getAttachedMusic()) {
            if (music.sourceType == MediaAssetsComposition.SourceType.AI) {
                music.volume = aiMusicVolume;
            } else {
                music.volume = voiceVolume;
            }
            player.setMusicVolume(music);
        }
    }

    /**
     * Removes speech tracks from both the player and the composition and leaves other music, so
     * regenerated speech does not stack on top of the old clips.
     */
    private void removeAiMusic() {
        List<MediaAssetsComposition.AttachedMusic> kept = new ArrayList<>();
        for (MediaAssetsComposition.AttachedMusic music : composition.getAttachedMusic()) {
            if (music.sourceType == MediaAssetsComposition.SourceType.AI) {
                player.removeAttachedMusic(music);
                continue;
            }
            kept.add(music);
        }
        composition.setAttachedMusic(kept);
    }


    /**
     * Loops background music to totalDuration seconds. Copies are taken round-robin from the
     * non-AI tracks and placed end to end from the end of the last one; each step is the copy's
     * trim length plus 0.1 s, and the final copy is cut to what remains. One 10 s track at 0 with
     * a 25 s total gives copies at 10 and 20.1, the second cut to 4.9 s. Copies are added to the
     * composition and returned for the player.
     */
    private List<MediaAssetsComposition.AttachedMusic> fillMusicToDuration(double totalDuration) {
        List<MediaAssetsComposition.AttachedMusic> backgroundMusics = new ArrayList<>();
        for (MediaAssetsComposition.AttachedMusic music : composition.getAttachedMusic()) {
            if (music.sourceType != MediaAssetsComposition.SourceType.AI) {
                backgroundMusics.add(music);
            }
        }

        if (backgroundMusics.isEmpty()) {
            return new ArrayList<>();
        }

        MediaAssetsComposition.AttachedMusic lastMusic = backgroundMusics.get(backgroundMusics.size() - 1);
        double cursor = lastMusic.startTime + lastMusic.musicTrimRange.duration;
        double remaining = Math.max(totalDuration - cursor, 0);
        List<MediaAssetsComposition.AttachedMusic> appended = new ArrayList<>();
        int musicCount = backgroundMusics.size();
        int idx = 0;
        while (remaining > 0) {
            int srcIdx = idx % musicCount;
            MediaAssetsComposition.AttachedMusic srcMusic = backgroundMusics.get(srcIdx);
            MediaAssetsComposition.AttachedMusic copy = new MediaAssetsComposition.AttachedMusic();
            srcMusic.copyProperty(copy);
            ++idx;
            copy.startTime = cursor;

            double duration = copy.musicTrimRange.duration + 0.1;
            if (remaining < duration) {
                copy.musicTrimRange = new TimeRange(copy.musicTrimRange.startTime, remaining);
            }

            cursor += duration;
            remaining -= duration;

            appended.add(copy);
        }
        composition.getAttachedMusic().addAll(appended);
        return appended;
    }

    /**
     * Completion signal for the asynchronous steps; several chained callers ignore the value.
     */
    interface BooleanCallback {
        void onResult(Boolean result);
    }

    /**
     * A wrapped line together with the measured height of its tallest character.
     */
    private static class SizedEntity {
        VideoTextEntity entity;
        float height;

        SizedEntity(VideoTextEntity entity, float height) {
            this.entity = entity;
            this.height = height;
        }
    }

    /**
     * Menu view for this screen that always hides the back container; updates are posted so they
     * run on the view's thread.
     */
    public static class TextVideoMenuView extends MenuView {
        public TextVideoMenuView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onMenuInfoChanged(EditMenuManager.MenuInfo menuInfo) {
            post(() -> {
                mainAdapter.setData(menuInfo.getBeans());
                mainRecycler.scrollToPosition(menuInfo.getScrollPosition());
                backContainer.setVisibility(GONE);
            });
        }

        public TextVideoMenuView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
    }

    /**
     * A wrapped line's text and height, kept until it becomes an entity.
     */
    private static class TextLine {
        String text;
        float height;

        TextLine(String text, float height) {
            this.text = text;
            this.height = height;
        }
    }
}
