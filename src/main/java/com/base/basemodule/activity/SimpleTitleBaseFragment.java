/*
 * Fragment base that puts the subclass's content view into a shared frame with a status bar spacer
 * and manages that spacer. onCreateView builds rootView and inserts the result of
 * createContentView. initViews, called on the first onResume, then finds the spacer, runs
 * onViewsReady, sizes or hides the spacer, and calls the title and status bar hooks.
 * BaseAbstractActivity calls showLoading, onLoadSuccess, showErrorView and dismissProgressDialog
 * on this fragment when it is a request's listener.
 */
package com.base.basemodule.activity;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;


import com.base.basemodule.R;

import app.util.DisplayUtils;

public abstract class SimpleTitleBaseFragment extends BaseFragment {

    protected View rootView;

    private RelativeLayout mainBgLayout;
    private ImageView statusBarView;
    private FrameLayout contentLayout;

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        // Needs rootView, so this relies on onCreateView having run before the first onResume.
        mainBgLayout = (RelativeLayout) rootView.findViewById(R.id.main_bg);
        statusBarView = (ImageView) rootView.findViewById(R.id.statusbar);
        onViewsReady();
        // The host activity decides whether the spacer is shown.
        if (getBaseActivity().isImmersiveStatusBar()) {
            showStatusBar();
        } else {
            statusBarView.setVisibility(View.GONE);
        }
        initTitleLayout();
    }

    public void setStatusBarStyle(boolean isLight) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (isLight) {
                getBaseActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                statusBarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_white));
            } else {
                getBaseActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                statusBarView.setBackgroundResource(R.drawable.rectangle_first_pager_top_bg);
            }
        } else {
            statusBarView.setBackgroundResource(R.drawable.rectangle_first_pager_top_bg);
        }
    }

    public void showStatusBar() {
        statusBarView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statusBarView.getLayoutParams();
        // The height comes from the host activity; the cast holds only while the spacer's parent
        // is a RelativeLayout.
        layoutParams.height = DisplayUtils.statusBarHeight(getActivity());
        statusBarView.setLayoutParams(layoutParams);
        setStatusBarStyle(true);
    }
    protected void onTitleStyleChanged(int style) {
    }

    /**
     * The title bar hook runs before the status bar hook, and by default both call the empty
     * setupCommon.
     */
    protected void initTitleLayout() {
        setupTitleBar();
        setupStatusBar();
    }

    private void setupCommon(){

    }
    protected void setupTitleBar() {
        setupCommon();
    }

    protected void setupStatusBar() {
        setupCommon();
    }

    protected void setStatusBarVisible(boolean visible) {
        if (null != statusBarView) {
            // When visible is true, the spacer shows only if the host is immersive; false always
            // hides it.
            statusBarView.setVisibility(visible ? (getBaseActivity().isImmersiveStatusBar() ? View.VISIBLE : View.GONE) : View.GONE);
        }
    }

    protected void setStatusBarBackgroundColor(int colorResourceId) {
        if (null != statusBarView) {
            statusBarView.setBackgroundColor(getResources().getColor(colorResourceId));
        }
    }

    public TextView getTitleView(String title) {
        return null;
    }

    public TextView getTitleViewByColor(int colorRes) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params on the frame's XML root are not applied.
        rootView = inflater.inflate(R.layout.simple_title_base_fragment, null);
        View contentView = createContentView();
        // A null content view leaves the content area empty.
        if (null != contentView) {
            contentLayout = (FrameLayout) rootView.findViewById(R.id.ll_content);
            // A content view that already has a parent is detached first, because addView rejects
            // a child that still has one.
            if (null != contentView.getParent()) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            contentLayout.addView(contentView);
        }
        return rootView;
    }

    public abstract View createContentView();

    public void onViewsReady() {
    }

    public void showErrorView(ErrorType type) {
    }

    public void showLoading() {
    }

    protected void hideLoading() {
    }

    @Override
    public Dialog dismissProgressDialog() {
        // Runs the hook, then dismisses the host activity's dialog through BaseFragment.
        onProgressHidden();
        return super.dismissProgressDialog();
    }


    public void onProgressHidden() {
    }

    /**
     * Called by BaseAbstractActivity.handleResponse after onResponse, when this fragment was the
     * listener of the recorded request.
     */
    public void onLoadSuccess() {
    }
}
