/*
 * Edits the transition at the cut after the main-track clip at clipIndex: that clip's tail and the
 * next clip's header each get half of transDuration. Five transition categories appear as a tab
 * list and a ViewPager of fragments, which report back through onTransSelected, onNoneSelected and
 * onTransRestored; tabs and pager share selectedCategory. A seek bar re-times the cut, and a
 * choose-all button copies the setting to every clip or clears them all. Changes go to the
 * timeline controller, then a RefreshTransViewEvent is posted and a listening host is told; after
 * a pick, a re-time or a clear, the span around the cut is previewed.
 */
package com.aldatro.video.ui.edit.handler;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.PreviewTimelineEvent;
import com.aldatro.video.model.RefreshTransViewEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.fragments.mine.MineHelper;
import com.aldatro.video.ui.same.TransFragment;
import com.aldatro.video.ui.same.TransPagFragment;
import com.aldatro.video.ui.template.model.ClipTransInfo;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.widget.CenterLayoutManager;
import com.meicam.sdk.NvsClip;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import editor.EditorContext;
import log.Logger;
import app.editor2.RemoteAnimationCopier;
import timeline.TimelinePresenter;
import transition.TransitionLoader.TransitionType;

import java.util.ArrayList;
import java.util.List;

public class TransitionHandler<T> extends TimelineEditHandler<T> implements TransFragment.TransitionListener {
    /**
     * Last transition picked in a fragment; null until a pick and after none is chosen, which
     * makes choose-all clear every transition instead of copying one.
     */
    private ClipTransInfo selectedTrans;
    private TransitionType selectedType;
    /**
     * Full transition length as shown on the seek bar; half goes to each side of the cut, e.g. 1.0
     * gives tail 0.5 and header 0.5. It is not reset in initViews, so it carries over between
     * openings of the panel.
     */
    private float transDuration = 1.0f;
    private RecyclerView animsRecycler;
    private ViewPager viewPager;
    private List<JFTBaseFragment> fragments = new ArrayList<>();
    private RecyclerAdapter<TransitionType> adapter;
    private CenterLayoutManager layoutManager;
    /**
     * Categories, their titles and their fragments are parallel lists in the same order, rebuilt
     * by loadTypes on each initViews.
     */
    private List<TransitionType> types = new ArrayList<>();
    private int selectedCategory = 0;
    private List<String> titles = new ArrayList<>();
    /**
     * Index in the composition's asset list of the clip whose tail is edited; the entry after it
     * is the clip whose header is edited.
     */
    private int clipIndex;
    private IndicatorSeekBar seekBar;
    private LinearLayout bottomTimeLayout;
    private View chooseAllView;
    public TransitionHandler(EditorContext context, RelativeLayout parent, TimelinePresenter<T> timeline) {
        super(context, parent, timeline);
    }


    /**
     * 通知所有Fragment，当前使用的转场
     */
    private void dispatchType(TransitionType type){
        // Pag pages are TransPagFragment and take a differently named method than TransFragment
        // pages; other page types are skipped.
        for (JFTBaseFragment fragment : fragments) {
            if(fragment instanceof TransFragment) {
                ((TransFragment) fragment).onTransChanged(type);
            }else if(fragment instanceof TransPagFragment) {
                ((TransPagFragment) fragment).onTransTypeChanged(type);
            }
        }
    }

    private MediaAsset.ClipTranslationPair getCurrentTranslationPair(){
        // Reads the composition's asset list at clipIndex; an entry that is null yields null.
        List<MediaAsset> assets = getComposition().getAssets();
        if(assets.size() < clipIndex){
            return null;
        }
        MediaAsset asset = assets.get(clipIndex);
        if (asset == null) {
            return null;
        }
        return asset.videoTranslationPair;
    }

