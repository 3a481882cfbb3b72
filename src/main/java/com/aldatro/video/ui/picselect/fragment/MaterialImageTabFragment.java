/*
 * Hosts the image-material categories as tabs in a ViewPager: initListeners requests the group
 * list, and on success TemplateHelper builds the child fragments from it into the fragments list
 * and binds them to the tab strip. The fragment also acts as the PicSelectEventHandler for those
 * children and relays each event (adapter change, recycler, empty view, selection, media click) up
 * to its own handler when one is set. The last reported adapter is kept so it can be re-announced
 * when the fragment is shown again, and a missing group list is requested again at that point.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.widget.RecyclerPreloadView;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.MaterialVideoGroupBean;
import com.aldatro.video.ui.fragments.template.TemplateHelper;
import com.aldatro.video.ui.picselect.adapter.MyCustomPictureImageGridAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import audio.task.MaterialVideoPresenter;

import app.ui.tools.ActivityResponseListener;

import request.RequestParams;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import util.StatusBarUtils;

import listener.PicSelectEventHandler;
import listener.MaterialVideoListener;

public class MaterialImageTabFragment extends JFTBaseFragment implements PicSelectEventHandler, MaterialVideoListener {

    private Unbinder unbinder;
    /**
     * Null until the group request succeeds; onHiddenChanged uses that to retry loading.
     */
    private MaterialVideoGroupBean videoGroup;
    protected PictureSelectionConfig selectionConfig;

    @BindView(R.id.viewpagertab)
    SmartTabLayout viewpagertab;

    @BindView(R.id.viewpager)
    ViewPager viewpager;
    /**
     * Child pages, cleared and refilled on each successful load; refreshLibraries walks this list.
     */
    List<JFTBaseFragment> fragments = new ArrayList<>();
    /**
     * Latest adapter reported by a child page through onAdapterChanged.
     */
    protected MyCustomPictureImageGridAdapter gridAdapter;
    public PicSelectEventHandler picSelectHandler;
    private MaterialVideoListener tabListener;

    private void loadGroups() {
        // The response listener is built on the host activity, so getActivity() must be a
        // JFTBaseActivity here.
        this.presenter.getMaterialImageGroups(new RequestParams(false, true, new ActivityResponseListener<MaterialVideoGroupBean>((JFTBaseActivity) getActivity()) {
            @Override
            protected void onSuccess(MaterialVideoGroupBean model) {
                MaterialImageTabFragment.this.videoGroup = model;
                // Clearing first means a reload starts from an empty list instead of adding a
                // second set of pages after the old ones.
                MaterialImageTabFragment.this.fragments.clear();
                MaterialImageTabFragment materialImageTabFragment = MaterialImageTabFragment.this;
                TemplateHelper.getInstance().setupImageTabs(materialImageTabFragment.selectionConfig, materialImageTabFragment.fragments, materialImageTabFragment, materialImageTabFragment.viewpagertab, materialImageTabFragment.viewpager, materialImageTabFragment.videoGroup);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
            }
        }));
    }

    public static MaterialImageTabFragment newInstance(PictureSelectionConfig config) {

        Bundle args = new Bundle();
        args.putSerializable("config", config);
        MaterialImageTabFragment fragment = new MaterialImageTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createContentView() {
        return null;
    }

    @Override
    public void initData() {
        super.initData();
        // There is no fallback config here, so getArguments() must be non-null; create the
        // fragment through newInstance.
        this.selectionConfig = (PictureSelectionConfig) getArguments().getSerializable("config");
    }

    @Override
    public void initViews(View... views) {
        setTitleBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Loading starts here, which relies on the presenter created in onCreateView.
        loadGroups();
    }

    @Override
    public void onRecyclerView(RecyclerPreloadView recyclerPreloadView) {
        PicSelectEventHandler picSelectEventHandler = this.picSelectHandler;
        if (picSelectEventHandler != null) {
            picSelectEventHandler.onRecyclerView(recyclerPreloadView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = getLayoutInflater().inflate(R.layout.fragment_material_select, null);
        this.unbinder = ButterKnife.bind(this, inflate);
        this.presenter = new MaterialVideoPresenter(this);
        this.userManager = JFTBaseApplication.instance.getUserManager();
        getBaseActivity().setCacheManager(JFTBaseApplication.instance.getPrefs());
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.unbinder.unbind();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            PicSelectEventHandler picSelectEventHandler = this.picSelectHandler;
            // Re-announces the last child adapter when shown again, so the handler targets this
            // tab's grid rather than another page's.
            if (picSelectEventHandler != null && this.gridAdapter != null) {
                picSelectEventHandler.onAdapterChanged(this.gridAdapter);
            }
            // A failed or never-finished load is retried each time the fragment is shown.
            if (this.videoGroup == null) {
                loadGroups();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    @OnClick
    public void onViewClick(View view) {
        super.onViewClick(view);
        // The search tap does nothing when no tab listener is set.
        if (view.getId() == R.id.tv_search && this.tabListener != null) {
            this.tabListener.switchPage(4, 1);
        }
    }

    @Override
    public void switchPage(int type, int model) {
    }

    @Override
    public void onTakePhoto() {
    }

    @Override
    public void onAdapterChanged(MyCustomPictureImageGridAdapter adapter) {
        this.gridAdapter = adapter;
        PicSelectEventHandler picSelectEventHandler = this.picSelectHandler;
        if (picSelectEventHandler != null) {
            picSelectEventHandler.onAdapterChanged(this.gridAdapter);
        }
    }

    public void refreshLibraries() {
        for (JFTBaseFragment fragment : this.fragments) {
            // Only MaterialImgLibFragment pages, subclasses such as the favourites page included,
            // are refreshed; other page types are skipped.
            if (fragment instanceof MaterialImgLibFragment) {
                ((MaterialImgLibFragment) fragment).notifyAdapterChanged();
            }
        }
    }

    @Override
    public void onEmptyView(TextView view) {
        PicSelectEventHandler picSelectEventHandler = this.picSelectHandler;
        if (picSelectEventHandler != null) {
            picSelectEventHandler.onEmptyView(view);
        }
    }

    public void setOnHandlePicSelectFragmentEvent(PicSelectEventHandler picSelectFragmentEventHandler) {
        this.picSelectHandler = picSelectFragmentEventHandler;
    }

    @Override
    public void onTabSelected(int count) {
    }

    @Override
    public void onSelectionChanged(List<LocalMedia> selectedMedias) {
        PicSelectEventHandler picSelectEventHandler = this.picSelectHandler;
        if (picSelectEventHandler != null) {
            picSelectEventHandler.onSelectionChanged(selectedMedias);
        }
    }

    @Override
    public void onMediaClick(LocalMedia media, int position) {
        PicSelectEventHandler picSelectEventHandler = this.picSelectHandler;
        if (picSelectEventHandler != null) {
            picSelectEventHandler.onMediaClick(media, position);
        }
    }

    public void setTabListener(MaterialVideoListener listener) {
        this.tabListener = listener;
    }

    @Override
    public void onLoadMore() {
    }
}
