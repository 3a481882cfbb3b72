/*
 * Drives the text-animation panel of the timeline editor. It builds three lists (in, out, loop)
 * from local AnimHelper types plus server items split by title suffix, and shows one of them at a
 * time in a single horizontal RecyclerView. The shared mode string keys the positions and
 * durations maps and decides which entity fields each apply step touches. Local items apply at
 * once through applyAnimItem, while server items go through downloadAnim, a copy into the editor
 * directory and applyAnimConfig on the main thread. Applying a chosen item ends in
 * applyAnimToEntity, which pushes the selected VideoTextEntity to the timeline controller and
 * posts a PreviewTimelineEvent.
 */
package app.edit;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.aldatro.video.model.PagTextAnimBean;
import com.aldatro.video.model.PreviewTimelineEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.data.AnimHelper;
import com.aldatro.video.ui.edit.data.AnimType;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.Size;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;
import com.widget.CirclePercentView;

import request.ResponseListener;
import editor.EditorContext;
import app.editor2.PagParser;
import app.file.FileUtil;
import app.network.CachingResponseListener;
import app.network2.ImageLoader;
import files.FileNameUtils;
import request.RequestParams;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import app.ui.tools.SeekBarListenerAdapter;

import download.DownloadManager;
import log.Logger;
import util.MainHandler;
import util2.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文本动画
 */
public class TextAnimHandler extends TimelineEditHandler<EditorListener> {

    private final String logTag2 = TextAnimHandler.class.getSimpleName();
    private RecyclerView animRecycler;
    private RecyclerAdapter<PagTextAnimBean.AnimItem> animAdapter;
    private IndicatorSeekBar durationSeekBar;
    private TextView durationLabel;
    /**
     * Created on the first call to scrollToPosition and reused afterwards.
     */
    private LinearSmoothScroller smoothScroller;
    //动画列表
    private final List<PagTextAnimBean.AnimItem> inAnims = new ArrayList<>();
    /**
     * Each of the three lists holds a blank none item at index 0, then local AnimHelper entries,
     * then server entries; populateLists rebuilds them wholesale and selectMode swaps one into the
     * single adapter.
     */
    private final List<PagTextAnimBean.AnimItem> outAnims = new ArrayList<>();
    private final List<PagTextAnimBean.AnimItem> loopAnims = new ArrayList<>();
    //每种动画的时长
    private final Map<String, Float> durations = new HashMap<>();
    //当前选择动画
    private String mode = "in"; // in out loop
    /**
     * Adapter index of the highlighted item per mode key; -1 from indexOfId means nothing in that
     * list matches the entity, so no row is highlighted.
     */
    private final Map<String, Integer> positions = new HashMap<>();
    /**
     * Shown only while durations holds a value for the current mode, so a tab with no chosen
     * animation hides the duration controls.
     */
    private LinearLayout durationLayout;
    //记录当前选中的item，没下载前 该item不会保存到动画配置项中
    private PagTextAnimBean.AnimItem selectedItem;

    /**
     * Forwards to the base handler and turns off its roundCorners flag.
     */
    public TextAnimHandler(EditorContext editorContext, RelativeLayout parent, TimelinePresenter<EditorListener> timelineContext) {
        super(editorContext, parent, timelineContext);
        this.roundCorners = false;
    }

