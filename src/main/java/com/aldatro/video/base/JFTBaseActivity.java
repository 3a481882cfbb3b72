/*
 * Provides a shared activity base that handles login state, ads, dialogs, permission prompts and
 * touch behaviour for the app's screens. onCreate must run first. It sets userManager, registers
 * the instance on the default EventBus and on a private bus, and creates adNative only when
 * "isAgree" is stored, so every ad loader returns early while adNative is null. The export flow
 * runs through exportVideo, ExportDialogCallback, showRewardAd and AdCloseCallback. These share
 * the exportDialog field and the "isNotFirstExport" and "isOutOfExportTime" store entries. Network
 * replies arrive through onResponse and are filtered by handleResponse before subclasses see
 * onLoginResponse.
 */
package com.aldatro.video.base;

import android.Manifest;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.base.basemodule.activity.SimpleTitleBaseActivity;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshLoginFailRelatedViewEvent;
import com.aldatro.video.model.RefreshLoginSuccessRelatedViewEvent;
import com.aldatro.video.model.RefreshNetworkEvent;
import com.aldatro.video.model.RefreshPaySuccessRelatedViewEvent;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import audio.task.MaterialVideoPresenter;
import audio.task.TextPicker;

import com.alibaba.android.arouter.launcher.ARouter;
import tracker.ActivityTracker;
import config.ConfigStore;
import log.Logger;
import app.model.ApiResponse;
import util2.StringUtils;

import permission.PermissionCallback;
import permission.PermissionRequest;

import util.HashUtils;
import util.LogoutHelper;
import util.StatusBarUtils;
import util.AdSdkInitializer;
import util.KeyboardUtils;
import util.UserSession;
import util.DialogManager;
import util.MainHandler;

