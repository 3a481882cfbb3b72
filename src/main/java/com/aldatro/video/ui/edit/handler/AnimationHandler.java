/*
 * Lets the user choose an entrance or exit animation for the selected timeline asset, set how long
 * it lasts, and apply it. The constructor requests the animation list and splits it by type into
 * two lists, each headed by a "none" entry. One RecyclerView adapter shows whichever list the
 * radio group has checked. Tapping an item records its row per asset, then downloads and unzips
 * the package. After that the URL and a clamped duration are stored in the asset's animation, the
 * timeline is refreshed and a preview event is posted. showEditView must run before any tap or
 * seek, because those callbacks use the views and adapter it sets up.
 */
package com.aldatro.video.ui.edit.handler;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.AnimationInfoBean;
import com.aldatro.video.model.PreviewTimelineEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.AssetAnimation;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.widget.CenterLayoutManager;
import com.meicam.sdk.NvsClip;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import com.widget.CirclePercentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import download.DownloadManager;
import editor.EditorContext;
import app.network2.ImageLoader;
import log.Logger;
import media.MediaFileUtils;
import files.FileNameUtils;
import app.network.CachingResponseListener;
import timeline.TimelinePresenter;
import request.RequestParams;
import app.file.FileUtil;
import util.UserSession;

public class AnimationHandler<T> extends TimelineEditHandler<T> {
    /**
     * Receives the response items whose type is 1; every other type goes to inItems, and each list
     * gets a title-only "none" entry inserted at index 0 once loaded.
     */
    private final List<AnimationInfoBean.Item> outItems = new ArrayList<>();
    private final List<AnimationInfoBean.Item> inItems = new ArrayList<>();
    private RecyclerAdapter<AnimationInfoBean.Item> animationAdapter;
    /**
     * The last tapped item; releasing the seek bar downloads and reapplies it so a changed
     * duration takes effect.
     */
    private AnimationInfoBean.Item selectedItem;
    /**
     * Maps each asset to the highlighted row in inItems (outPositions does the same for outItems);
     * a tap in one list removes the asset from the other map, while restoreSelection may fill
     * both.
     */
    private final HashMap<MediaAsset, Integer> inPositions = new HashMap<>();
    private final HashMap<MediaAsset, Integer> outPositions = new HashMap<>();
    private CenterLayoutManager layoutManager;
    private RadioGroup functionGroup;
    private IndicatorSeekBar durationSeekBar;
    /**
     * Durations in seconds, since applyAnimation multiplies them by 1000 * 1000 to get
     * microseconds; the seek bar edits whichever one matches the checked radio button.
     */
    private float inDuration = 2f;
    private float outDuration = 1f;
    private LinearLayout bottomTimeLayout;


    /**
     * The list request starts here, so its response can arrive before or after showEditView builds
     * the adapter; loadAnimationList checks for that.
     */
    public AnimationHandler(EditorContext lifecycle, RelativeLayout contentLayout, TimelinePresenter<T> currentTemplatePresenter) {
        super(lifecycle, contentLayout, currentTemplatePresenter);
        loadAnimationList();
    }