    /**
     * Fetches and extracts a server animation's zip, drives the item's spinner and percentage
     * through full adapter refreshes, and on success copies the result into the composition's
     * editor directory before applying it. A failed download only hides the spinner; the highlight
     * and selectedItem stay as the click set them.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void downloadAnim(PagTextAnimBean.AnimItem animItem) {
        // Setting showLoading before the refresh makes convert show the CirclePercentView for this
        // row straight away.
        animItem.showLoading = true;
        if (this.animAdapter != null) {
            this.animAdapter.notifyDataSetChanged();
        }
        //下载
        DownloadManager.downloadAndUnzip(animItem.zipUrl, FileUtil.getMovieDownloadDir(),
                FileNameUtils.getBaseName(FileUtil.getFileKey(animItem.zipUrl)), new DownloadManager.DownloadCallbackAdapter() {

                    @Override
                    public void onProgress(float progress) {
                        // The raw progress value reaches setPercentage in convert on the next
                        // bind.
                        animItem.progress = progress;
                        if (animAdapter != null) {
                            animAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure() {
                        animItem.showLoading = false;
                        if (animAdapter != null) {
                            animAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onSuccess(String localPath) {
                        animItem.showLoading = false;
                        if (animAdapter != null) {
                            animAdapter.notifyDataSetChanged();
                        }
                        // Example: if the zip key's base name is wave, toPath is
                        // <editorDirectory>/animation/wave and the relative prefix passed on below
                        // is animation/wave.
                        final String toPath = FileUtil.joinPaths(getTimelineController().composition.editorDirectory, "animation", FileNameUtils.getBaseName(FileUtil.getFileKey(animItem.zipUrl)));
                        File f = new File(toPath);
                        // An existing folder is reused as is, so a later download of the same zip
                        // skips the copy; a non-zero copy result returns without applying.
                        if (!f.exists()) {
                            // 从本地缓存目录复制到新的目录
                            if (FileUtil.copyDirectory(localPath, toPath) != 0) {
                                return;
                            }
                        }
                        List<?> configs = PagParser.parseFile(toPath);
                        //有配置项
                        if (configs.size() > 0 || new File(toPath).exists()) {
                            // The apply step is posted to the main thread through MainHandler; the
                            // last argument is the folder path relative to the editor directory,
                            // used as the prefix for every shader and pag uri.
                            MainHandler.getInstance().postOnMain(() -> applyAnimConfig(animItem, toPath, FileUtil.joinPaths("animation", FileNameUtils.getFileName(toPath))));
                        }
                    }
                });
    }

    /**
     * 获得动画的显示数据
     * @param animItems 从服务器获得的ANM配置项
     */
    private void populateLists(List<PagTextAnimBean.AnimItem> animItems) {
        // A null list leaves the current lists and adapter untouched; otherwise all three lists
        // are cleared and rebuilt from scratch.
        if (animItems == null) {
            return;
        }
        inAnims.clear();
        outAnims.clear();
        loopAnims.clear();
        //添加一个空的无动画选项
        loopAnims.add(new PagTextAnimBean.AnimItem());
        // These blank items at index 0 are the none choice that convert draws with icon_none and
        // that the click handler treats as clearing the animation.
        outAnims.add(new PagTextAnimBean.AnimItem());
        inAnims.add(new PagTextAnimBean.AnimItem());

        //本地的入场动画配置
        for (AnimType animType : AnimHelper.Companion.getAnimTypes(1)) {
            // AnimType.none is skipped because index 0 already stands for no animation.
            if (animType == AnimType.none) {
                continue;
            }
            PagTextAnimBean.AnimItem animItem = new PagTextAnimBean.AnimItem();
            animItem.previewUrl = animType.getRealGifUrl();
            animItem.title = animType.getRealName();
            // The local_anim_id prefix is what the click handler checks to apply an item directly
            // instead of downloading it; animTypeIndex carries the type id that applyAnimItem
            // writes into the entity.
            animItem.id = "local_anim_id" + animType.getId();
            animItem.animTypeIndex = animType.getId();
            inAnims.add(animItem);
        }

        //本地的出场动画配置
        for (AnimType animType : AnimHelper.Companion.getAnimTypes(3)) {
            if (animType == AnimType.none) {
                continue;
            }
            PagTextAnimBean.AnimItem animItem = new PagTextAnimBean.AnimItem();
            animItem.previewUrl = animType.getRealGifUrl();
            animItem.title = animType.getRealName();
            animItem.id = "local_anim_id" + animType.getId();
            animItem.animTypeIndex = animType.getId();
            outAnims.add(animItem);
        }
        //本地的循环动画配置
        for (AnimType animType : AnimHelper.Companion.getAnimTypes(2)) {
            // Group 2 feeds loopAnims; the groups 1, 3 and 2 map to in, out and loop by the list
            // each loop fills.
            if (animType == AnimType.none) {
                continue;
            }
            PagTextAnimBean.AnimItem animItem = new PagTextAnimBean.AnimItem();
            animItem.previewUrl = animType.getRealGifUrl();
            animItem.title = animType.getRealName();
            animItem.id = "local_anim_id" + animType.getId();
            animItem.animTypeIndex = animType.getId();
            loopAnims.add(animItem);
        }

        //区分活动anim
        for (PagTextAnimBean.AnimItem animItem : animItems) {
            // Server items are copied into new objects, so loading flags and progress set later
            // live on these copies, not on the response's items.
            PagTextAnimBean.AnimItem newItem = new PagTextAnimBean.AnimItem();
            newItem.zipUrl = animItem.zipUrl;
            newItem.id = animItem.id;
            newItem.progress = animItem.progress;
            newItem.showLoading = animItem.showLoading;
            newItem.previewUrl = animItem.previewUrl;
            newItem.shaderUrl = animItem.shaderUrl;
            // The suffix picks the tab and replaceAll strips it from the title, e.g. fade_in
            // becomes fade; titles with neither suffix go to loopAnims.
            if (animItem.title.endsWith("_in")) {
                newItem.title = animItem.title.replaceAll("_in", "");
                inAnims.add(newItem);
            } else if (animItem.title.endsWith("_out")) {
                newItem.title = animItem.title.replaceAll("_out", "");
                outAnims.add(newItem);
            } else {
                newItem.title = animItem.title;
                loopAnims.add(newItem);
            }
        }
        // The adapter is rebuilt over inAnims and selectMode switches to the in tab, so after each
        // list load mode is in and the in items are shown.
        setupRecycler();
        selectMode(getSelectedText(), R.id.rb_in);
    }

