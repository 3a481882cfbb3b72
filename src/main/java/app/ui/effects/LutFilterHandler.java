/*
 * Shows a panel for picking LUT color filters for a video effect and for setting their intensity.
 * Filters are fetched from the server and grouped by groupId in the order they arrive, with one
 * LutEffectFragment page per group in a ViewPager. A horizontal tab list stays in step with the
 * pager through currentPage. Choosing a filter on a page calls back into onFilterSelected, which
 * builds or updates the effect and passes it to the host or the timeline controller. A seek bar
 * edits intensity, while a time observer moves the bar to the intensity at the playhead;
 * initWithAsset finds the views and wires all of this.
 */
package app.ui.effects;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.network.CachingResponseListener;
import app.editor2.ViewUtils;
import app.ui.tools.SeekBarListenerAdapter;

import request.RequestParams;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.LutRemoteBean;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.fragments.mine.MineHelper;
import com.aldatro.video.ui.same.LutEffectFragment;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.RemoteEffects;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoFilter;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import editor.EditorContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import log.Logger;

import timeline.EditorListener;
import timeline.TimelinePresenter;

public class LutFilterHandler<T extends LutFilterHandler.LutHost> extends TimelineEditHandler<T> implements LutEffectFragment.FilterSelectListener {
    private RecyclerView animRecycler;
    private ViewPager pager;
    private int currentPage = 0;
    /**
     * Pages and tab labels are rebuilt together by refreshFilterTabs, and index i of each list
     * should describe the same group.
     */
    private List<JFTBaseFragment> fragments = new ArrayList<>();
    private List<String> groupNames = new ArrayList<>();
    private List<String> pageTitles = new ArrayList<>();
    private RecyclerAdapter<String> categoryAdapter;
    private ImageView okButton;
    /**
     * The effect being edited. It comes from getEffects() when that returns one, otherwise it is a
     * new effect, and it is set to null when the filter is cleared.
     */
    private VideoEffects effects = new VideoEffects();
    private IndicatorSeekBar intensitySeekBar;
    /**
     * Last intensity set by the user, starting at 80; it is copied into each newly chosen filter.
     */
    private float intensity = 80f;
    /**
     * Cached server list, kept across initWithAsset calls, so the request is made only while this
     * is null.
     */
    private List<LutRemoteBean.LutRemoteFilter> remoteFilters;
    /**
     * Start of the range given to a newly added filter effect.
     */
    private long startTime;

    public LutFilterHandler(EditorContext ctx, RelativeLayout parentLayout, TimelinePresenter<T> presenter) {
        super(ctx, parentLayout, presenter);
        // Keeps the seek bar in step with playback; the subscription is held in disposables.
        disposables.add(ctx.observeTime(currentTime -> {
            updateIntensity(currentTime);
        }));
    }

    private void refreshFilterTabs() {
        // Nothing can be shown until the server list arrives.
        if (remoteFilters == null) {
            return;
        }
        try {
            groupNames.clear();
            fragments.clear();
            // LinkedHashMap keeps groups in the order they first appear, so page order follows
            // server order. Example: filters in groups A, B, A give page A with two filters and
            // page B with one.
            Map<String, List<LutRemoteBean.LutRemoteFilter>> remoteEffectsMap = new LinkedHashMap<>();
            for (LutRemoteBean.LutRemoteFilter remoteEffects : remoteFilters) {
                if (!remoteEffectsMap.containsKey(remoteEffects.groupId)) {
                    List<LutRemoteBean.LutRemoteFilter> list = new ArrayList<>();
                    list.add(remoteEffects);
                    remoteEffectsMap.put(remoteEffects.groupId, list);
                } else {
                    List<LutRemoteBean.LutRemoteFilter> list = remoteEffectsMap.get(remoteEffects.groupId);
                    if (list == null)
                        list = new ArrayList<>();
                    list.add(remoteEffects);
                    remoteEffectsMap.put(remoteEffects.groupId, list);
                }
                // Labels are de-duplicated by name while pages are keyed by groupId, so tab i
                // matches page i only when each id has one name and each name has one id.
                if (!groupNames.contains(remoteEffects.groupName))
                    groupNames.add(remoteEffects.groupName);
            }
            for (Map.Entry<String, List<LutRemoteBean.LutRemoteFilter>> entry : remoteEffectsMap.entrySet()) {
                // Each page is told the current filter: from getEffects() when present, otherwise
                // from the local effects.
                if (getEffects() != null) {
                    fragments.add(LutEffectFragment.newInstance(entry.getValue(), getEffects().filter, this));
                } else {
                    fragments.add(LutEffectFragment.newInstance(entry.getValue(), effects.filter, this));
                }
            }
            if (categoryAdapter != null) categoryAdapter.setData(groupNames);
            // The pager is rebuilt only after initWithAsset has found it; before that,
            // setupCategoryList applies the lists.
            if (pager != null) setupPager(pager, fragments, pageTitles);
        } catch (Exception e) {
            Logger.exception(logTag, e);
        }
    }