    /**
     * Empties both lists and both position maps along with the bus listeners, so nothing from this
     * session stays highlighted.
     */
    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        inItems.clear();
        outItems.clear();
        inPositions.clear();
        outPositions.clear();
    }


    /**
     * The package is unzipped under jy_animation in external files, in a folder named by the base
     * name of the URL's file key. On success the loading flag is cleared and the animation
     * applied; on failure only the flag is cleared. Every progress callback stores the value on
     * the item and redraws the whole list, which feeds the circular percent view.
     */
    private void downloadAnimation(AnimationInfoBean.Item item) {
        item.showLoading = true;
        if (animationAdapter != null) {
            animationAdapter.notifyDataSetChanged();
        }
        DownloadManager.downloadAndUnzip(item.zipUrl, MediaFileUtils.getExternalFilesPath(getActivity()) + "/jy_animation/", FileNameUtils.getBaseName(FileUtil.getFileKey(item.zipUrl)), new DownloadManager.DownloadCallback() {
            @Override
            public void onFailure() {
                item.showLoading = false;
                if (animationAdapter != null) {
                    animationAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSuccess(String filePath) {
                item.showLoading = false;
                if (animationAdapter != null) {
                    animationAdapter.notifyDataSetChanged();
                }
                applyAnimation(item, filePath);
            }

            @Override
            public void onProgress(float progress) {
                item.progress = progress;
                if (animationAdapter != null) {
                    animationAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        RecyclerView recyclerView = contentView.findViewById(R.id.rv_anims);
        setupList(recyclerView);
        bottomTimeLayout = contentView.findViewById(R.id.ll_bottom_time);
        functionGroup = contentView.findViewById(R.id.rg_function);
        // Switching between in and out swaps the adapter's data; see onFunctionChanged.
        functionGroup.setOnCheckedChangeListener((group, checkedId) -> onFunctionChanged(recyclerView, group, checkedId));
        durationSeekBar = contentView.findViewById(R.id.bubbleSeekBar);
        // The maximum is the asset's composited time, so the user cannot pick a duration longer
        // than the asset; with no selected asset the bar keeps its default maximum.
        if (getSelectedAsset() != null) {
            durationSeekBar.setMax((float) getSelectedAsset().getCompositedTime(getTimelineController()));
        }
        durationSeekBar.setProgress(inDuration);
        durationSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                reportEdit("动画时长");
            }

            // Only the duration for the checked button is stored; any other checked id leaves both
            // unchanged. The stored item is then downloaded and applied again, which does nothing
            // if no item has been tapped yet.
            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                try {
                    switch (functionGroup.getCheckedRadioButtonId()) {
                        case R.id.rb_in:
                            inDuration = indicatorSeekBar.getProgressFloat();
                            break;
                        case R.id.rb_out:
                            outDuration = indicatorSeekBar.getProgressFloat();
                            break;
                    }
                    if (selectedItem != null) {
                        downloadAnimation(selectedItem);
                    }
                } catch (Exception e) {
                    Logger.logError(logTag, e);
                }
            }

            // While dragging, the value is only recorded; nothing is reapplied until the touch
            // ends.
            @Override
            public void onSeeking(SeekParams seekParams) {
                switch (functionGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_in:
                        inDuration = seekParams.progressFloat;
                        break;
                    case R.id.rb_out:
                        outDuration = seekParams.progressFloat;
                        break;
                }
            }
        });
        restoreSelection(recyclerView);
        updateBottomVisibility();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_anim_view;
    }

    /**
     * Matches the asset's remote animation URL against each item's zipUrl and records the first
     * match in each list. The "none" entries have no zipUrl and never match. An empty or missing
     * URL records nothing, so no row is highlighted. Any exception is logged rather than thrown.
     */
    private void restoreSelection(RecyclerView recyclerView) {
        try {
            if (getSelectedAsset() == null) {
                return;
            }
            AssetAnimation assetAnimation = getSelectedAsset().getAssetAnimation();
            if (assetAnimation == null) {
                return;
            }
            for (int i = 0; i < inItems.size(); i++) {
                AnimationInfoBean.Item item = inItems.get(i);
                if (!TextUtils.isEmpty(assetAnimation.getRemoteAnimationUrl()) && assetAnimation.getRemoteAnimationUrl().equals(item.zipUrl)) {
                    inPositions.put(getSelectedAsset(), i);
                    scrollToSelected(recyclerView, i);
                    break;
                }
            }
            for (int i = 0; i < outItems.size(); i++) {
                AnimationInfoBean.Item item = outItems.get(i);
                if (!TextUtils.isEmpty(assetAnimation.getRemoteAnimationUrl()) && assetAnimation.getRemoteAnimationUrl().equals(item.zipUrl)) {
                    outPositions.put(getSelectedAsset(), i);
                    scrollToSelected(recyclerView, i);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logError(logTag, e);
        }
    }

    /**
     * Does nothing without a selected asset. Otherwise the asset's length in microseconds is
     * capped by the chosen duration: with an in duration of 2 s, totalDuration is 2,000,000, and a
     * longer asset is cut to that. The result is stored back divided by microsecondUnit, and a
     * preview of that length plays from the clip's in-point.
     */
    private void applyAnimation(AnimationInfoBean.Item item, String mediaPath) {
        if (getSelectedAsset() == null) {
            return;
        }
        reportEdit("动画");
        long duration = (long) (getSelectedAsset().getCompositedTime(getTimelineController()) * microsecondUnit);
        long totalDuration = (long) ((functionGroup.getCheckedRadioButtonId() == R.id.rb_in ? inDuration : outDuration) * 1000 * 1000);
        if (duration >= totalDuration) {
            duration = totalDuration;
        }
        AssetAnimation assetAnimation = getSelectedAsset().getAssetAnimation();
        assetAnimation.setRemoteAnimationUrl(item.zipUrl);
        assetAnimation.setDuration(duration / (double) microsecondUnit);

        // The timeline must rebuild the asset before the clip is looked up, so the preview uses
        // its current in-point.
        getTimelineController().refreshAsset(getSelectedAsset());
        NvsClip clip = getTimelineController().getVideoClip(getSelectedAsset());
        if (clip != null) {
            getEventBus().post(new PreviewTimelineEvent(clip.getInPoint(), duration));
        }
        checkExportVip();
        updateBottomVisibility();
    }

    /**
     * The adapter starts bound to inItems. Together with a view cache of 100 and non-recyclable
     * holders, each row keeps its own bound view instead of being reused.
     */
    private void setupList(RecyclerView recyclerView) {
        layoutManager = new CenterLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        animationAdapter = new RecyclerAdapter<AnimationInfoBean.Item>(getActivity(), inItems, new int[]{R.layout.item_anim_view}) {

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            protected void convert(ViewHolder holder, AnimationInfoBean.Item data) {
                // Row 0 is always the "none" entry: it shows a centred local icon instead of
                // loading a preview image.
                if (holder.getPosition() == 0) {
                    ((ImageView)holder.getView(R.id.iv_img)).setScaleType(ImageView.ScaleType.CENTER);
                    holder.setImageResource(R.id.iv_img, R.drawable.icon_none);
                } else {
                    ImageLoader.load(getActivity(), ((ImageView) holder.getView(R.id.iv_img)), data.previewUrl, R.drawable.img_default);
                }
                // The highlight background is set only when this asset has a recorded row in the
                // current list; without one the background's visibility is left unchanged.
                switch (functionGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_in:
                        Integer inIntegerPosition = inPositions.get(getSelectedAsset());
                        if (inIntegerPosition != null) {
                            holder.getView(R.id.iv_img_bg).setVisibility(inIntegerPosition == holder.getPosition() ? View.VISIBLE : View.INVISIBLE);
                        }
                        break;
                    case R.id.rb_out:
                        Integer outIntegerPosition = outPositions.get(getSelectedAsset());
                        if (outIntegerPosition != null) {
                            holder.getView(R.id.iv_img_bg).setVisibility(outIntegerPosition == holder.getPosition() ? View.VISIBLE : View.INVISIBLE);
                        }
                        break;
                }
                CirclePercentView progressView = (CirclePercentView) holder.getView(R.id.progress_circular);
                progressView.setVisibility(data.showLoading ? View.VISIBLE : View.GONE);
                progressView.setPercentage(data.progress);
                holder.setText(R.id.tv_name, data.title);
                // The click listener is rebound on every bind so it captures the current item and
                // holder.
                holder.getItemView().setOnClickListener(v -> onItemClick(data, holder, v));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                viewHolder.setIsRecyclable(false);
                super.onBindViewHolder(viewHolder, position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Records the tapped row in the map for the checked list and drops the asset from the
            // other map. A normal item is only downloaded here; applyAnimation runs later from the
            // download callback.
            private void onItemClick(AnimationInfoBean.Item item, ViewHolder holder, View v) {
                try {
                    selectedItem = item;
                    switch (functionGroup.getCheckedRadioButtonId()) {
                        case R.id.rb_in:
                            inPositions.put(getSelectedAsset(), holder.getPosition());
                            outPositions.remove(getSelectedAsset());
                            break;
                        case R.id.rb_out:
                            outPositions.put(getSelectedAsset(), holder.getPosition());
                            inPositions.remove(getSelectedAsset());
                            break;
                    }
                    // Position 0 is the "none" entry: clear the animation
                    if (holder.getPosition() == 0) {
                        notifyDataSetChanged();
                        reportEdit("动画");
                        // Replacing the animation with a fresh AssetAnimation clears it. The
                        // preview then runs 3 s (3,000,000 µs) from the clip's in-point.
                        getSelectedAsset().assetAnimation = new AssetAnimation();
                        getTimelineController().refreshAsset(getSelectedAsset());
                        NvsClip clip = getTimelineController().getVideoClip(getSelectedAsset());
                        if (clip != null) {
                            getEventBus().post(new PreviewTimelineEvent(clip.getInPoint(), 3 * 1000 * 1000));
                        }
                        checkExportVip();
                        updateBottomVisibility();
                        return;
                    }
                    downloadAnimation(item);
                    resetEditor();
                } catch (Exception e) {
                    Logger.logError(logTag, e);
                }
                // Redraws the highlight after a normal tap or a logged exception. The "none" path
                // returns earlier and has already redrawn.
                notifyDataSetChanged();
            }
        };
        // Item ids are simply row positions, which matches the position-based highlight maps.
        animationAdapter.setHasStableIds(true);
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setAdapter(animationAdapter);
        recyclerView.setItemViewCacheSize(100);
    }

    /**
     * Points the seek bar at the stored duration for the newly checked list and swaps the
     * adapter's data. The adapter is set on the view again to force a full rebind. The list then
     * scrolls to this asset's saved row, if it has one.
     */
    private void onFunctionChanged(RecyclerView recyclerView, RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_in:
                durationSeekBar.setProgress(inDuration);
                animationAdapter.setData(inItems);
                recyclerView.setAdapter(animationAdapter);
                Integer inIntegerPosition = inPositions.get(getSelectedAsset());
                if (inIntegerPosition != null) {
                    recyclerView.scrollToPosition(inIntegerPosition);
                }
                break;
            case R.id.rb_out:
                durationSeekBar.setProgress(outDuration);
                animationAdapter.setData(outItems);
                recyclerView.setAdapter(animationAdapter);
                Integer outIntegerPosition = outPositions.get(getSelectedAsset());
                if (outIntegerPosition != null) {
                    recyclerView.scrollToPosition(outIntegerPosition);
                }
                break;
        }
    }

    /**
     * Refreshes the rows, then waits 200 ms before the smooth scroll, so the scroll starts after
     * the refresh has been posted.
     */
    private void scrollToSelected(RecyclerView recyclerView, int position) {
        animationAdapter.notifyDataSetChanged();
        recyclerView.postDelayed(() -> scrollToPosition(recyclerView, position), 200);
    }

    private void scrollToPosition(RecyclerView recyclerView, int position) {
        // A new empty RecyclerView.State is passed; CenterLayoutManager gets only the target
        // position from this call.
        layoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), position);
    }

    /**
     * The duration controls are shown only while the asset has a valid animation. INVISIBLE keeps
     * their space in the layout, so the list does not shift.
     */
    private void updateBottomVisibility() {
        if (getSelectedAsset() == null) {
            return;
        }
        AssetAnimation assetAnimation = getSelectedAsset().assetAnimation;
        if (assetAnimation.isValid()) {
            bottomTimeLayout.setVisibility(View.VISIBLE);
        } else {
            bottomTimeLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each response rebuilds both lists from scratch, with type 1 going to the exit list and
     * everything else to the entrance list. Null or empty data still leaves each list holding just
     * its "none" entry. Selection is restored only once the adapter and views exist.
     */
    private void loadAnimationList() {
        getActivity().activityHelper.add(UserSession.getInstance().getUserId(),
                new RequestParams(false, true, "AnimHandler", new CachingResponseListener<AnimationInfoBean>() {
                    @Override
                    public void onResponse(AnimationInfoBean response) {
                        super.onResponse(response);
                        try {
                            outItems.clear();
                            inItems.clear();
                            List<AnimationInfoBean.Item> data = response.data;
                            if (data != null && data.size() > 0) {
                                for (AnimationInfoBean.Item item : response.data) {
                                    if (item.type == 1) {
                                        outItems.add(item);
                                    } else {
                                        inItems.add(item);
                                    }
                                }
                            }
                            // These title-only entries must sit at index 0, because both the
                            // adapter and the click handler treat row 0 as "no animation".
                            AnimationInfoBean.Item inNone = new AnimationInfoBean.Item();
                            inNone.title = "无";
                            inItems.add(0, inNone);
                            AnimationInfoBean.Item outNone = new AnimationInfoBean.Item();
                            outNone.title = "无";
                            outItems.add(0, outNone);
                            if (animationAdapter != null) {
                                animationAdapter.notifyDataSetChanged();
                                restoreSelection(contentView.findViewById(R.id.rv_anims));
                            }
                        } catch (Exception e) {
                            Logger.logError(logTag, e);
                        }
                    }
                }));
    }
}
