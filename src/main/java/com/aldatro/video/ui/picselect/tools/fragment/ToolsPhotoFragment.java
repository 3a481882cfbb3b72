/*
 * Hosts the photo-picking pager of the tools screen, keeps the paths the user has picked, and
 * starts either the system camera or the create screen. initData sets up a ViewPager holding one
 * ToolsPhotoPhotoFragment page and, 500 ms later, registers this fragment as that page's selection
 * listener. The page then reports picks through onSelectionChanged, which copies them into
 * selectedPaths and updates the count bar. Header clicks change currentTab, and camera results
 * arriving here are forwarded to the page fragments.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.permissions.PermissionChecker;
import com.luck.picture.lib.tools.CameraFileUtils;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.ui.picselect.tools.fragment.create.ToolsPhotoPhotoFragment;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import app.editor2.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import callback.ImageSelectionCallback;


import com.alibaba.android.arouter.launcher.ARouter;

public class ToolsPhotoFragment extends JFTBaseFragment implements ImageSelectionCallback {
    private Unbinder unbinder;
    /**
     * Index of the highlighted tab header: 0 material, 1 photos, 2 camera; updateTabSelection
     * reads it.
     */
    private int currentTab = 1;
    /**
     * Latest list of picked paths, read by the start-create click here and by
     * ToolsSelectPhotoActivity as its result.
     */
    public ArrayList<String> selectedPaths = new ArrayList<String>();


    /**
     * Once this is called, onSelectionChanged always hides the count bar; ToolsSelectPhotoActivity
     * calls it from onCreate.
     */
    public void hideSelectionCount() {
        showSelectionCount = false;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onSelectionChanged(List<String> items) {
        // The list is replaced rather than appended, so it mirrors the page's latest selection.
        // For example, 3 items show the bar with "总共：3", and an empty list hides it.
        selectedPaths.clear();
        selectedPaths.addAll(items);
        if (showSelectionCount) {
            if (items.isEmpty()) {
                flSelected.setVisibility(View.GONE);
            } else {
                flSelected.setVisibility(View.VISIBLE);
                tvTotal.setText("总共：" + items.size());
            }
        } else {
            flSelected.setVisibility(View.GONE);
        }
    }

    // ================== view bindings ==================

    private boolean showSelectionCount = true;

    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.ll_material)
    ViewGroup llMaterial;
    @BindView(R.id.ll_photos)
    ViewGroup llPhotos;
    @BindView(R.id.iv_material)
    View ivMaterial;
    @BindView(R.id.iv_image)
    View ivImage;
    @BindView(R.id.iv_camera)
    View ivCamera;
    @BindView(R.id.ll_camera)
    ViewGroup llCamera;

    @BindView(R.id.fl_selected)
    ViewGroup flSelected;

    @BindView(R.id.tv_start_create)
    TextView tvStartCreate;
    @BindView(R.id.tv_total)
    TextView tvTotal;

    private void initViewPager() {
        FragmentPagerItems pages;
        pages = (FragmentPagerItems.with(getContext()))
                .add(R.string.me_photos, ToolsPhotoPhotoFragment.class)
                .create();
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(5);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentTab = position;
                updateTabSelection();
            }
        });
        viewPager.setCurrentItem(currentTab);
        // selectTab finds the page only after the pager has added it, so the lookup runs 500 ms
        // later. If the page is still absent then, no listener is set and selections are not
        // reported here.
        handler.postDelayed(this::selectFirstTab, 500);
    }

    private void selectFirstTab() {
        selectTab(0);
    }

    /**
     * Highlights only the header and icon for currentTab; any other value, such as 3, clears all
     * six.
     */
    private void updateTabSelection() {
        llMaterial.setSelected(currentTab == 0);
        llPhotos.setSelected(currentTab == 1);
        llCamera.setSelected(currentTab == 2);
        ivMaterial.setSelected(currentTab == 0);
        ivImage.setSelected(currentTab == 1);
        ivCamera.setSelected(currentTab == 2);
    }

    @Override
    public void initData() {
        super.initData();
        initViewPager();
        ViewUtils.addClickEffect(tvStartCreate);
        updateTabSelection();
    }

    @Override
    public void initViews(View... rootView) {
        super.initViews(rootView);
        setTitleBarVisible(false);
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_tools_camera_layout, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    @OnClick({
            R.id.ll_material,
            R.id.ll_photos,
            R.id.ll_camera,
            R.id.tv_start_create,
    })
    public void onViewClick(View view) {
        // ll_camera and tv_start_create leave currentTab unchanged, so the final
        // updateTabSelection keeps the highlight as it was; the early return for an empty
        // selection skips that call.
        super.onViewClick(view);
        int id = view.getId();
        if (id == R.id.ll_material) {
            currentTab = 0;
            viewPager.setCurrentItem(0);
        } else if (id == R.id.ll_photos) {
            currentTab = 1;
            viewPager.setCurrentItem(1);
        } else if (id == R.id.ll_camera) {
            // Without the permission, this click only requests it with request code 2; the camera
            // is not opened on this click.
            if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA)) {
                openCamera();
            } else {
                PermissionChecker.requestPermissions((Activity) getContext(), new String[]
                        {Manifest.permission.CAMERA}, 2);
            }
        } else if (id == R.id.tv_start_create) {
            // An empty selection shows a toast and stops; otherwise the paths go to the create
            // screen under "type_emo_edit_file".
            if (selectedPaths == null || selectedPaths.isEmpty()) {
                showToast("请选择一个素材");
                return;
            }
            ARouter.getInstance().build("/ui/tools/activity_create_emo")
                    .withStringArrayList("type_emo_edit_file", selectedPaths)
                    .navigation();
        }
        updateTabSelection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests started by this fragment, such as the camera's code 909, arrive
        // here. Each page fragment found under its pager tag gets the same call, and missing pages
        // are skipped.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives each
            // page it adds.
            String tag = "android:switcher:" + viewPager.getId() + ":" + i;
            Fragment f = getChildFragmentManager().findFragmentByTag(tag);
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    /**
     * Registers this fragment as the selection listener of the page at index tab, if that page
     * exists and is a ToolsPhotoPhotoFragment; otherwise it does nothing.
     */
    void selectTab(int tab) {
        String tag = "android:switcher:" + viewPager.getId() + ":" + tab;
        Fragment f = getChildFragmentManager().findFragmentByTag(tag);
        if (f instanceof ToolsPhotoPhotoFragment) {
            ToolsPhotoPhotoFragment fragment = (ToolsPhotoPhotoFragment) f;
            fragment.setSelectionListener(this);
        }
    }

    /**
     * 打开相机
     */
    public void openCamera() {
        // 使用系统相机
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Returns without action when no app can take the capture intent or when no output Uri
        // could be created.
        if (cameraIntent.resolveActivity(getContext().getPackageManager()) != null) {
            Uri imageUri = CameraFileUtils.createCameraOutImageUri(getContext(),PictureSelectionConfig.getInstance());
            if (imageUri != null) {
                if (PictureSelectionConfig.getInstance().isCameraAroundState) {
                    cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                }
                // The camera writes the photo to imageUri, and request code 909 brings the result
                // back through onActivityResult.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, 909);
            }
        }
    }
}