    /**
     * Must run after pager is assigned, because it calls setupPager on that field directly. The
     * adapter starts from groupNames, which refreshFilterTabs later passes back through setData.
     */
    private void setupCategoryList(RecyclerView recyclerView) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(categoryAdapter = new RecyclerAdapter<String>(getActivity(), groupNames,
                new int[]{R.layout.layout_effect_category_type}) {
            @Override
            protected void bindItem(ViewHolder holder, String item) {
                try {
                    holder.setText(R.id.tv_title, item);
                    // A tab is highlighted when its position equals currentPage, so every change
                    // of page must redraw the list.
                    holder.getView(R.id.tv_title).setSelected(holder.getPosition() == currentPage);
                    holder.getItemView().setSelected(holder.getPosition() == currentPage);
                    holder.getItemView().setOnClickListener(v -> onCategoryClick(holder, v));
                } catch (Exception e) {
                    Logger.exception(logTag, e);
                }
            }

            // A tab click records the page, redraws the tabs and scrolls the pager smoothly to the
            // same index.
            private void onCategoryClick(ViewHolder holder, View v) {
                currentPage = holder.getPosition();
                notifyDataSetChanged();
                pager.setCurrentItem(currentPage, true);
            }
        });
        setupPager(pager, fragments, pageTitles);
        refreshFilterTabs();
    }

    private void setupPager(ViewPager pager, List<JFTBaseFragment> fragments, List<String> pageTitles) {
        pager.setAdapter(new MineHelper.SectionPagerAdapter(getActivity().getSupportFragmentManager(),
                fragments, pageTitles));
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        // Restores the page chosen before the adapter was replaced.
        pager.setCurrentItem(currentPage);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffSetPixels) {
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onPageSelected(int position) {
                // Swiping updates currentPage and the tab highlight, the reverse of
                // onCategoryClick.
                currentPage = position;
                if (categoryAdapter != null) {
                    categoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void onOkClick(View v) {
        release();
    }

    /**
     * Reads the current effect's filter intensity at the given time and shows it. Does nothing
     * when there is no current effect or before the seek bar exists.
     */
    private void updateIntensity(Long currentTime) throws Throwable {
        VideoEffects effects = getEffects();
        if (effects == null)
            return;
        if (intensitySeekBar != null) {
            float intensity = ViewUtils.getFilterIntensity(null, getComposition(), effects.filter, currentTime);
            intensitySeekBar.setProgress(intensity);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_select_lut_filter_layout;
    }

    private void loadFilterList() {
        // On success the list is cached and the tabs are rebuilt. A response without data throws
        // inside the try and is only logged.
        getActivity().activityHelper.getLutFilters(new RequestParams(false, true, "LutFilterHandler", new CachingResponseListener<LutRemoteBean>() {
            @Override
            public void onResponse(LutRemoteBean response) {
                super.onResponse(response);
                try {
                    remoteFilters = response.data.items;
                    refreshFilterTabs();
                } catch (Exception e) {
                    Logger.exception(logTag, e);
                }
            }
        }));
    }

    /**
     * Entry point for the panel; it returns early if the superclass call left contentView null.
     * Order matters below: the views are found before setupCategoryList runs, because that method
     * uses pager.
     */
    public void initWithAsset(SelectedAsset selected, long startTime) {
        super.showEditView(selected);
        if (contentView == null) {
            return;
        }
        this.startTime = startTime;
        if (getEffects() != null) {
            effects = getEffects();
        } else {
            effects = new VideoEffects();
            effects.filter = new VideoFilter();
        }
        animRecycler = contentView.findViewById(R.id.rv_anims);
        pager = contentView.findViewById(R.id.viewpager);
        okButton = contentView.findViewById(R.id.iv_ok);
        okButton.setOnClickListener(v -> onOkClick(v));
        intensitySeekBar = contentView.findViewById(R.id.bubbleSeekBar);
        // The default or last user intensity is shown first. It is then replaced by the selected
        // effect's intensity at the current time, if there is a selected effect.
        intensitySeekBar.setProgress(intensity);
        if (selected != null && selected.selectedVideoEffects != null) {
            intensitySeekBar.setProgress(ViewUtils.getFilterIntensity(null, getComposition(), selected.selectedVideoEffects.filter, getCurrentTime()));
        }
        intensitySeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {

            @Override
            public void onSeeking(SeekParams seekParams) {
                // Progress set from code, such as by updateIntensity during playback, must not be
                // written back into the model.
                if (!seekParams.fromUser) {
                    return;
                }
                intensity = seekParams.progressFloat;
                if (selected != null && selected.selectedVideoEffects != null && selected.selectedVideoEffects.filter != null) {
                    Keyframe keyframe = editorContext.getSelectedKeyframe();
                    // With a keyframe selected, both the keyframe and the filter take the new
                    // value. With keyframes but none selected, a keyframe is added through
                    // addEffectKeyframe. With no keyframes, only the filter's intensity changes.
                    if (keyframe != null) {
                        keyframe.filterIntensity = intensity;
                        selected.selectedVideoEffects.filter.intensity = intensity;
                    } else {
                        if (!selected.selectedVideoEffects.keyframes.isEmpty()) {
                            addEffectKeyframe(selected.selectedVideoEffects);
                        } else {
                            selected.selectedVideoEffects.filter.intensity = intensity;
                        }
                    }
                    resetEditor();
                }
                // The working effect's filter, when present, also takes the new value, and the
                // editor is reset again.
                if (effects != null && effects.filter != null) {
                    effects.filter.intensity = intensity;
                    resetEditor();
                }
            }
        });
        setupCategoryList(animRecycler);
        if (remoteFilters == null) {
            loadFilterList();
        } else {
            refreshFilterTabs();
        }
    }

    /**
     * Implemented by the editor target: updateEffects is called when a filter is cleared, and
     * addEffects when a new filter effect is created.
     */
    public interface LutHost extends EditorListener {
        void updateEffects(VideoEffects filter);

        void addEffects(VideoEffects effects);
    }

    @Override
    public void onFilterSelected(LutRemoteBean.LutRemoteFilter filter, String localPath) {
        // A null filter clears the effect: it is removed from the timeline, reported to the host
        // and dropped, so the next selection starts from a new object.
        if (filter == null) {
            getTimelineController().removeEffect(effects);
            editTarget.updateEffects(effects);
            effects = null;
            return;
        }
        if (effects == null) {
            effects = new VideoEffects();
            effects.filter = new VideoFilter();
        }
        effects.type = VideoEffects.EffectsType.filter;
        effects.remoteEffect = new RemoteEffects();
        // Only a new effect gets a fresh range, starting at startTime with a duration of 3_000_000
        // in the range's time unit; an existing effect keeps its range.
        if (getEffects() == null) {
            TimeRange range = effects.getRange();
            range.setStartTime(startTime);
            range.setDuration(3_000_000L);
        }
        // Each selection replaces the filter with a new VideoFilter carrying the current
        // intensity, and the downloaded file is moved into the editor directory.
        effects.filter = new VideoFilter();
        effects.filter.id = filter.id;
        effects.filter.remoteFilterUrl = filter.androidUrl;
        effects.filter.intensity = intensity;
        effects.filter.name = filter.title;
        effects.filter.moveToComposition(getComposition().editorDirectory, localPath);
        if (editTarget != null) {
            // New effects go to the host and existing ones to the timeline controller; with no
            // editTarget the effect is built but not registered.
            if (getEffects() == null) {
                editTarget.addEffects(effects);
            } else {
                getTimelineController().updateEffect(effects);
            }
        }
    }
}