import vip.LoginHelper;
import vip.VipManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class JFTBaseActivity extends SimpleTitleBaseActivity {

	/**
	 * Simple class name of the concrete subclass, used as the log tag.
	 */
	public final String tag = getClass().getSimpleName();
	public MaterialVideoPresenter activityHelper;
	public UserSession userManager;
	protected TTAdNative adNative;
	/**
	 * Preloaded reward video. showRewardAd plays it only when it is non-null, the listener clears
	 * it once used, and the next one is loaded straight after.
	 */
	private TTRewardVideoAd rewardVideoAd;
	private ExitInputDialog confirmDialog;
	private long lastClickTime;
	/**
	 * Views made unclickable by avoidDouleClick. restoreClickable re-enables all of them and drops
	 * the list.
	 */
	private ArrayList<View> clickDisabledViews;
	private ExitInputDialog exitConfirmDialog;
	protected LoadingDialog loadingDialog;
	/**
	 * Listeners told about a touch-down outside the focused EditText in dispatchTouchEvent.
	 */
	private List<OutsideTouchListener> touchListeners = new ArrayList<>();
	/**
	 * Private bus kept apart from EventBus.getDefault(). The activity registers on both, so
	 * handEvent receives posts made to either one.
	 */
	private EventBus busRegistrar = new EventBus();

	Dialog currentDialog = null;
	/**
	 * Last focused EditText seen by isTouchOutsideEditText; it loses focus after an outside touch.
	 */
	EditText focusedEditText = null;
	/**
	 * -1 means no click window is open. avoidDouleClick opens one and restoreClickable resets it.
	 */
	private int lastClickId = -1;
	/**
	 * Export name dialog, also read by ExportDialogCallback and AdCloseCallback through
	 * getExportDialog.
	 */
	private ExitInputDialog exportDialog;
	/**
	 * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
	 * always show the toast.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Confirm logs out through LogoutHelper, dismisses the dialog and runs onConfirm. Cancel only
	 * runs onConfirm. setCancelable(false) keeps the dialog up until a button is used.
	 */
	private void showExitDialog(String message, Runnable onConfirm) {
		exitConfirmDialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {

			@Override
			public void cancel() {
				if (onConfirm != null) {
					onConfirm.run();
				}
			}

			@Override
			public void sure(String content) {
				LogoutHelper.logout(JFTBaseActivity.this);
				exitConfirmDialog.dismiss();
				if (onConfirm != null) {
					onConfirm.run();
				}
			}
		}, ExitInputDialog.DialogMode.EXIT, false);
		exitConfirmDialog.setTitleText("").setTipsText(message).setSureText("");
		exitConfirmDialog.setCancelable(false);
		exitConfirmDialog.show();
	}

	/**
	 * Replies whose code is not "1000" go to showErrorResponse. Other replies update the stored
	 * token and then reach onLoginResponse. Any exception on the way is logged, not thrown.
	 */
	private void handleResponse(ApiResponse response) {
		if (response == null) {
			return;
		}
		try {
			if (!"1000".equals(response.code)) {
				showErrorResponse(response);
				return;
			}
			// The token is rewritten only when the reply carries a non-empty one that differs, so
			// a reply without a token never clears the stored one.
			if (!TextUtils.isEmpty(response.userToken) && !userManager.getToken().equals(response.userToken)) {
				userManager.setToken(response.userToken);
			}
			onLoginResponse(response);
		} catch (Exception e) {
			Logger.error(tag, e);
		}
	}

	private String getPermissionTip(String[] permissions) {
		for (String permission : permissions) {
			if (TextUtils.equals(Manifest.permission.CAMERA, permission)) {
				return "";
			} else if (TextUtils.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission) || TextUtils.equals(Manifest.permission.READ_MEDIA_IMAGES, permission)) {
				return "";
			} else if (TextUtils.equals(Manifest.permission.RECORD_AUDIO, permission)) {
				return "";
			}
		}
		return "";
	}

	private String getPermissionTitle(String[] permissions) {
		for (String permission : permissions) {
			if (TextUtils.equals(Manifest.permission.CAMERA, permission)) {
				return "";
			} else if (TextUtils.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission)) {
				return "";
			} else if (TextUtils.equals(Manifest.permission.RECORD_AUDIO, permission)) {
				return "";
			}
		}
		return "";
	}

	/**
	 * Hook for subclasses, called only for replies that passed the code check in handleResponse.
	 */
	public void onLoginResponse(ApiResponse response) {
	}

	/**
	 * Closes any DialogManager dialog. It then toasts the text TextPicker picks from the code and
	 * from StringUtils.firstNonEmpty of desc and msg.
	 */
	private void showErrorResponse(ApiResponse response) {
		DialogManager.getInstance().dismissDialog();
		String errorTips = response.code;
		String errorMessage = StringUtils.firstNonEmpty(response.desc, response.msg);
		errorMessage = TextPicker.pickText(errorTips, errorMessage);
		showToast(errorMessage);
	}

	/**
	 * A payment success runs the same refresh as a login success unless a subclass overrides this.
	 */
	protected void onPaySuccessRefresh() {
		onLoginSuccess();
	}

	protected void onLoginSuccess() {

	}

	/**
	 * Hides the ad close button whenever ads are off. Otherwise true hides it and false shows it:
	 * initLoading passes true before any banner exists, and a rendered banner passes false.
	 */
	private void updateAdCloseVisibility(boolean showAd) {
		View hideAdView = findViewById(R.id.iv_ad_close);
		if (hideAdView != null) {
			if (isAdEnabled()) {
				hideAdView.setVisibility(showAd ? View.GONE : View.VISIBLE);
			} else {
				hideAdView.setVisibility(View.GONE);
			}
		}
	}

	private void clearClickLock() {
		restoreClickable();
	}

	public void onInitComplete() {
	}

	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	private static void hideTwoViews(View viewA, View viewB, View viewC) {
		viewA.setVisibility(View.GONE);
		viewB.setVisibility(View.GONE);
	}

	private static void hideTwoViewsOnClick(View viewA, View viewB, View viewC) {
		viewA.setVisibility(View.GONE);
		viewB.setVisibility(View.GONE);
	}

	private void onBackButtonClick(View view) {
		backPressed(view);
	}

	/**
	 * Dims the view to half opacity while pressed and restores it on release or cancel. Returning
	 * false leaves the event unconsumed, so click handling still runs.
	 */
	private static boolean fadeOnTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				view.setAlpha(0.5f);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.setAlpha(1f);
				break;
			default:
				break;
		}
		return false;
	}

	private void onPermissionRetryClick(View contentView, View permissionView, String message, Runnable onComplete, String[] permissions, View v) {
		requestPermissionOverlay(contentView, permissionView, message, onComplete, permissions);
	}

	/**
	 * Creates the dialog on first use and skips showing it once the activity is finishing.
	 */
	private void showLoadingDialog(TimelineEditHandler.LoadingType type) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		if (!isFinishing()) {
			loadingDialog.showMessage(type.message);
		}
	}

	/**
	 * Disables the view and records it so restoreClickable can re-enable it. The first call opens
	 * a one-second window: it notes the view's id and the time, and schedules clearClickLock. A
	 * repeat on the same id inside that window sets the view's id to 0. A later call on a view
	 * with id 0 gives it back the recorded id.
	 */
	public void avoidDouleClick(View view) {
		if (clickDisabledViews == null) clickDisabledViews = new ArrayList<>();
		view.setClickable(false);
		clickDisabledViews.add(view);
		if (lastClickId == -1) {
			lastClickTime = Calendar.getInstance().getTimeInMillis();
			lastClickId = view.getId();
			handler.postDelayed(this::clearClickLock, 1000l);
			return;
		}
		if (view.getId() == lastClickId) {

			// Example: a first click at t and a second on the same id at t+400 give 400 < 1000, so
			// the id is cleared to 0.
			if (Calendar.getInstance().getTimeInMillis() - lastClickTime < 1000l) {
				view.setId(0);
				return;
			}
		} else if (view.getId() == 0) {

			lastClickTime = SystemClock.elapsedRealtime();
			view.setId(lastClickId);
		}
	}

	private void openVipPageFromAd(View v) {
		showVipPurchase("showAd");

	}

	/**
	 * The overlay is removed on every outcome except a permanent denial. In that case it stays
	 * until the showConfirmDialog dialog is answered. A grant also runs onComplete.
	 */
	private void requestPermissionOverlay(View contentView, View permissionView, String message, Runnable onComplete, String... permissions) {
		PermissionRequest.with(this).permissions(permissions).request(new PermissionCallback() {
			@Override
			public void onPermissionDenied(List<String> permissions, boolean never) {
				if (never) {
					showToast("");
					showConfirmDialog(JFTBaseActivity.this, message, () -> ((ViewGroup) contentView).removeView(permissionView));
				} else {
					((ViewGroup) contentView).removeView(permissionView);
				}
			}

			@Override
			public void onPermissionGranted(List<String> permissions, boolean all) {
				((ViewGroup) contentView).removeView(permissionView);
				if (onComplete != null) {
					onComplete.run();
				}
			}
		});
	}

	/**
	 * Chooses between the naming dialog with a reward ad and an immediate generated name. With ads
	 * off the flag is false. With ads on before the first export it is true. With ads on after an
	 * export it takes KeyboardUtils.isExpired("isOutOfExportTime").
	 */
	public void exportVideo(String codeId, ExportNameCallback callback) {
		boolean outOfExportTimes = ConfigStore.getInstance().getBoolean("isNotFirstExport");
		boolean adEnabled = KeyboardUtils.isExpired("isOutOfExportTime");
		boolean adsAllowed = isAdEnabled();
		if (!adsAllowed || !outOfExportTimes) {
			adEnabled = adsAllowed;
		}
		if (adEnabled) {
			exportDialog = new ExitInputDialog(this, new ExportDialogCallback(this, callback, codeId), ExitInputDialog.DialogMode.EXPORT, adEnabled);
			exportDialog.setUpVipClickListener(this::openVipPageFromAd);
			exportDialog.setSureText(getResources().getString(adEnabled ? R.string.ad_export : R.string.me_output)).setContentHint(getResources().getString(R.string.hint_input_output_name)).setTitleCaption(getResources().getString(R.string.title_output_name));
			exportDialog.show();
		} else {
			if (callback != null) {
				ConfigStore.getInstance().putBoolean("isNotFirstExport", true);
				callback.onExportName(HashUtils.hash(System.currentTimeMillis() + ""));
			}
		}
	}

	@Override
	public Dialog showProgressDialog() {
		postLoadingState(TimelineEditHandler.LoadingType.NONE);
		return null;
	}

	/**
	 * VIP users never get ads; for everyone else the stored "enableAds" flag decides.
	 */
	public boolean isAdEnabled() {
		if (userManager.isVip()) return false;
		return getCacheManager().getBoolean("enableAds");
	}


	@Override
	public Dialog dismissProgressDialog() {
		super.dismissProgressDialog();
		if (currentDialog != null)
			currentDialog.dismiss();
		currentDialog = null;
		dismissLoadingDelayed();
		return currentDialog;
	}

	/**
	 * If ads are off, or no video is preloaded yet, onRewardClosed runs at once so the caller's
	 * flow goes on without an ad. The second case also starts a load for next time. Otherwise the
	 * preloaded video plays with a one-shot listener, and the next one is requested right away.
	 */
	public void showRewardAd(RewardCallback callback, String codeId) {
		if (!isAdEnabled()) {
			if (callback != null) {
				callback.onRewardClosed();
			}
			return;
		}
		if (rewardVideoAd == null) {
			loadRewardVideoIfEnabled(codeId);
			if (callback != null) {
				callback.onRewardClosed();
			}
			return;
		}
		final TTRewardVideoAd.RewardAdInteractionListener adInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
			// Makes onAdClose fire the callback at most once per play; onAdShow resets it.
			boolean callBackTriggered = false;
			boolean rewardShown = false;
			boolean videoCompleted = false;
			@Override
			public void onAdShow() {
				callBackTriggered = false;
			}

			@Override
			public void onAdVideoBarClick() {
				Logger.debug(tag, " onAdVideoBarClick");
			}

			@Override
			public void onAdClose() {
				// onRewardClosed runs only when the video played to the end or the SDK reported a
				// valid reward. A close with neither gives no callback.
				if (callBackTriggered || callback == null) {
					return;
				}
				callBackTriggered = true;
				if (videoCompleted || rewardShown) {
					callback.onRewardClosed();
				}
				rewardVideoAd = null;
				loadRewardVideo(codeId, 1);
			}

			@Override
			public void onVideoComplete() {
				if (callBackTriggered) {
					return;
				}
				if (callback != null) {
					rewardVideoAd = null;
					videoCompleted = true;
				}

			}

			@Override
			public void onVideoError() {

				Logger.debug(tag, " onVideoError");
			}

			@Override
			public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
				// Every verify report calls onRewardVerified, whatever the rewardVerify flag says,
				// before clearing the cached video.
				if (callback != null) {
					callback.onRewardVerified(null);
					rewardVideoAd = null;
				}

			}

			@Override
			public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
				rewardShown = isRewardValid;
				Logger.debug(tag, rewardType + " onRewardArrived");
			}

			@Override
			public void onSkippedVideo() {
				Logger.debug(tag, "onSkippedVideo");
			}
		};
		rewardVideoAd.setRewardAdInteractionListener(adInteractionListener);
		// The listener is attached before the video is shown. The following load replaces
		// rewardVideoAd when its result arrives.
		rewardVideoAd.showRewardVideoAd(this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "Scenes");
		loadRewardVideo(codeId, 1);
	}

	@Override
	public void initLoading() {
		super.initLoading();
		updateAdCloseVisibility(true);
		getLeftImageView().setOnClickListener(this::onBackButtonClick);
	}


	@Override
	public void initViews(View... views) {
		super.initViews(views);
		setTitleBarColor(R.color.contentBackgroundColor);
		setStatusBarColor(R.color.contentBackgroundColor);
	}


	/** Colours the title bar and the status bar spacer above it. */
	public void setTopBarColor(int colorRes) {
		setTitleBarColor(colorRes);
		setStatusBarColor(colorRes);
	}

	/**
	 * Fired from dispatchTouchEvent when a touch-down lands outside the focused EditText.
	 */
	public interface OutsideTouchListener {
		void onOutsideTouch();
	}

	public void addTouchListener(OutsideTouchListener touchListener) {
		touchListeners.add(touchListener);
	}

	/**
	 * Defers the dismissal to the activity's handler instead of running it at once.
	 */
	public void dismissLoadingDelayed() {
		handler.post(this::dismissLoading);
	}

	/**
	 * Logged in means the session holds a non-empty user id.
	 */
	public boolean isLoggedIn() {
		return !(TextUtils.isEmpty(userManager.getUserId()));
	}

	/**
	 * Does nothing when no view was disabled. Otherwise it re-enables every recorded view and
	 * resets lastClickId to -1, so the next click opens a fresh window.
	 */
	public void restoreClickable() {
		if (clickDisabledViews != null) {
			for (View clickDisabledView : clickDisabledViews) {
				clickDisabledView.setClickable(true);
			}
			clickDisabledViews = null;
			lastClickId = -1;
		}
	}

	public void exitApp() {
		JFTBaseApplication.instance.finishAllActivities();
		finish();
	}


	public EventBus getBusRegistrar() {
		return busRegistrar;
	}

	/**
	 * The icon shows only when ads are enabled, and clicking it hides both the icon and the
	 * container.
	 */
	public void setupHidableViews(View iconView, View containerView) {
		if (iconView != null) {
			iconView.setVisibility(isAdEnabled() ? View.VISIBLE : View.GONE);
			iconView.setOnClickListener(v -> hideTwoViewsOnClick(iconView, containerView, v));
		}
	}

	/**
	 * A failure is logged and leaves adNative null, which makes the ad loaders return early.
	 */
	protected void initAdNative() {
		try {
			adNative = AdSdkInitializer.getAdManager().createAdNative(getApplicationContext());
		} catch (Exception e) {
			Logger.error(tag, e);
		}

	}

	public void backPressed(View v) {
		finish();
	}

	/**
	 * Compares the touch point with the field's on-window rectangle using strict bounds, so a
	 * point exactly on an edge counts as outside. Example: left 100 and width 200 give right 300,
	 * so x = 300 is outside. A view that is not an EditText gives false.
	 */
	public boolean isTouchOutsideEditText(View v, MotionEvent ev) {
		boolean ret = false;
		if (v != null && (v instanceof EditText)) {
			focusedEditText = (EditText) v;
			int[] leftTop = {0, 0};
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			ret = !(ev.getX() > left && ev.getX() < right
					&& ev.getY() > top && ev.getY() < bottom);
		}
		return ret;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			//获得当前得到焦点的View
			try {
				View v = getCurrentFocus();
				if (isTouchOutsideEditText(v, ev)) {
					// Hide soft keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm == null) return super.dispatchTouchEvent(ev);
					KeyboardUtils.hideKeyboard(v);
					for (OutsideTouchListener listener : touchListeners) {
						listener.onOutsideTouch();
					}
					if (focusedEditText != null) {
						focusedEditText.clearFocus();
					}
				}
			} catch (Exception e) {
				Logger.error(tag, e);
			}
			return super.dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Two presses within two seconds exit. Example: a press at t shows a toast and records t. A
	 * press at t+1500 gives 1500, not over 2000, so all activities finish and the app is killed. A
	 * press at t+2500 shows the toast again instead.
	 */
	public void exit() {
		if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
			showToast("再按一次退出程序");
			lastBackPressTime = System.currentTimeMillis();
		} else {
			exitApp();
			JFTBaseApplication.instance.killApp();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, com.luck.picture.lib.R.anim.picture_anim_down_out);
	}

	// Always use the default configuration, ignoring system changes such as font scale
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handEvent(BaseEvent event) {
		if (event instanceof RefreshPaySuccessRelatedViewEvent) {
			dismissLoadingDelayed();
			showToast("");
			userManager.setVip(true);
			onPaySuccessRefresh();
		} else if (event instanceof RefreshNetworkEvent) {
			initData();
		} else if (event instanceof RefreshLoginSuccessRelatedViewEvent) {
			dismissLoadingDelayed();
			onLoginSuccess();
		} else if (event instanceof RefreshLoginFailRelatedViewEvent) {
			dismissLoadingDelayed();
		}
	}

	/**
	 * Shows the ad close button only when ads are enabled. Clicking it hides the button and the
	 * given icon.
	 */
	public void hideAd(View iconView) {
		View hideAdView = findViewById(R.id.iv_ad_close);
		if (hideAdView != null) {
			hideAdView.setVisibility(isAdEnabled() ? View.VISIBLE : View.GONE);
			hideAdView.setOnClickListener(v -> hideTwoViews(hideAdView, iconView, v));
		}
	}

	/**
	 * Clears the container, then loads one banner of width by height. The container is refilled
	 * only after rendering succeeds, and a load error leaves it empty. The banner rotates every 30
	 * × 1000 = 30000 ms.
	 */
	public void loadBannerAd(FrameLayout container, String codeId, int width, int height) {
		if (!isAdEnabled()) {
			return;
		}
		if (adNative == null) {
			return;
		}
		container.removeAllViews();
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(codeId) //广告位id
				.setSupportDeepLink(true)
				.setAdCount(1)
				.setExpressViewAcceptedSize(width, height)
				.build();
		adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
			@Override
			public void onError(int i, String s) {
				container.removeAllViews();
			}

			@Override
			public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
				if (list == null || list.size() == 0) {
					return;
				}
				//获取到广告后直接展示
				TTNativeExpressAd mTTAd = list.get(0);
				mTTAd.setSlideIntervalTime(30 * 1000);
				mTTAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {

					@Override
					public void onAdClicked(View view, int i) {
					}

					@Override
					public void onAdShow(View view, int i) {
					}

					@Override
					public void onRenderFail(View view, String s, int i) {
					}

					@Override
					public void onRenderSuccess(View view, float v, float v1) {
						container.removeAllViews();
						container.addView(view);
						// Once a banner is on screen, the close button is shown if ads are
						// enabled.
						updateAdCloseVisibility(false);
					}
				});
				mTTAd.render();
			}
		});
	}

	/**
	 * Both the load and the cached callbacks store the ad in rewardVideoAd, so whichever arrives
	 * last wins. Load errors are toasted only when Logger.enabled is set.
	 */
	private void loadRewardVideo(String codeId, int orientation) {
		if (!isAdEnabled()) {
			return;
		}
		if (adNative == null) {
			return;
		}
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(codeId).setSupportDeepLink(true)
				.setExpressViewAcceptedSize(500, 500)
				.setUserID(userManager.getUserId())
				.setOrientation(orientation)
				.build();
		adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

			@Override
			public void onError(int code, String message) {
				if (Logger.enabled) {
					showToast(message);
				}

			}

			@Override
			public void onRewardVideoCached() {
			}

			@Override
			public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
				rewardVideoAd = ad;
				rewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
					@Override
					public void onIdle() {
					}

					@Override
					public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
					}

					@Override
					public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
					}

					@Override
					public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

					}

					@Override
					public void onDownloadFinished(long totalBytes, String fileName, String appName) {

					}

					@Override
					public void onInstalled(String fileName, String appName) {
					}
				});
			}

			@Override
			public void onRewardVideoCached(TTRewardVideoAd ad) {
				rewardVideoAd = ad;
			}
		});

	}

	/**
	 * Public entry that preloads a reward video with orientation 1.
	 */
	public void loadRewardVideoIfEnabled(String codeId) {
		if (!isAdEnabled()) {
			return;
		}
		loadRewardVideo(codeId, 1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			userManager = JFTBaseApplication.instance.getUserManager();
			activityHelper = new MaterialVideoPresenter(this);
			setCacheManager(JFTBaseApplication.instance.getPrefs());
			EventBus.getDefault().register(this);
			busRegistrar.register(this);
			ARouter.getInstance().inject(this);
			boolean isAgree = getCacheManager().getBoolean("isAgree");
			if (isAgree) {
				initAdNative();
			}
			overridePendingTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0);
			StatusBarUtils.setLightMode(true, this);
			if (TextUtils.isEmpty(KeyboardUtils.getStoredPath(this))) {
				KeyboardUtils.storePath(this, "empty", getFilesDir().getAbsolutePath());
			}
		} catch (Exception e) {
			Logger.error(tag, e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			handler.removeCallbacksAndMessages(null);
			MainHandler.getInstance().removeAllCallbacks();
			EventBus.getDefault().unregister(this);
			busRegistrar.unregister(this);
			super.onDestroy();
		} catch (Exception e) {
		}
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		super.onErrorResponse(volleyError);
		try {
			util.LoadingDialog.dismissCurrent();
			DialogManager.getInstance().dismissDialog();
		} catch (Exception e) {
			Logger.error(tag, e);
		}

	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			MobclickAgent.onPause(this);
			if (DialogManager.getInstance().isDismissed())
				DialogManager.getInstance().dismissDialog();
		} catch (Exception e) {
			Logger.error(tag, e);
		}
	}

	@Override
	public void onResponse(Object response) {
		super.onResponse(response);
		if (response instanceof ApiResponse) {
			handleResponse((ApiResponse) response);
		}

	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			MobclickAgent.onResume(this);
			restoreClickable();
		} catch (Exception e) {
			Logger.error(tag, e);
		}

	}

	public void onTouchListener(View ll) {
		// Gives the view a pressed fade through fadeOnTouch without blocking its clicks.
		ll.setOnTouchListener((v, event) -> fadeOnTouch(v, event));
	}

	@Override
	public void onViewClick(View view) {
		super.onViewClick(view);
		avoidDouleClick(view);
		ActivityTracker.track(this);
	}

	/**
	 * Without forceLogin, a logged-in user is left alone. The waiting dialog is shown only for a
	 * user not yet logged in, and then LoginHelper performs the login.
	 */
	public void login(boolean forceLogin) {
		if (!forceLogin && isLoggedIn()) {
			return;
		}
		if (!isLoggedIn()) {
			postLoadingState(TimelineEditHandler.LoadingType.Login_Waiting);
		}
		LoginHelper.getInstance().login(forceLogin);
	}

	/**
	 * Shows the dialog later through the activity's handler rather than at once.
	 */
	public void postLoadingState(TimelineEditHandler.LoadingType type) {
		handler.post(() -> showLoadingDialog(type));
	}

	/**
	 * The analytics event carries source, or the class name through StringUtils.firstNonEmpty.
	 */
	public void showVipPurchase(String source) {
		if (!isLoggedIn()) {
			postLoadingState(TimelineEditHandler.LoadingType.Login_Waiting);
		}
		VipManager.getInstance().openVipPage();
		MobclickAgent.onEvent(this, "showVipPurchasePage", StringUtils.firstNonEmpty(source, getClass().getSimpleName()));
	}

	/**
	 * Stores the dialog in confirmDialog, the same field PermissionSureCallback dismisses. Confirm
	 * closes it and runs onComplete; cancel does nothing.
	 */
	public void showSimpleDialog(String message, Runnable onComplete) {
		confirmDialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
			@Override
			public void sure(String content) {
				confirmDialog.dismiss();
				if (onComplete != null) {
					onComplete.run();
				}
			}

			@Override
			public void cancel() {
			}
		}, ExitInputDialog.DialogMode.EXIT, false);
		confirmDialog.setTitleText("").setTipsText(message);
		confirmDialog.show();
	}

	/**
	 * Permissions already granted run onComplete at once. Otherwise an overlay is added over the
	 * window's decor view and the request starts, and tapping the overlay content starts it again.
	 * If the decor view is not a ViewGroup, a confirm dialog asks first and PermissionSureCallback
	 * runs the request.
	 */
	public void requestPermissions(String message, Runnable onComplete, final String... permissions) {
		if (PermissionRequest.isGranted(this, permissions)) {
			if (onComplete != null) {
				onComplete.run();
			}
			return;
		}
		final View contentView = getWindow().getDecorView();
		if (contentView instanceof ViewGroup) {
			View permissionView = LayoutInflater.from(this).inflate(R.layout.me_permission_view, null);
			((TextView) permissionView.findViewById(R.id.tv_tips)).setText(getPermissionTip(permissions));
			((TextView) permissionView.findViewById(R.id.tv_title)).setText(getPermissionTitle(permissions));
			((ViewGroup) contentView).addView(permissionView);
			View contentLayout = permissionView.findViewById(R.id.ll_content);
			contentLayout.setOnClickListener(v -> onPermissionRetryClick(contentView, permissionView, message, onComplete, permissions, v));
			requestPermissionOverlay(contentView, permissionView, message, onComplete, permissions);
		} else {
			confirmDialog = new ExitInputDialog(this, new PermissionSureCallback(this, permissions, onComplete, message), ExitInputDialog.DialogMode.EXIT, false);
			confirmDialog.setTitleText("").setTipsText(getPermissionTip(permissions));
			confirmDialog.show();
		}

	}

	/**
	 * Loads one interaction express ad of 240 by 240 and shows it as soon as it renders. This
	 * loader checks adNative but not isAdEnabled.
	 */
	public void loadInteractionAd() {
		if (adNative == null) {
			return;
		}
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(getResources().getString(R.string.tt_ad_codeId_chaping)) //广告位id
				.setSupportDeepLink(true)
				.setAdCount(1)
				.setExpressViewAcceptedSize(240, 240)
				.build();
		adNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
			@Override
			public void onError(int i, String s) {
				Logger.warn(tag, i + "" + s);
			}

			@Override
			public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
				if (list == null || list.size() == 0) {
					return;
				}
				//获取到广告后直接展示
				final TTNativeExpressAd mTTAd = list.get(0);
				mTTAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {

					@Override
					public void onAdDismiss() {
					}

					@Override
					public void onAdClicked(View view, int i) {
					}

					@Override
					public void onAdShow(View view, int i) {
					}

					@Override
					public void onRenderFail(View view, String s, int i) {
					}

					@Override
					public void onRenderSuccess(View view, float v, float v1) {

						mTTAd.showInteractionExpressAd(JFTBaseActivity.this);
					}
				});
				mTTAd.render();
			}
		});
	}

	/**
	 * Without a callback, confirming closes this activity and cancelling does nothing.
	 */
	public void showDialog(ExitInputDialog.InputCallback callback) {
		ExitInputDialog resultDialog = new ExitInputDialog(this, callback == null ? new ExitInputDialog.InputCallback() {
			@Override
			public void cancel() {
			}

			@Override
			public void sure(String content) {
				JFTBaseActivity.this.finish();
			}
		} : callback, ExitInputDialog.DialogMode.EXIT, false);
		resultDialog.show();
	}

	/**
	 * These static accessors let the package helper classes reach the private dialog fields and
	 * showExitDialog.
	 */
	static ExitInputDialog getExportDialog(JFTBaseActivity activity) {
		return activity.exportDialog;
	}

	static ExitInputDialog getConfirmDialog(JFTBaseActivity activity) {
		return activity.confirmDialog;
	}

	static void showConfirmDialog(JFTBaseActivity activity, String message, Runnable onConfirm) {
		activity.showExitDialog(message, onConfirm);
	}

	public interface ExportNameCallback {
		void onExportName(String name);
	}

	/**
	 * showRewardAd may call onRewardClosed without showing any ad, so an implementation cannot
	 * take that call as proof of a reward.
	 */
	public interface RewardCallback {
		void onRewardVerified(Object data);

		void onRewardClosed();
	}

}
