/*
 * Builds the personal-center screen. A header shows login state, avatar and VIP status, and a
 * tabbed ViewPager, set up through MineHelper, holds the draft and collection pages.
 * refreshUserInfo redraws the header from userManager and decides whether the edit toggle is
 * shown; it runs on every onResume and on pay, login and draft-refresh events. The edit toggle
 * keeps its next mode in tvEdit's tag, which initData sets to true, and passes that mode to the
 * first page in MineHelper's list. Views are bound by ButterKnife in onCreateView and released in
 * onDestroyView, so the view fields are only usable between those two calls.
 */
package com.aldatro.video.ui.fragments.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.AllTemplateBean;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshDrafts;
import com.aldatro.video.model.RefreshLoginSuccessRelatedViewEvent;
import com.aldatro.video.model.RefreshPaySuccessRelatedViewEvent;
import com.aldatro.video.ui.editor.view.DraftsListFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import log.Logger;

import com.alibaba.android.arouter.launcher.ARouter;

import util.StatusBarUtils;

import util2.StringUtils;

import app.editor2.ViewUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Suppresses the lint warning about switching on R.id values, which onViewClick does.
 */
@SuppressLint("NonConstantResourceId")
public class MineFragment extends JFTBaseFragment {

    @BindView(R.id.iv_setting)
    ImageView ivSetting;

    @BindView(R.id.iv_vip_logo)
    ImageView ivVipLogo;

    @BindView(R.id.riv_wx)
    ImageView rivWx;

    @BindView(R.id.iv_head_default)
    ImageView ivHeadDefault;

    @BindView(R.id.tv_login)
    TextView tvLogin;

    @BindView(R.id.tv_vip_tips)
    TextView tvVipTips;

    @BindView(R.id.tv_vip_title)
    TextView tvVipTitle;

    @BindView(R.id.ll_vip)
    LinearLayout llVip;

    @BindView(R.id.viewpagertab)
    SmartTabLayout viewpagertab;
    @BindView(R.id.tv_edit)
    TextView tvEdit;

    @BindView(R.id.viewpager)
    ViewPager viewpager;

    private Unbinder unbinder;

    @Override
    public View createContentView() {
        // Inflated with a null parent, so the root's layout_ attributes from the XML are not
        // resolved against a container here.
        return getLayoutInflater().inflate(R.layout.fragment_home_mine, null);
    }

    /**
     * Drops template items of type 6 and tells whether any items are left.
     */
    private boolean hiddenTempDetailItems() {
        // Loads the templateAllItem entry through the application's prefs on every call, so the
        // answer reflects what is stored at that moment.
        AllTemplateBean allTemplateBean = JFTBaseApplication.instance.getPrefs().getObject("templateAllItem", AllTemplateBean.class);
        if (allTemplateBean == null) {
            return false;
        }
        // A null or empty item list counts as nothing left, which keeps the edit toggle hidden.
        if (allTemplateBean.items == null || allTemplateBean.items.isEmpty()){
            return false;
        }
        // Iterator.remove lets items be dropped while walking the list without a
        // ConcurrentModificationException. For example, types [1, 6, 3] leave [1, 3] and the
        // method returns true, while [6, 6] leaves an empty list and it returns false.
        Iterator<AllTemplateBean.TemplateItem> items = allTemplateBean.items.iterator();
        while (items.hasNext()) {
            AllTemplateBean.TemplateItem templateItem = items.next();
            if (templateItem.type == 6) {
                items.remove();
            }
        }
        return !allTemplateBean.items.isEmpty();
    }

