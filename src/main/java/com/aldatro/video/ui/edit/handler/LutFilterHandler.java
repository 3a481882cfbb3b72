/*
 * Edits the LUT colour filter of the selected media asset. showEditView binds the views, builds
 * the category strip and pager, then fetches the filter list once or rebuilds pages from the kept
 * copy. rebuildPages groups filters into one LutEffectFragment per group, and selectedPage keeps
 * the category highlight and the visible page in step. A pick reported back through
 * onFilterSelected is written into the asset's VideoFilter and keyframes, marked in every
 * fragment, and applied through the timeline controller. A time observer registered in the
 * constructor keeps the intensity slider showing the keyframe-resolved value.
 */
package com.aldatro.video.ui.edit.handler;

import app.network.CachingResponseListener;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import editor.EditorContext;
import app.editor2.ViewUtils;
import log.Logger;
import timeline.TimelinePresenter;
import request.RequestParams;
import app.ui.tools.SeekBarListenerAdapter;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.LutRemoteBean;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.fragments.mine.MineHelper;
import com.aldatro.video.ui.same.LutEffectFragment;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.VideoFilter;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 滤镜效果处理
 */
public class LutFilterHandler<T> extends TimelineEditHandler<T> implements LutEffectFragment.FilterSelectListener {
    private LinearLayout bottomTimeLayout;
    private RecyclerView animsRecyclerView;
    private ViewPager viewPager;
    private View chooseAllView;
    private IndicatorSeekBar intensityBar;
    private ImageView okView, clearView;

    /**
     * Index shared by the category strip and the pager; both write it, so a tap on a tab and a
     * swipe of the pager land on the same value.
     */
    private int selectedPage = 0;
    private List<JFTBaseFragment> fragments = new ArrayList<>();
    private RecyclerAdapter<String> categoryAdapter;
    private List<String> groupNames = new ArrayList<>();
    private List<String> pageTitles = new ArrayList<>();

    /**
     * Stays null until the first response arrives, so a null value means the list has not been
     * fetched yet.
     */
    private List<LutRemoteBean.LutRemoteFilter> remoteFilters;
    /**
     * Last slider value, starting at 80; a newly picked filter and all of the asset's keyframes
     * take this value.
     */
    private float intensity = 80;

    public LutFilterHandler(EditorContext context, RelativeLayout renderContainer, TimelinePresenter<T> timelinePresenter) {
        super(context, renderContainer, timelinePresenter);
        // updateIntensity runs for each time value the editor context emits, so the slider follows
        // keyframed intensity as the time changes.
        disposables.add(context.observeTime(this::updateIntensity));
    }

    /**
     * Does nothing until filters have arrived. Pages follow the first appearance of each groupId
     * and names follow the first appearance of each groupName, so tab i matches page i when each
     * id has one name. Example: [A/g1, B/g2, C/g1] gives pages {A, C} and {B}.
     */
    private void rebuildPages() {
        if (remoteFilters == null) {
            return;
        }
        try {
            groupNames.clear();
            fragments.clear();
            Map<String, List<LutRemoteBean.LutRemoteFilter>> groupMaps = new LinkedHashMap<>();
            for (LutRemoteBean.LutRemoteFilter item : remoteFilters) {
                if (!groupMaps.containsKey(item.groupId)) {
                    List<LutRemoteBean.LutRemoteFilter> itemList = new ArrayList<>();
                    itemList.add(item);
                    groupMaps.put(item.groupId, itemList);
                } else {
                    List<LutRemoteBean.LutRemoteFilter> itemList = groupMaps.get(item.groupId);
                    if (itemList == null) {
                        itemList = new ArrayList<>();
                    }
                    itemList.add(item);
                    groupMaps.put(item.groupId, itemList);
                }
                if (!groupNames.contains(item.groupName)) {
                    groupNames.add(item.groupName);
                }
            }

            for (Map.Entry<String, List<LutRemoteBean.LutRemoteFilter>> entry : groupMaps.entrySet()) {
                // Each page gets the asset's current filter to mark the active choice, and this
                // handler as the callback for picks.
                LutEffectFragment fragment = LutEffectFragment.newInstance(entry.getValue(), getSelectedAsset().filter, LutFilterHandler.this);
                fragments.add(fragment);
            }
            if (categoryAdapter != null) {
                categoryAdapter.setData(groupNames);
            }
            if (viewPager != null) {
                // The pager exists only after showEditView; before that only the lists are
                // refreshed.
                setupPager(viewPager, fragments, pageTitles);
            }
        } catch (Exception e) {
            // Any failure is only logged, so groupNames and fragments may be left partly rebuilt.
            Logger.logError(logTag, e);
        }
    }

