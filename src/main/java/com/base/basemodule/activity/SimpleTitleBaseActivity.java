/*
 * Activity base that installs a shared frame holding a status bar spacer, an app bar with back,
 * title and right-side views, and a content area, then places each subclass layout inside that
 * area. onCreate sets the frame, and the setContentView overrides add content into its ll_content
 * container rather than replacing the frame. The title-bar views are looked up in initViews, which
 * runs on the first onResume, so the title and right-side helpers need that to have happened
 * first. The back views finish the activity, and each dialog dismissal runs the onProgressHidden
 * hook first.
 */
package com.base.basemodule.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;


import com.base.basemodule.MarqueeTextView;
import com.base.basemodule.R;

import app.util.DisplayUtils;

import util.KeyboardUtils;

public class SimpleTitleBaseActivity extends BaseAbstractActivity {

	private LinearLayout backLayout;
	private ImageView statusBarView;
	private TextView leftTextView, rightTextView;
	private ImageView titleIcon, rightImageView, leftImageView;
	private View redDotView, dividerView;
	private RelativeLayout appbarLayout, mainBgLayout;
    RelativeLayout rightLayout;
	private MarqueeTextView titleView;
	private RelativeLayout titleLayout;
	private FrameLayout contentLayout;

	private void setStatusBarStyle(boolean isLight) {
		// SDK 23 and above only; on older levels the spacer always gets the drawable background.
		if (Build.VERSION.SDK_INT >= 23) {
			if (isLight) {
				// The light style asks for dark status bar icons and gives the spacer a white
				// background; otherwise the spacer uses the top drawable.
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
				statusBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.color_white));
			} else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
				statusBarView.setBackgroundResource(R.drawable.rectangle_first_pager_top_bg);
			}
		} else {
			statusBarView.setBackgroundResource(R.drawable.rectangle_first_pager_top_bg);
		}
	}

	/**
	 * Sizes the spacer to the status bar height so content below it starts under the system bar in
	 * the fullscreen layout set by the base onCreate.
	 */
	private void showStatusBar() {
		statusBarView.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statusBarView.getLayoutParams();
		layoutParams.height = getStatusBarHeight();
		statusBarView.setLayoutParams(layoutParams);
		setStatusBarStyle(true);
	}
	/**
	 * 隐藏红点
	 */
	public void hideRedDot() {
		redDotView.setVisibility(View.GONE);
	}

	/**
	 * 隐藏右侧文字
	 */
	protected void hideRightText() {
		if (rightTextView != null) {
			rightTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing before initViews has run; true keeps the spacer visible when
	 * isImmersiveStatusBar is true, and false always hides it.
	 */
	public void hideTitleBar(boolean hideStatusBar) {
		if (null != titleLayout) {
			titleLayout.setVisibility(View.GONE);
			appbarLayout.setVisibility(View.GONE);
			statusBarView.setVisibility(hideStatusBar ? (isImmersiveStatusBar() ? View.VISIBLE : View.GONE) : View.GONE);
		}
	}

	/**
	 * Also hides rightLayout, which showRightImage makes visible, so the text and the image area
	 * are not shown together.
	 */
	protected TextView showRightTextColor(int colorID) {
		rightTextView.setVisibility(View.VISIBLE);
        rightLayout.setVisibility(View.GONE);
		rightTextView.setTextColor(ContextCompat.getColor(this, colorID));
		return rightTextView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.setContentView installs the frame itself; subclasses must call setContentView
		// after this so their layout lands in ll_content.
		super.setContentView(R.layout.simple_title_base_activity);
	}

	protected TextView showRightText(String text) {
		rightTextView.setVisibility(View.VISIBLE);
        rightLayout.setVisibility(View.GONE);
		// String concatenation turns a null argument into the text null.
		rightTextView.setText("" + text);
		return rightTextView;
	}

	@Override
	public void onResponse(Object object) {
		super.onResponse(object);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity's onTouchEvent only sees touches that no view consumed, so tapping empty
		// space closes the keyboard.
		KeyboardUtils.hideKeyboard(this);
		return super.onTouchEvent(event);
	}

	public TextView setTitle(String text) {
		// Hides the title icon so the text and the icon are not both shown.
		if (titleIcon != null) {
			titleIcon.setVisibility(View.GONE);
		}
		titleView.setVisibility(View.VISIBLE);
		titleView.setText("" + text);
		return titleView;
	}

	protected void setTitleBarColor(int color) {
		if (appbarLayout != null) {
			// Takes a color resource id, not a color value.
			appbarLayout.setBackgroundColor(getResources().getColor(color));
		}
	}

	public TextView setTitleTextColor(int colorID) {
		if (titleIcon != null) {
			titleIcon.setVisibility(View.GONE);
		}
		titleView.setVisibility(View.VISIBLE);
		titleView.setTextColor(ContextCompat.getColor(this, colorID));
		return titleView;
	}

	protected void setStatusBarColor(int colorID) {
		if (statusBarView != null) {
			statusBarView.setVisibility(View.VISIBLE);
			statusBarView.setBackgroundColor(ContextCompat.getColor(this, colorID));
		}
	}

	protected ImageView getLeftImageView() {
		return leftImageView;
	}

	protected ImageView getRightImageView() {
		return rightImageView;
	}

	/**
	 * 显示右侧图片
	 */
	protected ImageView showRightImage(int id) {
		rightLayout.setVisibility(View.VISIBLE);
        rightImageView.setVisibility(View.VISIBLE);
		rightImageView.setImageResource(id);
		return rightImageView;
	}

	protected TextView getRightTextView() {
		return rightTextView;
	}

	public int getStatusBarHeight() {
		return DisplayUtils.statusBarHeight(this);
	}

	@Override
	public void setContentView(int layout) {
		// The container is looked up on each call; the layout is inflated without a parent and
		// given MATCH_PARENT in place of its root's own layout params.
		contentLayout = (FrameLayout) findViewById(R.id.ll_content);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layout, null);
		v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		contentLayout.addView(v);
	}

	@Override
	public void setContentView(View contentView) {
		contentLayout = (FrameLayout) findViewById(R.id.ll_content);
		contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		contentLayout.addView(contentView);
	}

	@Override
	public void setContentView(View contentView, ViewGroup.LayoutParams params) {
		// In this form, the caller's layout params are kept as given.
		contentLayout = (FrameLayout) findViewById(R.id.ll_content);
		contentView.setLayoutParams(params);
		contentLayout.addView(contentView);
	}

	@Override
	public void initLoading() {
		// Calls super first for the inflater and dialog; init has already run initViews, so the
		// back views exist when their listeners are attached.
		super.initLoading();
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		leftTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		leftImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

    }

	@Override
	public void initViews(View... views) {
		super.initViews(views);
		mainBgLayout = (RelativeLayout) findViewById(R.id.main_bg);
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		appbarLayout = (RelativeLayout) findViewById(R.id.appbar_layout);
		statusBarView = (ImageView) findViewById(R.id.statusbar);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		titleIcon = (ImageView) findViewById(R.id.iv_title);
		rightTextView = (TextView) findViewById(R.id.tv_right);
		leftTextView = (TextView) findViewById(R.id.tv_left);
		rightImageView = (ImageView) findViewById(R.id.iv_right);
		leftImageView = (ImageView) findViewById(R.id.iv_left);
		titleView = (MarqueeTextView) findViewById(R.id.tv_title);
		dividerView = findViewById(R.id.view);
		// The divider and the red dot both start hidden.
		dividerView.setVisibility(View.GONE);

		redDotView = findViewById(R.id.redView);
        rightLayout = findViewById(R.id.relativeRight);
		hideRedDot();
		if (isImmersiveStatusBar()) {
			showStatusBar();
		} else {
			statusBarView.setVisibility(View.GONE);
		}

	}

	@Override
	public Dialog showProgressDialog() {
		return super.showProgressDialog();
	}

	@Override
	public Dialog dismissProgressDialog() {
		// The hook runs before the base dismissal each time, including the dismissals triggered by
		// onResponse and onErrorResponse.
		onProgressHidden();
		return super.dismissProgressDialog();
	}

	@Override
	public void showErrorView(ErrorType type) {

	}

	@Override
	public void showLoading() {

	}

	@Override
	public void hideLoading() {

	}

	public void onProgressHidden() {
	}
}
