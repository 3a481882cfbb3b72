/*
 * Hosts the material library as a tabbed view pager with one page per material category, built
 * from a group list fetched from the server. initListeners requests the groups. onSuccess passes
 * them to TemplateHelper, which builds the tab fragments with this fragment as their event
 * handler. onHiddenChanged retries while no group list has arrived. Picker events from the child
 * pages are relayed unchanged to the host's selectListener, and the search button asks
 * tabSwitchListener to switch pages.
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

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.widget.RecyclerPreloadView;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.MaterialVideoGroupBean;
import com.aldatro.video.ui.fragments.template.TemplateHelper;
import com.aldatro.video.ui.picselect.adapter.MyCustomPictureImageGridAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import audio.task.MaterialVideoPresenter;
import org.greenrobot.eventbus.EventBus;
import listener.MaterialVideoListener;
import listener.PicSelectEventHandler;
import log.Logger;
import app.model.ApiResponse;
import request.RequestParams;
import util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class MaterialLibFragment extends JFTBaseFragment implements PicSelectEventHandler, MaterialVideoListener {
    private Unbinder unbinder;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.viewpagertab)
    SmartTabLayout viewpagertab;
    protected PictureSelectionConfig selectionConfig;
    /**
     * Stays null until a group response succeeds; while it is null, showing the fragment requests
     * the groups again.
     */
    private MaterialVideoGroupBean videoGroup;
    /**
     * The adapter most recently reported by a child page, kept so it can be sent to the host again
     * when this fragment is shown.
     */
    protected MyCustomPictureImageGridAdapter imageAdapter;
    public PicSelectEventHandler selectListener;
    private MaterialVideoListener tabSwitchListener;
    /**
     * Filled by TemplateHelper and cleared on every group response, so a repeated response does
     * not add a second set of tabs.
     */
    List<JFTBaseFragment> fragments = new ArrayList<>();

    /**
     * Only the selection config is stored; the categories come later from the group request.
     */
    public static MaterialLibFragment newInstance(PictureSelectionConfig selectionConfig) {
        Bundle args = new Bundle();
        args.putSerializable("config", selectionConfig);
        MaterialLibFragment fragment = new MaterialLibFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        selectionConfig = (PictureSelectionConfig) getArguments().getSerializable("config");
    }

    @Override
    public View createContentView() {
        return null;
    }

    @Override
    public void initViews(View... views) {
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public void onRecyclerView(RecyclerPreloadView recyclerView) {
        if (selectListener != null) {
            selectListener.onRecyclerView(recyclerView);
        }
    }

    @Override
    public void onSuccess(ApiResponse response) {
        super.onSuccess(response);
        try {
            if (response instanceof MaterialVideoGroupBean) {
                videoGroup = (MaterialVideoGroupBean) response;
                fragments.clear();
                TemplateHelper.getInstance().setupVideoTabs(selectionConfig, fragments, this, viewpagertab, viewpager, videoGroup);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }


    @Override
    public void switchPage(int page, int index) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = getLayoutInflater().inflate(R.layout.fragment_material_select, null);
        unbinder = ButterKnife.bind(this, root);
        presenter = new MaterialVideoPresenter(this);
        userManager = JFTBaseApplication.instance.getUserManager();
        getBaseActivity().setCacheManager(JFTBaseApplication.instance.getPrefs());
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (selectListener != null && imageAdapter != null) {
                selectListener.onAdapterChanged(imageAdapter);
            }
            if (videoGroup == null) {
                presenter.requestMaterialGroups(new RequestParams(false,  true,this));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    @OnClick
    public void onViewClick(View v) {
        super.onViewClick(v);
        if (v.getId() == R.id.tv_search) {//搜索按钮
            if (tabSwitchListener != null) {
                tabSwitchListener.switchPage(4, 0);
            }
        }
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void initListeners() {
        super.initListeners();
        presenter.requestMaterialGroups(new RequestParams(false, true,this));
    }

    public void reloadFragments() {
        // Every entry is cast to MaterialVideoLibFragment, so the list must hold only that type,
        // or this throws ClassCastException.
        for (JFTBaseFragment fragment : fragments) {
            ((MaterialVideoLibFragment) fragment).refreshAdapter();
        }
    }

    @Override
    public void onAdapterChanged(MyCustomPictureImageGridAdapter adapter) {
        this.imageAdapter = adapter;
        if (selectListener != null) {
            selectListener.onAdapterChanged(adapter);
        }
    }

    @Override
    public void onEmptyView(TextView tvEmpty) {
        if (selectListener != null) {
            selectListener.onEmptyView(tvEmpty);
        }
    }

    @Override
    public void onSelectionChanged(List<LocalMedia> selectionMedias) {
        if (selectListener != null) {
            selectListener.onSelectionChanged(selectionMedias);
        }
    }

    @Override
    public void onMediaClick(LocalMedia media, int position) {
        if (selectListener != null) {
            selectListener.onMediaClick(media, position);
        }
    }

    @Override
    public void onTakePhoto() {


    }

    @Override
    public void onTabSelected(int position) {

    }

    public void setTabSwitchListener(MaterialVideoListener tabSwitchListener) {
        this.tabSwitchListener = tabSwitchListener;
    }

    /**
     * The handler that receives every relayed child event; while it is unset, those events are
     * dropped.
     */
    public void setOnHandlePicSelectFragmentEvent(PicSelectEventHandler selectListener) {
        this.selectListener = selectListener;
    }
}
