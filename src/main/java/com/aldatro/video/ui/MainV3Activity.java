/*
 * Hosts the app's main screen, where five tab fragments are shown one at a time inside a frame
 * layout and switched by a bottom navigation bar or by jump events. Startup runs through the base
 * class hooks: initLoading builds the fragment list before selecting tab 0. initData and onResume
 * request data whose responses arrive in onLoginResponse, which updates the user manager and may
 * show an update dialog. The stopped flag is set in onStop and onSaveInstanceState and cleared in
 * onCreate, onStart and onResume, and back handling does nothing while it is set. Crop and
 * format-conversion activity results are handled here and then forwarded to every tab fragment.
 */
package com.aldatro.video.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.luck.picture.lib.entity.MediaExtraInfo;
import com.luck.picture.lib.tools.MediaUtils;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.CheckVersionBean;
import com.aldatro.video.model.FFmpegHelper;
import com.aldatro.video.model.JumpEvent;
import com.aldatro.video.model.ProductBean;
import com.aldatro.video.ui.fragments.AI.AIFragment;
import com.aldatro.video.ui.fragments.home.HomeFragment;
import com.aldatro.video.ui.fragments.home.ToolsHomeFragment;
import com.aldatro.video.ui.fragments.mine.MineFragment;
import com.aldatro.video.ui.fragments.template.TemplateTabFragment;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.UpdateDialogFragment;

import app.model.ApiResponse;

import config.ConfigStore;

import app.editor2.ConvertFileManager;
import app.editor2.CropUtils;

import app.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

import media.MediaFileUtils;

import request.RequestParams;

import util.DirDeleter;

import util.IntentImporter;
import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;

import vip.LoginHelper;

/**
 * 主界面Activity。
 */