    /**
     * Creates a new adapter over inAnims on each call, replacing the previous one; it does nothing
     * until contentView exists.
     */
    private void setupRecycler() {
        if (this.contentView == null) {
            return;
        }
        this.animRecycler = this.contentView.findViewById(R.id.rv_anims);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        animRecycler.setLayoutManager(mLinearLayoutManager);
        RecyclerAdapter<PagTextAnimBean.AnimItem> animAdapter = new RecyclerAdapter<PagTextAnimBean.AnimItem>(getActivity(), inAnims, new int[]{R.layout.item_text_anim_view}) {

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Marking the holder non-recyclable keeps a bound row view from being handed to
                // another position.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(final ViewHolder holder, PagTextAnimBean.AnimItem animItem) {
                holder.setText(R.id.tv_name, animItem.title);
                // Row 0 is the blank none item added by populateLists, shown centred with
                // icon_none instead of a preview image.
                if (holder.getPosition() == 0) {
                    ((ImageView) holder.getView(R.id.iv_img)).setScaleType(ImageView.ScaleType.CENTER);
                    holder.setImageResource(R.id.iv_img, R.drawable.icon_none);
                } else {
                    ImageLoader.load(getActivity(), (ImageView) holder.getView(R.id.iv_img), animItem.previewUrl, R.drawable.img_default);
                }
                CirclePercentView progressView = (CirclePercentView) holder.getView(R.id.progress_circular);
                progressView.setVisibility(animItem.showLoading ? View.VISIBLE : View.GONE);
                progressView.setPercentage(animItem.progress);
                // The highlight compares the row with the stored index for the current mode; row 0
                // and a missing or -1 entry never highlight a row.
                Integer integer = positions.get(mode);
                View selectionBg = holder.getView(R.id.iv_img_bg);
                if (null != integer && holder.getPosition() != 0) {
                    if (holder.getPosition() == integer) {
                        selectionBg.setVisibility(View.VISIBLE);
                    } else {
                        selectionBg.setVisibility(View.INVISIBLE);
                    }
                } else {
                    selectionBg.setVisibility(View.INVISIBLE);
                }
                // The bind position is stored on the view and read back on click to know which row
                // was tapped.
                holder.getItemView().setTag(holder.getPosition());
                holder.getItemView().setOnClickListener(v1 -> {
                    try {
                        int position = (int) v1.getTag();
                        Integer ip = positions.get(mode);
                        // No stored index counts as 0, so tapping none when nothing was recorded
                        // skips the refresh.
                        if (null == ip) {
                            ip = 0;
                        }
                        //记录item 的选中下标 位置
                        if (ip != position) {
                            // The index is recorded and the list refreshed before applying, so the
                            // highlight moves even if the apply step throws or a download later
                            // fails.
                            positions.put(mode, position);
                            notifyDataSetChanged();
                        }
                        // Choosing none drops this mode's duration, which hides the duration
                        // controls, and resets only this mode's fields (all three sides for loop)
                        // before pushing the entity.
                        if (position <= 0) {
                            //清除动画
                            VideoTextEntity currentSubtitle = getSelectedText();
                            durations.remove(mode);
                            selectedItem = null;
                            resetAnimation(currentSubtitle);
                            getTimelineController().updateTextEntity(currentSubtitle, true);
                            getTimelineController().applyTextEntity(currentSubtitle);
                            updateSeekBarVisibility();
                        } else if (animItem != selectedItem) {
                            selectedItem = animItem;
                            // Local entries apply at once; anything without the local_anim_id
                            // marker is downloaded and applied by applyAnimConfig once extracted.
                            if (!TextUtils.isEmpty(animItem.id) && animItem.id.contains("local_anim_id")) {
                                applyAnimItem(animItem);
                            } else {
                                downloadAnim(animItem);
                            }
                        } else {
                            applyAnimToEntity(getSelectedText(), selectedItem, true);
                        }
                    } catch (Exception e) {
                        Logger.e(logTag2, e);
                    }
                });
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }
        };
        this.animRecycler.setAdapter(animAdapter);
        // Keeps up to 20 detached item views cached before they are dropped.
        this.animRecycler.setItemViewCacheSize(20);
        this.animAdapter = animAdapter;
    }

    /**
     * Turns the extracted folder's config.json into the selected text's animation. The file is
     * parsed with Gson before resetAnimation runs, so a missing or malformed config leaves the
     * current animation as it was and the exception is only logged.
     */
    private void applyAnimConfig(PagTextAnimBean.AnimItem animItem, String localPath, String fullPath) {
        try {
            //解压缩之后json
            final String jsonPath = localPath + File.separator + "config.json";
            JsonObject jsonObject;
            try (JsonReader fileReader = new JsonReader(new FileReader(jsonPath))) {
                JsonParser parser = new JsonParser();
                jsonObject = parser.parse(fileReader).getAsJsonObject();
            }
            VideoTextEntity.VideoTextAnimation videoTextAnimation = new VideoTextEntity.VideoTextAnimation(jsonObject);
            VideoTextEntity currentSubtitle = getSelectedText();
            if (currentSubtitle != null) {
                resetAnimation(currentSubtitle);
                // Shader names in the config are bare; each becomes prefix/name.glsl, e.g. s1
                // under animation/wave becomes animation/wave/s1.glsl. The lists are changed in
                // place on the parsed object.
                if (videoTextAnimation.incomingShaderUris != null && videoTextAnimation.incomingShaderUris.size() > 0) {
                    String uri;
                    for (int i = 0; i < videoTextAnimation.incomingShaderUris.size(); i++) {
                        uri = videoTextAnimation.incomingShaderUris.get(i);
                        uri = fullPath + File.separator + uri + ".glsl";
                        videoTextAnimation.incomingShaderUris.set(i, uri);
                    }
                }
                if (videoTextAnimation.outgoingShaderUris != null && videoTextAnimation.outgoingShaderUris.size() > 0) {
                    String uri;
                    for (int i = 0; i < videoTextAnimation.outgoingShaderUris.size(); i++) {
                        uri = videoTextAnimation.outgoingShaderUris.get(i);
                        uri = fullPath + File.separator + uri + ".glsl";
                        videoTextAnimation.outgoingShaderUris.set(i, uri);
                    }
                }
                if (videoTextAnimation.loopShaderUris != null && videoTextAnimation.loopShaderUris.size() > 0) {
                    String uri;
                    for (int i = 0; i < videoTextAnimation.loopShaderUris.size(); i++) {
                        uri = videoTextAnimation.loopShaderUris.get(i);
                        uri = fullPath + File.separator + uri + ".glsl";
                        videoTextAnimation.loopShaderUris.set(i, uri);
                    }
                }
                // A pag uri for the incoming side empties the incoming shader list and is stored
                // with the prefix; the shader assignments further down run after this, so a
                // non-null shader list from the config replaces it and blanks the pag uri.
                if (!TextUtils.isEmpty(videoTextAnimation.incomingPagUri)) {
                    currentSubtitle.animation.incomingShaderUris = Collections.emptyList();
                    videoTextAnimation.incomingPagUri = fullPath + File.separator + videoTextAnimation.incomingPagUri;
                    currentSubtitle.animation.incomingPagUri = videoTextAnimation.incomingPagUri;
                }
                if (!TextUtils.isEmpty(videoTextAnimation.outgoingPagUri)) {
                    currentSubtitle.animation.outgoingShaderUris = Collections.emptyList();
                    videoTextAnimation.outgoingPagUri = fullPath + File.separator + videoTextAnimation.outgoingPagUri;
                    currentSubtitle.animation.outgoingPagUri = videoTextAnimation.outgoingPagUri;
                }
                // The loop pag uri is only prefixed here; it is copied to the entity further down
                // when non-empty.
                if (!TextUtils.isEmpty(videoTextAnimation.loopPagUri)) {
                    currentSubtitle.animation.loopShaderUris = Collections.emptyList();
                    videoTextAnimation.loopPagUri = fullPath + File.separator + videoTextAnimation.loopPagUri;
                }
                if (videoTextAnimation.incomingShaderUris != null) {
                    currentSubtitle.animation.incomingShaderUris = videoTextAnimation.incomingShaderUris;
                    currentSubtitle.animation.incomingPagUri = "";
                }
                if (videoTextAnimation.outgoingShaderUris != null) {
                    currentSubtitle.animation.outgoingShaderUris = videoTextAnimation.outgoingShaderUris;
                    currentSubtitle.animation.outgoingPagUri = "";
                }
                if (videoTextAnimation.loopShaderUris != null) {
                    currentSubtitle.animation.loopShaderUris = videoTextAnimation.loopShaderUris;
                }
                if (StringUtils.isNotEmpty(videoTextAnimation.loopPagUri)) {
                    currentSubtitle.animation.loopPagUri = videoTextAnimation.loopPagUri;
                }
                // Loop and in/out are kept apart: without a loop shader or loop pag uri the loop
                // shader list is emptied, and with either of them all incoming and outgoing fields
                // are cleared.
                if ((null == videoTextAnimation.loopShaderUris || videoTextAnimation.loopShaderUris.isEmpty()) && !StringUtils.isNotEmpty(videoTextAnimation.loopPagUri)) {
                    currentSubtitle.animation.loopShaderUris = Collections.emptyList();
                } else {
                    currentSubtitle.animation.incomingPagUri = "";
                    currentSubtitle.animation.incomingShaderUris = Collections.emptyList();
                    currentSubtitle.animation.outgoingPagUri = "";
                    currentSubtitle.animation.outgoingShaderUris = Collections.emptyList();
                }
                // resetAnimation set the edge scale to 0,0 first, so for non-negative values this
                // takes the config's scale, e.g. 0,0 with 1.2,1.5 gives 1.2,1.5.
                currentSubtitle.animation.animationEdgeScale = new Size(Math.max(currentSubtitle.animation.animationEdgeScale.w, videoTextAnimation.animationEdgeScale.w),
                        Math.max(currentSubtitle.animation.animationEdgeScale.h, videoTextAnimation.animationEdgeScale.h));
                // Remote ids record which list entry the entity uses, so restoreSelections and
                // selectMode can highlight it later; in or out clears the loop id, and loop clears
                // both others.
                switch (mode) {
                    case "in":
                        currentSubtitle.animation.remoteInId = animItem.id;
                        currentSubtitle.animation.remoteLoopId = "";
                        break;
                    case "out":
                        currentSubtitle.animation.remoteOutId = animItem.id;
                        currentSubtitle.animation.remoteLoopId = "";
                        break;
                    case "loop":
                        currentSubtitle.animation.remoteInId = "";
                        currentSubtitle.animation.remoteOutId = "";
                        currentSubtitle.animation.remoteLoopId = animItem.id;
                        break;
                }
                currentSubtitle.isValid = false;
                // selectedItem, not animItem, decides the preview window; they differ only if
                // another item was tapped while this one downloaded.
                applyAnimToEntity(currentSubtitle, selectedItem, true);
            }
        } catch (Exception e) {
            Logger.e(logTag2, e);
        }
    }

    /**
     * Maps each stored remote id to an index in the current lists; ids not found, or lists still
     * empty before populateLists has run, give -1, which highlights nothing.
     */
    private void restoreSelections() {
        if (getSelectedText() == null) {
            return;
        }
        VideoTextEntity.VideoTextAnimation videoTextAnimation = getSelectedText().animation;
        if (videoTextAnimation == null) {
            return;
        }
        positions.put("loop", indexOfId(loopAnims, videoTextAnimation.remoteLoopId));
        positions.put("in", indexOfId(inAnims, videoTextAnimation.remoteInId));
        positions.put("out", indexOfId(outAnims, videoTextAnimation.remoteOutId));
    }

    /**
     * Tab changes are ignored until an adapter exists, since selectMode calls setData on it.
     */
    private void onModeChanged(VideoTextEntity currentSubtitle, RadioGroup group, int checkedId) {
        if (this.animAdapter != null) {
            selectMode(currentSubtitle, checkedId);
        }
    }

    /**
     * A recorded duration for the mode means an animation is chosen there, so the controls are
     * shown; otherwise they are hidden but keep their space.
     */
    private void updateSeekBarVisibility() {
        Float aFloat = durations.get(mode);
        if (this.durationLayout != null) {
            this.durationLayout.setVisibility(aFloat == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Requests the animation list; populateLists runs on a normal response and also from onError
     * whenever a response object is still handed over.
     */
    private void fetchAnimList() {
        getActivity().activityHelper.getTextAnimations(new RequestParams(false, true, new CachingResponseListener<PagTextAnimBean>() {
            @Override
            public void onError(PagTextAnimBean response, String requestTag, ResponseListener<PagTextAnimBean> responseListener) {
                super.onError(response, requestTag, responseListener);
                if (null != response) {
                    populateLists(response.data);
                }
            }

            @Override
            public void onResponse(PagTextAnimBean response) {
                super.onResponse(response);
                if (null != response) {
                    populateLists(response.data);
                }
            }
        }));
    }

    /**
     * Linear search by id; returns -1 for a null id, a null or empty list, or no match, so callers
     * treat -1 as no selection.
     */
    private int indexOfId(List<PagTextAnimBean.AnimItem> anims, String id) {
        if (anims == null || anims.isEmpty() || id == null) {
            return -1;
        }
        for (int i = 0; i < anims.size(); i++) {
            if (id.equals(anims.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies a local AnimType item: resets the current mode's fields, then writes the type index,
     * the duration (stored value or a 1 s default) and the remote id, clearing the ids the mode
     * excludes. In loop mode the type and duration go into the same fields the in mode uses.
     */
    private void applyAnimItem(PagTextAnimBean.AnimItem animItem) {
        VideoTextEntity currentSubtitle = getSelectedText();
        if (currentSubtitle == null) {
            return;
        }
        resetAnimation(currentSubtitle);
        Float aFloat = durations.get(mode);
        switch (mode) {
            case "in":
                currentSubtitle.animation.animationDuration = aFloat != null ? aFloat : 1.f;
                currentSubtitle.animation.animationType = animItem.animTypeIndex;
                currentSubtitle.animation.remoteInId = animItem.id;
                currentSubtitle.animation.remoteLoopId = "";
                break;
            case "out":
                currentSubtitle.animation.outAnimationDuration = (aFloat != null ? aFloat : 1.f);
                currentSubtitle.animation.outAnimationType = animItem.animTypeIndex;
                currentSubtitle.animation.remoteOutId = animItem.id;
                currentSubtitle.animation.remoteLoopId = "";
                break;
            case "loop":
                currentSubtitle.animation.animationDuration = aFloat != null ? aFloat : 1.f;
                currentSubtitle.animation.animationType = animItem.animTypeIndex;
                currentSubtitle.animation.remoteLoopId = animItem.id;
                currentSubtitle.animation.remoteOutId = "";
                currentSubtitle.animation.remoteInId = "";
                break;
        }
        // Passes selectedItem, which the click handler has just set to this item.
        applyAnimToEntity(currentSubtitle, selectedItem, true);
    }

    /**
     * Writes the mode's duration into the matching entity field, defaulting to 1 and storing that
     * default in durations so the controls appear, then pushes the entity with the given refresh
     * flag and asks the timeline to preview the animated part.
     */
    private void applyAnimToEntity(VideoTextEntity currentSubtitle, PagTextAnimBean.AnimItem animItem, boolean refresh) {
        Float aFloat = durations.get(mode);
        switch (mode) {
            case "in":
                currentSubtitle.animation.animationDuration = aFloat != null ? aFloat : 1.f;
                break;
            case "out":
                currentSubtitle.animation.outAnimationDuration = aFloat != null ? aFloat : 1.f;
                break;
            case "loop":
                currentSubtitle.animation.loopDuration = aFloat != null ? aFloat : 1.f;
                break;
        }
        durations.put(mode, aFloat != null ? aFloat : 1.f);
        getTimelineController().updateTextEntity(currentSubtitle, refresh);
        if (inAnims.contains(animItem)) {
            // Durations are seconds and the event takes longs scaled by 1,000,000: a 0.8 s
            // in-animation previews from the text start for 800000. For out, a text ending at
            // 5000000 with 0.8 s previews from 4200000 for 800000; any other item, null included,
            // previews the whole text range.
            getEventBus().post(new PreviewTimelineEvent(currentSubtitle.getTimeRange().getStartTimeL(), (long) (currentSubtitle.animation.animationDuration * 1_000_000)));
        } else if (outAnims.contains(animItem)) {
            getEventBus().post(new PreviewTimelineEvent(currentSubtitle.getTimeRange().getEndTimeL() - (long) (currentSubtitle.animation.outAnimationDuration * 1_000_000),
                    (long) (currentSubtitle.animation.outAnimationDuration * 1_000_000)));
        } else {
            getEventBus().post(new PreviewTimelineEvent(currentSubtitle.getTimeRange().getStartTimeL(), currentSubtitle.getTimeRange().getEndTimeL() - currentSubtitle.getTimeRange().getStartTimeL()));
        }
        updateSeekBarVisibility();
    }

    /**
     * Ensures an animation object exists, zeroes the edge scale and clears only the current mode's
     * fields; loop clears all three sides because a loop animation replaces in and out.
     */
    private void resetAnimation(VideoTextEntity currentSubtitle) {
        if (currentSubtitle.animation == null) {
            currentSubtitle.animation = new VideoTextEntity.VideoTextAnimation();
        }
        currentSubtitle.animation.animationEdgeScale = new Size(0.0, 0.0);
        switch (mode) {
            case "in":
                currentSubtitle.animation.resetIncoming();
                break;
            case "out":
                currentSubtitle.animation.resetOutgoing();
                break;
            case "loop":
                currentSubtitle.animation.resetIncoming();
                currentSubtitle.animation.resetOutgoing();
                currentSubtitle.animation.resetLooping();
                break;
        }
    }

    /**
     * The scroller is built once and reused; a negative index, as indexOfId returns for no match,
     * skips scrolling.
     */
    private void scrollToPosition(int layerPosition) {
        if (this.smoothScroller == null) {
            this.smoothScroller = new LinearSmoothScroller(getActivity()) {

                @Override
                protected int getHorizontalSnapPreference() {
                    return SNAP_TO_START;
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // The value is milliseconds per pixel: at 480 dpi it is 40/480, about 0.083
                    // ms, so a 1200 px scroll takes about 100 ms; SNAP_TO_START puts the target at
                    // the left edge.
                    return 40f / displayMetrics.densityDpi;
                }
            };
        }
        if (layerPosition >= 0) {
            this.smoothScroller.setTargetPosition(layerPosition);
            if (this.animRecycler != null && this.animRecycler.getLayoutManager() != null) {
                this.animRecycler.getLayoutManager().startSmoothScroll(this.smoothScroller);
            }
        }
    }

    /**
     * Switches the panel to the tab given by a radio button id: sets mode, highlights the entity's
     * stored item for that tab, swaps the adapter's list, sets the seek bar range and progress,
     * then scrolls to the item. Needs animAdapter to be set; an unknown id leaves mode and the
     * list unchanged but still refreshes the seek bar.
     */
    @SuppressLint("NonConstantResourceId")
    private void selectMode(VideoTextEntity currentSubtitle, int checkedId) {
        if (currentSubtitle == null) {
            return;
        }
        //获取当前的配置项
        String remoteId = null;
        // The id is read from getSelectedText, not from the parameter; if reading it throws, the
        // exception is logged and remoteId stays null, which yields -1 below.
        VideoTextEntity currentEntity = getSelectedText();
        if (currentEntity != null) {
            try {
                if (currentEntity.animation != null) {
                    switch (checkedId) {
                        case R.id.rb_in:
                            remoteId = currentEntity.animation.remoteInId;
                            break;
                        case R.id.rb_out:
                            remoteId = currentEntity.animation.remoteOutId;
                            break;
                        case R.id.rb_pag:
                            remoteId = currentEntity.animation.remoteLoopId;
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.e(logTag2, e);
            }
        }
        int index = 0;
        switch (checkedId) {
            case R.id.rb_in:
                mode = "in";
                positions.put("in", index = indexOfId(inAnims, remoteId));
                this.animAdapter.setData(inAnims);
                if (this.durationLabel != null) {
                    this.durationLabel.setText("动画时长(s)");
                }
                // In and out durations range from 0.1 s up to the text's own duration.
                if (durationSeekBar != null) {
                    durationSeekBar.setMin(.1f);
                    durationSeekBar.setMax((float) currentSubtitle.getTimeRange().duration);
                }
                break;
            case R.id.rb_out:
                mode = "out";
                positions.put("out", index = indexOfId(outAnims, remoteId));
                this.animAdapter.setData(outAnims);
                if (this.durationLabel != null) {
                    this.durationLabel.setText("动画时长(s)");
                }
                if (durationSeekBar != null) {
                    durationSeekBar.setMin(.1f);
                    durationSeekBar.setMax((float) currentSubtitle.getTimeRange().duration);
                }
                break;
            case R.id.rb_pag:
                mode = "loop";
                positions.put("loop", index = indexOfId(loopAnims, remoteId));
                this.animAdapter.setData(loopAnims);
                if (this.durationLabel != null) {
                    this.durationLabel.setText("速度"); //调整seek文本
                }
                // The loop tab reuses the seek bar as a speed control from 0.5 to 5.
                if (durationSeekBar != null) {
                    durationSeekBar.setMin(0.5f);
                    durationSeekBar.setMax(5);
                }
                break;
        }
        Float aFloat = durations.get(mode);
        if (this.durationSeekBar != null) {
            // With no stored value the bar shows 1, the same default applyAnimToEntity uses.
            this.durationSeekBar.setProgress(aFloat != null ? aFloat : 1.f);  //动画时间
        }
        updateSeekBarVisibility();
        scrollToPosition(index);
    }

    /**
     * Runs when the panel opens: binds views, rebuilds positions and durations from the selected
     * text, installs the tab and seek listeners, then shows the in tab or waits for the list
     * request.
     */
    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        if (this.contentView == null) {
            return;
        }
        // The list request starts before the check on the selected text, so lists still load when
        // no text is selected.
        fetchAnimList();
        TextAnimHandler currentHandler = this;
        this.durationSeekBar = this.contentView.findViewById(R.id.animBubbleSeekBar);
        this.durationLabel = this.contentView.findViewById(R.id.tv_bottom_time);
        this.durationLayout = this.contentView.findViewById(R.id.changeDurationLayout);
        VideoTextEntity currentSubtitle = getSelectedText();
        if (currentSubtitle == null) {
            return;
        }
        try {
            // positions and durations are cleared so values from a previously edited text do not
            // carry over.
            this.positions.clear();
            if (currentSubtitle.animation == null) {
                // Only the key for the current mode gets 0; mode keeps its value from the last
                // time the panel was used.
                this.positions.put(mode, 0);
            } else {
                restoreSelections();
            }
        } catch (Exception e) {
            Logger.e(logTag2, e);
        }
        this.durations.clear();
        // Only positive durations are recorded, so a side with no duration opens with its duration
        // controls hidden.
        if (currentSubtitle.animation != null) {
            if (currentSubtitle.animation.animationDuration > 0) {
                this.durations.put("in", (float) currentSubtitle.animation.animationDuration);
            }
            if (currentSubtitle.animation.outAnimationDuration > 0) {
                this.durations.put("out", (float) currentSubtitle.animation.outAnimationDuration);
            }
            if (currentSubtitle.animation.loopDuration > 0) {
                this.durations.put("loop", (float) currentSubtitle.animation.loopDuration);
            }

        }
        ((RadioGroup) this.contentView.findViewById(R.id.rg_function)).setOnCheckedChangeListener((group, checkedId) -> currentHandler.onModeChanged(currentSubtitle, group, checkedId));
        // Seeking does nothing while the current mode has no duration, that is no animation
        // chosen, or when the value is unchanged; otherwise the new value is stored and applied
        // with refresh set to false.
        this.durationSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {

            @Override
            public void onSeeking(SeekParams seekParams) {
                Float aFloat = durations.get(mode);
                if (aFloat == null) {
                    return;
                }
                // Comparing the Float with a float unboxes it, so this is a numeric equality test.
                if (aFloat == seekParams.progressFloat) {
                    return;
                }
                durations.put(mode, seekParams.progressFloat);
                if (currentSubtitle != null && currentSubtitle.animation != null) {
                    applyAnimToEntity(currentSubtitle, currentHandler.selectedItem, false);
                }
            }

        });
        // The adapter is rebuilt here; when loopAnims is still empty a further list request is
        // made, otherwise the in tab is shown right away.
        setupRecycler();
        if (this.loopAnims.size() <= 0) {
            fetchAnimList();
        } else {
            selectMode(currentSubtitle, R.id.rb_in);
        }
    }

    /**
     * Supplies the panel's layout resource id to the base handler.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.text_anim_view_layout;
    }

}