    private void setupCategoryRecycler() {
        layoutManager = new CenterLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        animsRecycler.setLayoutManager(layoutManager);
        animsRecycler.setAdapter(adapter = new RecyclerAdapter<TransitionType>(getActivity(), types, new int[]{
                R.layout.layout_effect_category_type}) {

            private void onItemClick(ViewHolder holder, View v) {
                // A tab click updates the highlight and scrolls the tab list at once, then pages
                // the pager, whose listener sets the same index again.
                selectedCategory = holder.getPosition();
                notifyDataSetChanged();
                layoutManager.smoothScrollToPosition(animsRecycler,new RecyclerView.State(),selectedCategory);
                viewPager.setCurrentItem(selectedCategory, true);
            }
            @Override
            protected void convert(ViewHolder holder, TransitionType item) {
                try{
                    holder.setText(R.id.tv_title, item.getTitle());
                    holder.getView(R.id.tv_title).setSelected(holder.getPosition() == selectedCategory);
                    holder.getItemView().setSelected(holder.getPosition() == selectedCategory);
                    holder.getItemView().setOnClickListener(v -> onItemClick(holder, v));
                }catch (Exception e){
                    Logger.error(logTag, e);
                }
            }

        });
        // The pager is set up here because it needs the fragments that loadTypes built just
        // before.
        setupViewPager(viewPager, fragments, titles);
    }