    /**
     * The tag holds the mode to apply on this tap, not the current mode. Starting from the true
     * set in initData, the first tap puts the drafts page in edit mode, stores false and shows the
     * cancel label; the second tap leaves edit mode, stores true and shows the edit label again.
     */
    private void toggleEdit(View view) {
        try {
            // The unboxing cast fails if the tag is unset or is not a Boolean; the catch then logs
            // the error and leaves the page and the label unchanged.
            boolean isEditModel = (boolean) tvEdit.getTag();
            // Relies on index 0 of MineHelper's list being the DraftsListFragment that
            // MineHelper.init adds first; a different order or a null list ends in the catch.
            DraftsListFragment dtat = (DraftsListFragment) MineHelper.getInstance().getFragments().get(0);
            dtat.setEditMode(isEditModel);
            tvEdit.setTag(!isEditModel);
            if (isEditModel) {
                tvEdit.setText("取消");
            } else {
                tvEdit.setText("编辑");
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Redraws the header and VIP area from userManager; an empty user id is treated as logged out.
     */
    private void refreshUserInfo() {
        // Without a user manager nothing is redrawn, including the edit toggle.
        if (userManager == null) {
            return;
        }
        if (TextUtils.isEmpty(userManager.getUserId())) {
            tvLogin.setText("点击登录");
            tvLogin.setEnabled(true);
            ivHeadDefault.setVisibility(View.VISIBLE);
            rivWx.setImageResource(-1);
            tvVipTips.setText("升级VIP，获取更多特权服务");
        } else {
            ivHeadDefault.setVisibility(View.GONE);
            tvLogin.setText("" + userManager.getNickName());
            String openId = userManager.getOpenId();
            if (!StringUtils.isEmpty(openId)) {
                // Only ids longer than six characters add a suffix: an id abcdefghij gives
                // "nickname (efghij)", while a six-character id adds nothing.
                if (openId.length() > 6) {
                    String openIdTail = openId.substring(openId.length() - 6);
                    tvLogin.setText(tvLogin.getText() + " (" + openIdTail + ")");
                }
            }
            // Disabled once logged in, so the name no longer acts as a login button.
            tvLogin.setEnabled(false);
            loadImage(rivWx, userManager.getAvatarUrl());
        }
        // Lifetime status is read from the application's user manager and takes precedence over
        // the plain VIP message, while isVip alone drives the logo, the title and the VIP row.
        ivVipLogo.setVisibility(userManager.isVip() ? View.VISIBLE : View.GONE);
        if (JFTBaseApplication.instance.getUserManager().isLifetimeVip()) {
            tvVipTips.setText("您已是终身VIP用户，享有终身VIP服务");
        } else {
            tvVipTips.setText(!userManager.isVip() ? "升级VIP，获取更多特权服务" : "您已是VIP用户，享有相关的特权服务");
        }
        if (userManager.isVip()) {
            tvVipTitle.setText("剪影VIP用户");
        } else {
            tvVipTitle.setText("剪影用户");
        }
        // Disabled for VIP users, so the VIP row no longer reaches the purchase call in
        // onViewClick.
        llVip.setEnabled(!userManager.isVip());

        // The edit toggle is shown only on the first page and only when template items other than
        // type 6 remain. The page-change listener in initData applies the same rule when the user
        // swipes.
        int currentPosition = viewpager.getCurrentItem();
        if (currentPosition == 0 && hiddenTempDetailItems()) {
            tvEdit.setVisibility(View.VISIBLE);
        } else {
            tvEdit.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so login or VIP changes made elsewhere show up here.
        refreshUserInfo();
    }

    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        // All three event types lead to the same full refresh.
        if (event instanceof RefreshPaySuccessRelatedViewEvent) {
            refreshUserInfo();
        } else if (event instanceof RefreshLoginSuccessRelatedViewEvent) {
            refreshUserInfo();
        } else if (event instanceof RefreshDrafts) {
            refreshUserInfo();
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to each page so that whichever page started the request can handle
        // it. Before MineHelper.init has run the list is null and nothing is forwarded.
        List<JFTBaseFragment> fragmentList = MineHelper.getInstance().getFragments();
        if (fragmentList == null) {
            return;
        }
        for (JFTBaseFragment item : fragmentList) {
            item.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The Unbinder is kept so onDestroyView can release the bound views and their listeners.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view fields and click listeners. A second call throws, because the binding's
        // target is already cleared.
        unbinder.unbind();
    }

    @Override
    public void initData() {
        super.initData();

        // Creates the three pages and links them to the tab strip. It must run before toggleEdit
        // or onActivityResult read MineHelper's list.
        MineHelper.getInstance().init(MineFragment.this, viewpagertab, viewpager);
        ViewUtils.addClickEffect(tvEdit);
        // Swiping rechecks template items the same way refreshUserInfo does.
        viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == 0 && hiddenTempDetailItems()) {
                    //显示
                    tvEdit.setVisibility(View.VISIBLE);
                } else {
                    //隐藏
                    tvEdit.setVisibility(View.GONE);
                }
            }
        });

        // The initial tag of true means the first tap on the edit label enters edit mode;
        // toggleEdit needs this tag to be a Boolean.
        tvEdit.setTag(true);
        // Wired in code because the binding class gives tvEdit a field but no click listener.
        tvEdit.setOnClickListener((view) -> toggleEdit(view));
    }

    /**
     * Receives taps from the settings icon, the VIP row, the login text, the avatar and the report
     * view, all wired by MineFragment_ViewBinding. The cast assumes the host activity is a
     * JFTBaseActivity.
     */
    @OnClick
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        JFTBaseActivity activity = (JFTBaseActivity) getActivity();
        switch (view.getId()) {
            case R.id.iv_setting:
                ARouter.getInstance().build("/ui/other/SettingActivity").navigation();
                break;
            case R.id.ll_vip:
                // The null check covers taps that arrive while the fragment has no activity.
                if (activity != null) {
                    activity.showVipPurchase("个人中心");
                }
                break;
            case R.id.tv_login:
            // The name text and the avatar share one login action.
            case R.id.riv_wx:
                if (activity != null) {
                    activity.login(false);
                }
                break;
            case R.id.iv_report:
                ARouter.getInstance().build("/ui/other/FeedbackActivity").withInt("type_suggestion", 1).navigation();
                break;
        }
    }
}