@Route(path = "/ui/MainV3Activity")
@SuppressLint("NonConstantResourceId")
public class MainV3Activity extends JFTBaseActivity {
    // 底部导航
    @BindView(R.id.main_tabs)
    BottomNavigationView bottomNavigationView;
    @BindView(R.id.ll_frameLayout)
    FrameLayout llFrameLayout;
    private boolean stopped;
    /**
     * Created and shown at most once per activity instance; once set it is never cleared, so later
     * version responses never add a second dialog.
     */
    private UpdateDialogFragment updateDialog;
    /**
     * Index into tabFragments of the fragment now on screen; switchTab reads it as the fragment to
     * hide before overwriting it.
     */
    private int currentTab = 0;
    /**
     * The position in this list is the tab index used by onTabSelected: 0 main, 1 same, 2 ai, 3
     * mine, 4 home (the full tool hub). initFragments fills it in that order.
     */
    private final List<JFTBaseFragment> tabFragments = new ArrayList<>();
    /**
     * Resizes each bottom tab's icon to 23 dp square (69 px at density 3.0) and sets the labels to
     * 11 sp unselected and 12 sp selected. Any exception, such as a tab view lacking one of the
     * label views, is logged and ends the loop, so later tabs keep their default sizes.
     */
    private void adjustTabItems(BottomNavigationView bottomNavigationView) {
        try {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                View iconView = menuView.getChildAt(i).findViewById(com.google.android.material.R.id.icon);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                if(iconView!=null) {
                    ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                    int iconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, metrics);
                    layoutParams.height = iconSizePx;
                    layoutParams.width = iconSizePx;
                    iconView.setLayoutParams(layoutParams);
                }
                TextView smallLabel = menuView.getChildAt(i).findViewById(R.id.smallLabel);
                TextView largeLabel = menuView.getChildAt(i).findViewById(R.id.largeLabel);

// 设置文字大小（单位：sp）
                smallLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); // 未选中状态字体大小
                largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); // 选中状态字体大小
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }
    /**
     * 显示更新弹窗，并处理相关广告和更新信息。
     *
     * @param data 更新检查响应数据
     */

    private void showUpdateDialog(CheckVersionBean.Data data) {
        if (data != null && data.hasNewVersion) {
            Bundle bundle = new Bundle();
            bundle.putString("title", data.title);
            bundle.putString("desc", data.desc);
            if (updateDialog == null) {
                updateDialog = UpdateDialogFragment.newInstance(bundle);
                updateDialog.show(getSupportFragmentManager(), "update");
            }
        }
        //保存广告开关
        if (data != null) {
            // Runs whenever data is present, even without a new version, so the stored ad switch
            // follows every version check response.
            getCacheManager().putBoolean("enableAds", data.enableAds);
        }
    }
    private void setupBottomNavigation() {
        adjustTabItems(bottomNavigationView);

        bottomNavigationView.setOnNavigationItemSelectedListener(this::onTabSelected);

    }

    // 初始化Tab页面
    private void initFragments() {
        tabFragments.add(new ToolsHomeFragment());
        tabFragments.add(new TemplateTabFragment());
        tabFragments.add(new AIFragment());
        tabFragments.add(new MineFragment());
        tabFragments.add(new HomeFragment());
    }

    // Tab 切换逻辑
    private boolean onTabSelected(MenuItem item) {
        // Returning true marks the tapped item as selected. The AI tab is the only case that does
        // not call hideTitleBar, and an unknown id switches nothing but still returns true.
        switch (item.getItemId()) {
            case R.id.tab_main:
                switchTab(0);
                hideTitleBar(false);
                break;
            case R.id.tab_same:
                switchTab(1);
                hideTitleBar(false);
                break;
            case R.id.tab_ai:
                switchTab(2);
                break;
            case R.id.tab_mine:
                switchTab(3);
                hideTitleBar(false);
                break;
            case R.id.tab_home:
                switchTab(4);
                hideTitleBar(false);
                break;
        }
        return true;
    }

    /**
     * 检查插屏广告是否到时间并加载插屏广告。
     */
    private void checkPromotionExpired() {
        // The interstitial loads only when ads are enabled, this is not the first open and the
        // stored time has expired. The current time is then written under the same key that
        // isExpired checks.
        boolean isNoFirstOpen = getCacheManager().getBoolean("isNoFirstOpen");
        boolean isOutOfTime = KeyboardUtils.isExpired("isChaPinOutOfTime");
        if (isAdEnabled() && isNoFirstOpen && isOutOfTime) {
            loadInteractionAd();
            ConfigStore.getInstance().putLong("isChaPinOutOfTime", System.currentTimeMillis());
        }
    }

    /**
     * 清理导出缓存目录。
     */
    private static void clearExportCache() {
        // 清理之前导出的缓存
        String cachePath = MediaFileUtils.getCacheSubDir(JFTBaseApplication.instance, "jy_export_videos");
        // Deletes the whole export cache directory; onCreate runs this on a background thread so
        // startup does not wait for it.
        File path = new File(cachePath);
        DirDeleter.delete(path);
    }

    /**
     * 加载产品列表。
     */
    private void loadProducts() {
        // Skipped silently when activityHelper is null, and exceptions from the request are logged
        // rather than propagated.
        if (activityHelper != null) {
            try {
                activityHelper.loadData(KeyboardUtils.buildParams(this), new RequestParams(false, false, this));
            } catch (Exception e) {
                Logger.error(tag, e);
            }
        }
    }

    /**
     * 切换底部 Tab。
     *
     * @param index 目标 Tab 索引
     */
    private void switchTab(int index) {
        try {
            // On the first call (index 0, currentTab 0) old and target are the same fragment, so
            // it is hidden and then shown in one transaction and ends up visible. An index outside
            // 0..4 throws from get before the assignment, so currentTab stays unchanged and the
            // error is logged. commitAllowingStateLoss lets the switch commit even after state has
            // been saved.
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            JFTBaseFragment target = tabFragments.get(index);
            JFTBaseFragment old = tabFragments.get(currentTab);
            currentTab = index;
            // 先隐藏当前 Fragment
            tx.hide(old);
            // A fragment is attached to ll_frameLayout only the first time it is shown; after that
            // it stays added and is only hidden or shown, keeping its state.
            if (!target.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(target).commitAllowingStateLoss();
                // 首次添加
                tx.add(R.id.ll_frameLayout, target);
            }
            // 再显示
            tx.show(target);
            tx.commitAllowingStateLoss();
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    @Override
    public void initData() {
        // The base setup runs first, then loadProducts; the response is handled in
        // onLoginResponse.
        super.initData();
        loadProducts();
    }

    @Override
    public void initLoading() {
        super.initLoading();
        // initFragments must run before switchTab(0), which reads tabFragments by index and would
        // fail on an empty list.
        initFragments();
        setupBottomNavigation();
        switchTab(0); // 默认进主页
        // 检查插屏广告
        MainHandler.getInstance().postOnMain(this::checkPromotionExpired);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);

    }

    @Override
    public void onLoginResponse(ApiResponse response) {
        super.onLoginResponse(response);
        try {
            // Version responses set the double-confirm and VIP remove-ads flags before the dialog
            // check. A null data field throws here, and the catch logs it, skipping the dialog.
            if (response instanceof CheckVersionBean) {
                CheckVersionBean data_ = (CheckVersionBean) response;
                CheckVersionBean.Data data = data_.data;
                userManager.setDoubleConfirm(data.doubleConfirm);
                userManager.setVipRemoveAdsShown(data.showVipRemoveAds);
                showUpdateDialog(data);
            }
            if ( response instanceof ProductBean) {
                ProductBean data_ = (ProductBean) response;
                if (data_.data != null) {
                    userManager.setProductList(data_.data.productions);
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }


    @Override
    public void handEvent(BaseEvent baseEvent) {
        super.handEvent(baseEvent);
        if (baseEvent instanceof JumpEvent) {
            JumpEvent jumpEvent  = (JumpEvent) baseEvent;
            // Maps the event's tabIndex to a menu item: 3 to mine, 2 to ai, 1 to same, and any
            // other value, including 4, to main. Selecting the item runs onTabSelected, which
            // performs the switch.
            bottomNavigationView.setSelectedItemId(jumpEvent.tabIndex == 3 ? R.id.tab_mine : jumpEvent.tabIndex==2? R.id.tab_ai:jumpEvent.tabIndex == 1 ? R.id.tab_same : R.id.tab_main);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 视频裁剪结果
        if(requestCode == 10021 && resultCode == Activity.RESULT_OK) {

            if(data != null) {
                // Request 10021 is the crop result. The extras are multiplied by the video's pixel
                // size, so they act as fractions: crop_x 0.25 and crop_width 0.5 on a 1920-wide
                // video give x 480 and width 960. Missing extras default to 0.
                float rect_x = data.getFloatExtra("crop_x", 0);
                float rect_y = data.getFloatExtra("crop_y", 0);
                float rect_width = data.getFloatExtra("crop_width", 0);
                float rect_height = data.getFloatExtra("crop_height", 0);
                float crop_rotation = data.getFloatExtra("crop_rotation", 0);
                boolean flip_x = data.getBooleanExtra("crop_flip_X", false);
                boolean flip_y = data.getBooleanExtra("crop_flip_Y", false);
                MediaExtraInfo videoInfo = MediaUtils.getVideoSize(this, CropUtils.Companion.getCurrentPath());
                Rect rect = new Rect(rect_x * videoInfo.getWidth(), rect_y * videoInfo.getHeight(), rect_width * videoInfo.getWidth(), rect_height * videoInfo.getHeight());
                FFmpegHelper.getInstance().doCropVideo(this, CropUtils.Companion.getCurrentPath(), rect, crop_rotation, flip_x, flip_y);
            }
            // Runs for every successful crop result, including one that carries no intent data.
            FileUtil.deleteImgsWithPrefix("crop_img");
        } else if(requestCode == 10010 && resultCode == Activity.RESULT_OK ) {
            // 选择待转换格式的视频
            if(data!=null && data.getData() != null) {
                try {
                    // 获取文件URI和路径
                    Uri videoUri = data.getData();
                    // The URI is turned into a file path before conversion, and a failure in
                    // either step is logged.
                    String filePath = ScreenUtils.getFilePathFromUri(this, videoUri);
                    // 启动转换
                    ConvertFileManager.getInstance().convertToMp4(this, filePath);
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }
        }
        // 逐个传递给子Fragment
        if (tabFragments != null) {
            // Every result, whatever its request code, also reaches all five fragments, including
            // ones never added.
            for (JFTBaseFragment fragment : tabFragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While stopped, back presses are dropped, so no navigation happens after state is saved.
        if (!stopped) {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_v3);
        ButterKnife.bind(this);
        stopped = false;
        // Called here and again on every onResume.
        IntentImporter.handleViewIntent(this);
        MainHandler.getInstance().runInBackground(MainV3Activity::clearExportCache);
        LoginHelper.getInstance().onActivityStart(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        try {
            // While stopped, every key is consumed and ignored. The back key calls exit() and
            // returns false, leaving the event unconsumed, and other keys also return false.
            if (stopped) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                exit();
                return false;
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // When ads are disabled, the same request as loadProducts is repeated on every resume,
            // and exceptions are logged.
            if (!isAdEnabled()) {
                activityHelper.loadData(KeyboardUtils.buildParams(this), new RequestParams(false, false, this));
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        stopped = false;
        IntentImporter.handleViewIntent(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the activity stopped once state is saved, so onBackPressed and onKeyDown stop
        // acting until onStart or onResume clears the flag.
        stopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }
}