    private void setupViewPager(ViewPager viewPager, List<JFTBaseFragment> fragments, List<String> titles) {
        viewPager.setAdapter(new MineHelper.SectionPagerAdapter(getActivity().getSupportFragmentManager(), fragments, titles));
        viewPager.setOffscreenPageLimit(1);
        // Opens on the stored category, which initViews has reset to 0 beforehand.
        viewPager.setCurrentItem(selectedCategory);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectedCategory = position;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Shows the panel, then builds its views for the cut after clip index.
     */
    public void bindAsset(SelectedAsset asset, int index) {
        super.showEditView(asset);
        initViews(asset,index);
    }

    /**
     * Opens the panel for the transition after the selected main-track clip; nothing happens when
     * the selection is not a main-track clip.
     */
    public void bindSelection(SelectedAsset asset) {
        int index = asset == null ? -1 : getComposition().getAssets().indexOf(asset.selectedMediaAsset);
        if (index >= 0) {
            bindAsset(asset, index);
        }
    }

    /**
     * Tells a host that listens for it (see TransitionListener) that a transition changed.
     */
    private void notifyTransitionUpdated() {
        if (editTarget instanceof TransitionListener) {
            ((TransitionListener) editTarget).onTransitionUpdated();
        }
    }

    /**
     * A host that follows the transitions this panel sets, clears or re-times.
     */
    public interface TransitionListener {
        void onTransitionUpdated();
    }

    public void initViews(SelectedAsset asset, int index) {
        if(contentView == null){
            return;
        }
        // clipIndex must be set before loadTypes, because each fragment is created with the pair
        // read at clipIndex.
        selectedCategory = 0;
        clipIndex = index;
        loadTypes();
        viewPager = contentView.findViewById(R.id.viewpager);
        chooseAllView = contentView.findViewById(R.id.ll_choose_all);
        chooseAllView.setOnClickListener(this::onChooseAllClick);
        animsRecycler = contentView.findViewById(R.id.rv_anims);
        setupCategoryRecycler();
        bottomTimeLayout = contentView.findViewById(R.id.ll_bottom_time);
        seekBar = contentView.findViewById(R.id.mBubbleSeekBar);
        // The bar starts at the kept duration, then shows double the clip's existing tail when it
        // has one, e.g. a tail of 0.4 shows as 0.8.
        seekBar.setProgress(transDuration);
        if(getComposition().getAssets().size() > index){
            MediaAsset mediaAsset = getComposition().getAssets().get(index);
            if(mediaAsset != null && mediaAsset.videoTranslationPair != null && mediaAsset.videoTranslationPair.tailDuration > 0){
                seekBar.setProgress((float) (mediaAsset.videoTranslationPair.tailDuration * 2));
            }
        }
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            // Holds the latest position while dragging; nothing is applied until the touch ends.
            private SeekParams seekParams;
            @Override
            public void onSeeking(SeekParams seekParams) {
                this.seekParams = seekParams;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                reportEdit("转场时长");
                if(seekParams == null){
                    return;
                }
                // Only a finished drag sets transDuration; index here is the value passed to
                // initViews, captured by this listener, and the halves go to that clip's tail and,
                // when a next clip exists, its header.
                transDuration = seekParams.progressFloat;
                if (getVideoTrack() == null){
                    return;
                }
                List<MediaAsset> assets = getComposition().getAssets();
                if(assets.size() < index){
                    return;
                }
                MediaAsset mediaAsset = assets.get(index);
                if(mediaAsset == null){
                    return;
                }
                MediaAsset.ClipTranslationPair pair = mediaAsset.videoTranslationPair;
                pair.tailDuration = transDuration / 2;
                if(assets.size() > index+1){
                    assets.get(index+1).videoTranslationPair.headerDuration = transDuration / 2;
                }
                // The controller gets the updated pair and index, then the cut is previewed with
                // the new length.
                getTimelineController().updateTransition(mediaAsset,pair,index);
                previewTransition();
            }
        });
        updateTailVisibility();
    }

    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        // Drops the fragments and tab data of this opening; initViews rebuilds them.
        fragments.clear();
        types.clear();
        titles.clear();
    }

    private void scrollToSelected() {
        layoutManager.smoothScrollToPosition(animsRecycler,new RecyclerView.State(), selectedCategory);
    }

    private void onChooseAllClick(View v){
        applyTransition(true);
    }

    private void updateTailVisibility() {
        // Shows the duration bar only when the clip has a tail other than none; INVISIBLE keeps
        // its space in the layout. An index past the list leaves the bar as it was.
        if(getComposition().getAssets().size() > clipIndex){
            MediaAsset mediaAsset = getComposition().getAssets().get(clipIndex);
            if(mediaAsset.videoTranslationPair != null && mediaAsset.videoTranslationPair.getTail() != MediaAsset.ClipTranslationType.none){
                bottomTimeLayout.setVisibility(View.VISIBLE);
            }else{
                bottomTimeLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void previewTransition(){
        try {
            getEventBus().post(new RefreshTransViewEvent());
            notifyTransitionUpdated();
            // Previews a span of transDuration centred on the clip's out point: the start is the
            // out point minus half the span, so a span of 1,000,000 starts 500,000 before the cut.
            long duration = (long) (transDuration * microsecondUnit);
            long startTime = getVideoTrack().getClipByIndex(clipIndex).getOutPoint() - duration / 2;
            getEventBus().post(new PreviewTimelineEvent(startTime, duration));
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    private void applyTransition(boolean applyAll) {
        // Choose-all with nothing picked gives every clip a fresh empty pair with zero durations
        // and asks the controller to reset all transitions.
        if(applyAll && this.selectedTrans == null){
            List<MediaAsset> assets = getComposition().getAssets();
            for(int i = 0; i < assets.size(); i++) {
                MediaAsset mediaAsset = assets.get(i);
                MediaAsset.ClipTranslationPair pair = new MediaAsset.ClipTranslationPair();
                mediaAsset.videoTranslationPair = pair;
                pair.headerDuration = 0;
                pair.tailDuration = 0;
            }
            getTimelineController().resetAllTransitions();
            updateTailVisibility();
            getEventBus().post(new RefreshTransViewEvent());
            notifyTransitionUpdated();
            getActivity().showToast("已应用至全部");
            return;
        }
        // The single-clip path needs a pair and an asset at clipIndex plus a picked transition and
        // category; any missing one ends it without change.
        MediaAsset.ClipTranslationPair pair = getCurrentTranslationPair();
        if(pair == null){
            return;
        }
        List<MediaAsset> assets = getComposition().getAssets();
        if(assets.size() < clipIndex){
            return;
        }
        MediaAsset mediaAsset = assets.get(clipIndex);
        if(mediaAsset == null){
            return;
        }
        if (selectedTrans == null || selectedType == null) {
            return;
        }
        MediaAsset.ClipTranslationPair videoTranslationPair = mediaAsset.videoTranslationPair;
        // The old tail state is reset before the new id, type and half-length are written.
        videoTranslationPair.resetTail();
        // Pag transitions are keyed by their zip URL, and their animation is copied into the
        // editor directory. Other transitions are keyed by their id: a shader one's folder, else the
        // type's value.
        if(selectedType == TransitionType.pags){
            videoTranslationPair.tailId = selectedTrans.zipUrl;
            RemoteAnimationCopier.copyRemoteAnimation(getComposition().editorDirectory, selectedTrans.cacheFilePath, selectedTrans.zipUrl);
        }else{
            videoTranslationPair.tailId = selectedTrans.getId();
        }
        videoTranslationPair.tail = selectedTrans.translationType;
        videoTranslationPair.tailDuration = transDuration / 2;
        // The next clip, if any, gets the matching header with the same type, id and half-length,
        // so both sides of the cut agree.
        if(assets.size() > clipIndex+1){
            MediaAsset nextAsset = assets.get(clipIndex+1);
            nextAsset.videoTranslationPair.resetHeader();
            nextAsset.videoTranslationPair.header = selectedTrans.translationType;
            nextAsset.videoTranslationPair.headerDuration = transDuration / 2;
            if(selectedType == TransitionType.pags){
                nextAsset.videoTranslationPair.headerId = selectedTrans.zipUrl;
            }else{
                nextAsset.videoTranslationPair.headerId = selectedTrans.getId();
            }
        }

        // Choose-all gives every clip a fresh pair built from the JSON of the current one, so
        // clips don't share one object; each header copies the tail, and both halves come from the
        // seek bar, e.g. 1.2 gives 0.6 each.
        if(applyAll){
            float duration = seekBar.getProgressFloat();
            for(int i = 0; i < assets.size(); i++) {
                MediaAsset asset = assets.get(i);
                MediaAsset.ClipTranslationPair copy = new MediaAsset.ClipTranslationPair(videoTranslationPair.toJson());
                asset.videoTranslationPair = copy;
                copy.resetHeader();
                copy.header = videoTranslationPair.tail;
                copy.headerId = videoTranslationPair.tailId;
                copy.headerDuration = duration / 2;
                copy.tailDuration = duration / 2;
            }
            // Per-clip updates are skipped in this branch; the controller is asked to reset all
            // transitions instead.
            getTimelineController().resetAllTransitions();
            getActivity().showToast("已应用至全部");
        }else{
            getTimelineController().updateTransition(mediaAsset, videoTranslationPair, clipIndex);
        }
        previewTransition();
        // Tells every page which category is now in use, then refreshes the duration bar.
        dispatchType(selectedType);
        updateTailVisibility();
    }

    private void loadTypes(){
        types.clear();
        titles.clear();
        fragments.clear();
        // Fixed tab order; onTransRestored maps a category back to its tab by its index in this
        // list.
        types.add(TransitionType.base);
        types.add(TransitionType.motion);
        types.add(TransitionType.effect);
        types.add(TransitionType.pags);
        types.add(TransitionType.shape);
        for(TransitionType type:types){
            titles.add(type.getTitle());
            // Pag transitions use their own fragment class; every page starts from the current
            // clip's pair.
            if(type == TransitionType.pags){
                fragments.add(TransPagFragment.newInstance(getCurrentTranslationPair(), type, this));
            }else{
                fragments.add(TransFragment.newInstance(getCurrentTranslationPair(), type, this));
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_trans_view;
    }

    @Override
    public void onTransSelected(ClipTransInfo trans, TransitionType type) {
        if (getVideoTrack() == null){
            return;
        }
        // Stores the pick so choose-all can reuse it, then applies it to this cut only.
        this.selectedTrans = trans;
        this.selectedType = type;
        reportEdit("添加转场");
        applyTransition(false);
    }

    @Override
    public void onNoneSelected() {
        try {
            if (getVideoTrack() == null){
                return;
            }
            reportEdit("取消转场");
            // Clearing the pick makes a later choose-all reset every clip rather than copy a
            // transition.
            this.selectedTrans = null;
            dispatchType(TransitionType.none);
            // The controller drops the transition at clipIndex; the preview follows only when the
            // video track has a clip at that index.
            getTimelineController().removeTransition(clipIndex);
            getEventBus().post(new RefreshTransViewEvent());
            notifyTransitionUpdated();
            NvsClip clip = getVideoTrack().getClipByIndex(clipIndex);
            if(clip != null){
                long duration = (long) (transDuration * microsecondUnit);
                long startTime = clip.getOutPoint() - duration / 2;
                getEventBus().post(new PreviewTimelineEvent(startTime, duration));
            }
            updateTailVisibility();
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    @Override
    public void onTransRestored(TransitionType type) {
        // Moves the pager and, after 200 ms, scrolls the tab list to the category a fragment
        // restored.
        selectedCategory = types.indexOf(type);
        viewPager.setCurrentItem(selectedCategory);
        viewPager.postDelayed(this::scrollToSelected,200);

    }

    @Override
    public boolean hasContentView() {
        // Also requires the parent layout to hold at least one child view.
        return super.hasContentView() && parentLayout.getChildCount() > 0;
    }
}