    private void clearFilter() {
        // Clearing goes through the same path as a pick, so the fragments, the timeline and the
        // buttons are all refreshed.
        onFilterSelected(null, "");
    }

    /**
     * Needs the views bound in showEditView. INVISIBLE hides the time row but keeps its space, and
     * the clear button is off while there is no valid filter.
     */
    private void updateButtons() {
        VideoFilter video = getSelectedAsset().filter;
        if (video == null || !video.isValid()) {
            bottomTimeLayout.setVisibility(View.INVISIBLE);
            clearView.setEnabled(false);
        } else {
            bottomTimeLayout.setVisibility(View.VISIBLE);
            clearView.setEnabled(true);
        }
    }

    private void setupCategoryList(RecyclerView view) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        view.setLayoutManager(linearLayoutManager);
        categoryAdapter = new RecyclerAdapter<String>(
                getActivity(),
                groupNames,
                new int[]{R.layout.layout_effect_category_type}
        ) {
            @Override
            protected void convert(ViewHolder holder, String item) {
                try {
                    holder.setText(R.id.tv_title, item);
                    // The highlight is worked out on each bind by comparing the position with
                    // selectedPage, so notifyDataSetChanged is enough to move it.
                    holder.getView(R.id.tv_title).setSelected(holder.getItemPosition() == selectedPage);
                    holder.getItemView().setSelected(holder.getItemPosition() == selectedPage);
                    holder.getItemView().setOnClickListener((view1) -> {
                        onCategoryClick(holder, view1);
                    });
                } catch (Exception e) {
                    Logger.logError(logTag, e);
                }
            }

            private void onCategoryClick(ViewHolder holder, View v) {
                selectedPage = holder.getItemPosition();
                notifyDataSetChanged();
                // The animated page change also fires onPageSelected, which sets the same index
                // again.
                viewPager.setCurrentItem(selectedPage, true);
            }
        };
        view.setAdapter(categoryAdapter);
        // Sets up the pager with whatever fragments exist now; rebuildPages then replaces the
        // pages if filters are already loaded.
        setupPager(viewPager, fragments, pageTitles);
        rebuildPages();
    }

    private void setupPager(ViewPager viewPager, List<JFTBaseFragment> fragments, List<String> titles) {
        // A new adapter is made on every call; selectedPage is restored afterwards, so a rebuild
        // keeps the user on the same tab.
        MineHelper.SectionPagerAdapter pagerAdapter = new MineHelper.SectionPagerAdapter(getActivity().getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(selectedPage);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Updates the tab highlight when the user swipes between pages.
                selectedPage = position;
                if (categoryAdapter != null) {
                    categoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void onSelectAllClick(View view) {
        applyToAll();
    }

    private void onOkClick(View view) {
        this.release();
    }

    private void onClearClick(View view) {
        clearFilter();
    }

    /**
     * Skipped when there is no selected asset or the slider is not bound yet.
     */
    private void updateIntensity(Long time) throws Throwable {
        MediaAsset mediaAsset = getSelectedAsset();
        if (mediaAsset == null) {
            return;
        }
        if (intensityBar != null) {
            // Intensity is resolved from the asset's keyframes at the source time its clip plays
            // at the given time, so keyframed values are reflected.
            float intensity = ViewUtils.getFilterIntensity(getTimelineController().getVideoClip(mediaAsset), getComposition(), mediaAsset.filter, time);
            intensityBar.setProgress(intensity);
        }
    }

    private void requestFilters() {
        // On success the items replace remoteFilters and the pages are rebuilt. An exception, such
        // as a response without data, is only logged.
        RequestParams params = new RequestParams(false, true, "LutFilterHandler", new CachingResponseListener<LutRemoteBean>() {
            @Override
            public void onResponse(LutRemoteBean response) {
                super.onResponse(response);
                try {
                    remoteFilters = response.data.items;
                    rebuildPages();
                } catch (Exception e) {
                    Logger.logError(logTag, e);
                }
            }
        });
        getActivity().activityHelper.getLutFilters(params);
    }

    /**
     * Nothing happens unless the selected asset has a filter. Every asset, the selected one
     * included, gets its own VideoFilter rebuilt from the selected filter's JSON, so the assets
     * share no filter object afterwards. Keyframes are left unchanged.
     */
    private void applyToAll() {
        List<MediaAsset> list = getComposition().getAssets();
        if (getSelectedAsset() == null || getSelectedAsset().filter == null) {
            return;
        }
        VideoFilter selectedVideo = getSelectedAsset().filter;
        for (MediaAsset item : list) {
            item.filter = new VideoFilter((JsonObject) selectedVideo.toJson());
        }
        getTimelineController().applyAllFilters();
        getActivity().showToast("已应用至全部");
    }

    /**
     * Only valid after showEditView has bound chooseAllView.
     */
    public void hideChooseAll() {
        this.chooseAllView.setVisibility(View.GONE);
    }

    @Override
    public void onFilterSelected(LutRemoteBean.LutRemoteFilter item, String directory) {
        MediaAsset editedMediaAsset = getSelectedAsset();
        if (editedMediaAsset == null) {
            return;
        }
        if (item == null) {
            editedMediaAsset.filter = null;
        } else {
            if (editedMediaAsset.filter == null) {
                editedMediaAsset.filter = new VideoFilter();
            }
            editedMediaAsset.filter.id = item.id;
            editedMediaAsset.filter.remoteFilterUrl = item.androidUrl;
            editedMediaAsset.filter.intensity = intensity;
            editedMediaAsset.filter.name = item.title;

            editedMediaAsset.filter.moveToComposition(getComposition().editorDirectory, directory);

            for (Keyframe keyframe : editedMediaAsset.keyframes) {
                keyframe.filterIntensity = intensity;
            }
        }
        for (JFTBaseFragment fragment : fragments) {
            ((LutEffectFragment) fragment).updateSelectedId(item == null ? "" : item.id);
        }
        getTimelineController().applyFilter(editedMediaAsset);
        this.resetEditor();
        this.updateButtons();
    }

    @Override
    public void showEditView(SelectedAsset asset) {
        super.showEditView(asset);
        // The base call may leave contentView null, in which case nothing is bound.
        if (contentView == null) {
            return;
        }
        bottomTimeLayout = contentView.findViewById(R.id.ll_bottom_time);
        animsRecyclerView = contentView.findViewById(R.id.rv_anims);
        viewPager = contentView.findViewById(R.id.viewpager);
        chooseAllView = contentView.findViewById(R.id.ll_choose_all);
        chooseAllView.setOnClickListener(this::onSelectAllClick);
        intensityBar = contentView.findViewById(R.id.bubbleSeekBar);
        if (asset.selectedMediaAsset != null && asset.selectedMediaAsset.filter != null && asset.selectedMediaAsset.filter.isValid()) {
            // The slider starts from the resolved intensity only when the asset has a valid
            // filter; otherwise it keeps its previous position.
            intensityBar.setProgress(ViewUtils.getFilterIntensity(getTimelineController().getVideoClip(asset.selectedMediaAsset), getComposition(), asset.selectedMediaAsset.filter, getCurrentTime()));
        }
        intensityBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Events where seekParams.fromUser is false are ignored.
                if (!seekParams.fromUser) {
                    return;
                }
                // The value is kept even when there is no filter yet, so the next picked filter
                // starts at it.
                intensity = seekParams.progressFloat;
                MediaAsset editedMediaAsset = asset.selectedMediaAsset;
                if (editedMediaAsset == null || editedMediaAsset.filter == null) {
                    return;
                }
                Keyframe keyframe = editorContext.getSelectedKeyframe();
                // When the asset has keyframes but none is selected, addAssetKeyframeDefault is
                // called and the filter's intensity is not written here.
                if (keyframe == null && !editedMediaAsset.keyframes.isEmpty()) {
                    addAssetKeyframeDefault(editedMediaAsset);
                } else if (keyframe == null) {
                    // 常规帧设置
                    editedMediaAsset.filter.intensity = intensity;
                } else {
                    // With a keyframe selected, both the keyframe and the base filter take the new
                    // value.
                    keyframe.filterIntensity = intensity;
                    editedMediaAsset.filter.intensity = intensity;
                }
                resetEditor();
            }
        });
        okView = contentView.findViewById(R.id.iv_ok);
        clearView = contentView.findViewById(R.id.iv_clear);
        okView.setOnClickListener(this::onOkClick);
        clearView.setOnClickListener(this::onClearClick);
        setupCategoryList(animsRecyclerView);
        // The network request is made only on the first opening; later openings reuse the list
        // kept in remoteFilters.
        if (remoteFilters == null) {
            requestFilters();
        } else {
            rebuildPages();
        }
        // Runs last because it needs clearView, which is bound just above.
        updateButtons();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_lut_filter_layout;
    }
}
