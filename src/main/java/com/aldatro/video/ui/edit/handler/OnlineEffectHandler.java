/*
 * Shows online effect categories as a tab list paired with a ViewPager of EffectFragment pages,
 * and turns a picked effect into a VideoEffects placed on the timeline at the start time given to
 * bindAsset. Categories are fetched at construction and again at each bind. onCategoriesLoaded
 * fills the per-category fragments and titles and refreshes whichever of the tab adapter and pager
 * already exist, so the reply may arrive before or after the views are built. The tab list and
 * pager share selectedCategory and keep each other in sync. A new pick replaces the previous
 * effect on the timeline; confirming hands it to the host's EffectCallback, and closing removes
 * it.
 */
package com.aldatro.video.ui.edit.handler;

import app.network.CachingResponseListener;
import editor.EditorContext;
import log.Logger;
import request.RequestParams;
import app.editor2.EffectInfoLoader;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import util.UserSession;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.EffectCategoryInfoBean;
import com.aldatro.video.model.EffectConfigBean;
import com.aldatro.video.model.EffectInfoBean;
import com.aldatro.video.model.PreviewTimelineEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.fragments.mine.MineHelper;
import com.aldatro.video.ui.same.EffectFragment;
import com.aldatro.video.ui.template.model.RemoteEffects;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.widget.CenterLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class OnlineEffectHandler<T extends OnlineEffectHandler.EffectCallback> extends TimelineEditHandler<T> implements EffectFragment.EffectSelectListener {
    private static final String TAG = "OnlineEffectHandler";
    /**
     * The effect built by the most recent pick; null after bindAsset and after a deselect. Both a
     * new pick and closing the panel take it off the timeline first.
     */
    private VideoEffects currentEffect;
    private RecyclerAdapter<EffectCategoryInfoBean.Item> categoryAdapter;
    /**
     * Category list from the last reply, also handed as backing data to the tab adapter when it is
     * created; null while no reply has arrived.
     */
    private List<EffectCategoryInfoBean.Item> categories;
    /**
     * One EffectFragment and one title per category, in reply order; both are cleared and refilled
     * on each reply so their indices match the tab positions.
     */
    private List<JFTBaseFragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    /**
     * Index of the current category, shared by the tab list (highlight) and the pager (current
     * page); each side updates it and refreshes the other.
     */
    private int selectedCategory = 0;
    private CenterLayoutManager layoutManager;
    private ViewPager viewPager;
    /**
     * Timeline position where picked effects start, in the same units as the video track duration
     * it is compared against when clamping.
     */
    private long startTime;

    public OnlineEffectHandler(EditorContext context, RelativeLayout parent, TimelinePresenter<T> timeline) {
        super(context, parent, timeline);
        // Requests categories right away, so they may already be loaded when bindAsset builds the
        // views.
        loadCategories();
    }

    private void scrollToPosition(RecyclerView animsRecycler, int position) {
        if (layoutManager != null) {
            // Does nothing until setupCategoryList has created the layout manager.
            layoutManager.smoothScrollToPosition(animsRecycler, new RecyclerView.State(), position);
        }
    }

    private void scrollToPositionDelayed(RecyclerView animsRecycler, int position) {
        // Defers the scroll by 200 ms on the recycler's message queue, so it runs after work
        // already queued there, such as the rebind requested just before.
        animsRecycler.postDelayed(() -> scrollToPosition(animsRecycler, position), 200);
    }

    private void loadCategories() {
        // The caching listener's own handling of the reply runs first; errors while applying the
        // categories are logged instead of escaping the network callback.
        getActivity().activityHelper.getEffectFolders(UserSession.getInstance().getToken(), new RequestParams(false, true, "OnlineEffectHandler_folders", new CachingResponseListener<EffectCategoryInfoBean>() {
            @Override
            public void onResponse(EffectCategoryInfoBean responseObject) {
                super.onResponse(responseObject);
                try{
                    onCategoriesLoaded(responseObject);
                }catch (Exception e){
                    Logger.error(TAG, e);
                }
            }
        }));
    }

    private void setupCategoryList(RecyclerView animsRecycler) {
        // The created layout manager is kept in the field so scrollToPosition can use it later.
        animsRecycler.setLayoutManager(layoutManager = new CenterLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        animsRecycler.setLayoutManager(layoutManager);
        animsRecycler.setAdapter(categoryAdapter = new RecyclerAdapter<EffectCategoryInfoBean.Item>(getActivity(), categories, new int[]{
                R.layout.layout_effect_category_type}) {

            private void onItemClick(ViewHolder holder, RecyclerView animsRecycler, View v) {
                // A tab click pages the pager with animation; the pager listener then sets the
                // same index again, and the full rebind re-evaluates every tab's highlight.
                selectedCategory = holder.getPosition();
                viewPager.setCurrentItem(selectedCategory, true);
                notifyDataSetChanged();
                scrollToPositionDelayed(animsRecycler, selectedCategory);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Holders are made non-recyclable on both bind paths, so a bound tab view is not
                // handed to another position.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            protected void convert(ViewHolder holder, EffectCategoryInfoBean.Item item) {
                try{
                    holder.setText(R.id.tv_title, item.title);
                    // Both the title and the whole item get the selected state, and the click
                    // listener is set anew on each bind with this holder.
                    holder.getView(R.id.tv_title).setSelected(holder.getPosition() == selectedCategory);
                    holder.getItemView().setSelected(holder.getPosition() == selectedCategory);
                    holder.getItemView().setOnClickListener(v -> onItemClick(holder, animsRecycler, v));
                }catch (Exception e){
                    Logger.error(TAG, e);
                }
            }

        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void onCategoriesLoaded(EffectCategoryInfoBean responseObject) {
        // Old fragments and titles are dropped even when the reply has no data, which leaves the
        // lists empty and the pager untouched.
        fragments.clear();
        titles.clear();
        if(responseObject.data != null){
            categories = responseObject.data;
            for(EffectCategoryInfoBean.Item item : responseObject.data){
                fragments.add(EffectFragment.newInstance(item, this));
                titles.add(item.title);
            }
            // Adapter and pager are null until bindAsset has built the views; in that case only
            // the lists are filled, and setupCategoryList picks up categories later.
            if(categoryAdapter != null) {
                categoryAdapter.setData(responseObject.data);
            }
            if(viewPager != null) {
                setupViewPager(viewPager, fragments, titles);
            }
        }
        if(categoryAdapter != null) {
            categoryAdapter.notifyDataSetChanged();
        }
    }

    private void setupViewPager(ViewPager viewPager, List<JFTBaseFragment> fragments, List<String> titles) {
        // A new pager adapter is built on each call from the current fragment and title lists.
        viewPager.setAdapter(new MineHelper.SectionPagerAdapter(getActivity().getSupportFragmentManager(), fragments, titles));
        viewPager.setOffscreenPageLimit(1);
        // Restores the selected category, so a refetch keeps the user's tab.
        viewPager.setCurrentItem(selectedCategory);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes update the shared index and re-highlight the tab list.
                selectedCategory = position;
                if (categoryAdapter != null) {
                    categoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Prepares one editing session: forgets any prior effect reference, records the start time,
     * wires confirm and close, builds the tab list and refetches categories.
     */
    public void bindAsset(SelectedAsset asset, long startTime) {
        super.showEditView(asset);
        // Only the reference is cleared; nothing is removed from the timeline here, so effects
        // confirmed earlier stay.
        currentEffect = null;
        this.startTime = startTime;
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                // Confirm passes the current effect, which may be null, to the host before
                // resetting the editor.
                if(editTarget != null) {
                    ((EffectCallback) editTarget).onEffectChanged(currentEffect);
                }
                resetEditor();
            }

            @Override
            public void close() {
                // Closing without confirming takes the pending effect off the timeline.
                getTimelineController().removeEffect(currentEffect);
                resetEditor();
            }
        });
        contentView.findViewById(R.id.ll_pop_main).setOnClickListener(v -> onPopMainClick(v));
        // The pager must be found before setupCategoryList, since both tab clicks and the category
        // reply use it.
        viewPager = contentView.findViewById(R.id.viewpager);
        setupCategoryList(contentView.findViewById(R.id.rv_anims));
        loadCategories();
    }

    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();

    }

    private static void onPopMainClick(View v) {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_online_effect_view;
    }

    @Override
    public void onEffectDeselected() {
        // Deselect removes only the effect this panel placed, then forgets it.
        if(currentEffect != null) {
            getTimelineController().removeEffect(currentEffect);
            currentEffect = null;
        }
    }

    @Override
    public void onEffectSelected(EffectInfoBean.Item item, String localRemoteAssetPath) {
        // A null pick is ignored, leaving any current effect in place.
        if(item == null){
            return;
        }
        try{
            reportEdit("添加特效");
            //取消上一个特效
            getTimelineController().removeEffect(currentEffect);
            currentEffect = new VideoEffects();
            TimeRange t = currentEffect.getRange();
            t.setStartTime(startTime);

            // Default length of 3,000,000, which is 3 s in microseconds given that config
            // durations in seconds are scaled by 1E06 below.
            long duration = 3000000L;
            currentEffect.getRemoteEffect().url = item.zipUrl;
            currentEffect.getRemoteEffect().name = item.name;
            // Types above -1000 are remote effects read from the downloaded asset; lower ones are
            // local effects mapped by getTypeForLocalEffect and given a Magnifier.
            if(item.type > -1000) {
                EffectConfigBean config = currentEffect.loadConfig(localRemoteAssetPath);
                // A config replaces the default only when it is not looping and has a positive
                // duration, e.g. 1.5 becomes 1,500,000; looping configs keep 3,000,000.
                if (config != null && !config.loop && config.duration > 0) {
                    duration = (long) (config.duration * 1E06);
                }
            }else{
                currentEffect.type = item.getTypeForLocalEffect();
                currentEffect.magnifier = new VideoEffects.Magnifier();
            }
            // Clamps the effect to end at the track end, e.g. track 10,000,000, start 8,000,000
            // and duration 3,000,000 give 2,000,000.
            if (startTime + duration > getVideoTrack().getDuration()) {
                duration = getVideoTrack().getDuration() - startTime;
            }

            if(item.type > -1000) {
                // Type 3 maps to shader, 2 to video, 1 to image and any other remote type to
                // frame; only image and frame go on to derive their length from a frame list.
                switch (item.type) {
                    case 3:
                        currentEffect.getRemoteEffect().type = RemoteEffects.Type.shader;
                        break;
                    case 2:
                        currentEffect.getRemoteEffect().type = RemoteEffects.Type.video;
                        break;
                    default:
                        if (item.type == 1) {
                            currentEffect.getRemoteEffect().type = RemoteEffects.Type.image;
                        } else {
                            currentEffect.getRemoteEffect().type = RemoteEffects.Type.frame;
                        }
                        RemoteEffects.ImageFrameInfo info = EffectInfoLoader.loadImageFrameInfo(localRemoteAssetPath);
                        if(info != null && info.getImages() != null && !info.getImages().isEmpty()){
                            List<String> images = info.getImages();
                            int fps = info.getFps() <= 0 ? 15 : info.getFps();
                            // Frame sequences last frame count × frame time, with 15 fps when no
                            // positive fps is given. Frame time is truncated before multiplying.
                            // This runs after the track-end clamp, so the clamp is applied
                            // again here.
                            duration = (long) (1.0f / fps * microsecondUnit) * images.size();
                            if (startTime + duration > getVideoTrack().getDuration()) {
                                duration = getVideoTrack().getDuration() - startTime;
                            }
                        }
                        break;
                }
            }
            // The final duration goes on the effect's range before it is applied, and the preview
            // plays exactly that span.
            t.setDuration(duration);
            getTimelineController().applyEffect(currentEffect, false);
            getEventBus().post(new PreviewTimelineEvent(startTime, duration));
            // The host hears of each applied pick at once; onEffectChanged comes only on confirm.
            if(editTarget != null) {
                ((EffectCallback) editTarget).onEffectCommitted(currentEffect);
            }
        }catch (Exception e){
            Logger.error(TAG, e);
        }
    }


    /**
     * Host contract: onEffectCommitted after each effect is placed, onEffectChanged with the
     * current effect when the panel is confirmed.
     */
    public interface EffectCallback extends EditorListener {
        void onEffectChanged(VideoEffects currentEffect);

        void onEffectCommitted(VideoEffects currentEffect);
    }

}
