/*
 * Base activity that sends network requests through RequestManager, can deliver a cached result
 * first, and drives the progress dialog, loading view and error feedback around each request.
 * request, sendRequest and the cached path store the caller's RequestParams in pendingParams.
 * handleResponse and onErrorResponse read pendingParams later to decide whether a
 * SimpleTitleBaseFragment listener should get the loading, success or error callbacks instead of
 * this activity. Successful ApiResponse objects are written to the ConfigStore so the cached path
 * can return them. Setup runs once, on the first onResume, as initViews, initLoading, then
 * initData.
 */
package com.base.basemodule.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import request.RequestParams;

import request.RequestDispatcher;
import request.ResponseListener;

import cn.pedant.SweetAlert.fork.SweetAlertDialog;

import com.android.volley.AllExParams;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkUnavaliableError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.base.basemodule.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import app.network2.ApiConfig;
import app.network2.ApiError;
import app.network2.ImageLoader;
import app.network2.RequestManager;
import app.network2.RequestQueue;

import app.model.ApiResponse;

import com.aldatro.video.base.JFTBaseApplication;
import config.ConfigStore;
import util.NetworkUtils;
import permission.ResultHelper;

import log.Logger;

import java.util.Map;

public abstract class BaseAbstractActivity extends FragmentActivity implements RequestDispatcher, PullToRefreshBase.OnRefreshListener2, ResponseListener, ViewClickHandler, Handler.Callback {

    protected LayoutInflater inflater = null;

    /**
     * Null whenever no dialog is held: dismissProgressDialog and the cancel and dismiss listeners
     * attached in showProgressDialog reset it, so the next showProgressDialog builds a fresh one.
     */
    public SweetAlertDialog progressDialog;

    /**
     * Guards init so it runs on the first onResume only, not each time the activity returns to the
     * foreground.
     */
    private boolean firstResume = true;

    /**
     * Set through setCacheManager; dispatchCachedRequest uses it without a null check, while
     * handleResponse skips caching when it is null.
     */
    public ConfigStore cacheManager;

    /**
     * Created with the activity, so it posts to the constructing thread's looper; handleMessage
     * returns false, and showToast uses it for posted Runnables that onDestroy clears.
     */
    public Handler handler = new Handler(this);

    /**
     * Parameters of the most recent request or sendRequest call; with overlapping requests,
     * handleResponse and onErrorResponse only see the last one.
     */
    private RequestParams pendingParams;

    /**
     * Runs from the delayed task in dispatchCachedRequest, after the cached result has been
     * delivered, and goes through dispatchRequest so overrides of it apply.
     */
    private void retryRequest(int method, String apiPath, Map params, Class clazz, RequestParams requestParams) {
        dispatchRequest(method, apiPath, params, clazz, requestParams);
    }

    /**
     * Always returns null and always clears the field, even when no dialog was showing; subclasses
     * override this to run hooks before calling it.
     */
    public Dialog dismissProgressDialog() {
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        return null;
    }

    /**
     * Passes the argument to RequestManager's cancel, whatever the method name suggests.
     */
    public void logMessage(String message) {
        RequestManager.getInstance().cancel(message);
    }

    public ConfigStore getCacheManager() {
        return cacheManager;
    }

    public void hideLoading() {
    }


    /**
     * Initialize layout inflater and loading dialog
     */
    public void initLoading() {
        inflater = LayoutInflater.from(this);
        // Builds a dialog without the cancel and dismiss listeners that showProgressDialog adds;
        // after dismissProgressDialog nulls the field, the next show builds one that has them.
        progressDialog = new SweetAlertDialog(this, 5);
        progressDialog.setTitleText(getString(R.string.LOADING));
    }

    /**
     * Initialize content views
     */
    public void initViews(View... views) {
    }

    /**
     * Initialize data
     */
    public void initData() {
    }

    /**
     * Views are looked up first so initLoading can attach click listeners to them, and initData
     * runs last with both in place.
     */
    protected void init() {
        initViews();
        initLoading();
        initData();

    }


    /**
     * Hook between request and sendRequest that both the direct path and the delayed cached path
     * pass through.
     */
    public void dispatchRequest(int method, String apiPath, Map<String, String> params, Class clazz, RequestParams requestParams) {
        sendRequest(method, apiPath, params, clazz, requestParams);
    }

    public void dispatchCachedRequest(final int method, final String apiPath, final Map<String, String> params, final Class clazz, final RequestParams requestParams) {
        // The cache key is the response class's simple name followed by the request tag, or
        // nothing when the tag is empty; for a class named UserInfo and tag home the key is
        // UserInfohome.
        StringBuilder key = new StringBuilder();
        key.append(clazz.getSimpleName());
        key.append(TextUtils.isEmpty(requestParams.tag) ? "" : requestParams.tag);

        // Requires cacheManager to be set; the looked-up value goes to the listener as is, with no
        // null check, and is flagged as cached when it is an ApiResponse so the listener can tell
        // it from fresh data.
        Object cachedResult = cacheManager.getObject(key.toString(), clazz);
        if (cachedResult instanceof ApiResponse) {
            ((ApiResponse) cachedResult).setCache(true);
        }
        // deliver the cached result first, then request fresh data
        requestParams.listener.onResponse(cachedResult);

        // The network request is scheduled through RequestQueue.postDelayed with a delay of 200
        // rather than sent at once.
        RequestQueue.instance().postDelayed(() -> retryRequest(method, apiPath, params, clazz, requestParams), 200);
    }

    /**
     * Records the parameters and shows the requested progress UI. It then hands the call to
     * RequestManager or, when NetworkUtils reports no connection, passes a NetworkUnavaliableError
     * to the listener without contacting RequestManager.
     */
    public void sendRequest(int method, String apiPath, Map<String, String> params, Class clazz, RequestParams requestParams) {
        pendingParams = requestParams;
        if (requestParams.showProgressDialog) {
            showProgressDialog();
        }
        if (requestParams.showLoadingView) {
            // A SimpleTitleBaseFragment listener shows its own loading view; with any other
            // listener, this activity's showLoading is used.
            if (requestParams.listener instanceof SimpleTitleBaseFragment) {
                ((SimpleTitleBaseFragment) requestParams.listener).showLoading();
            } else {
                showLoading();
            }
        }

        if (NetworkUtils.isConnected(this)) {
            RequestManager.getInstance().request(method, apiPath, params, clazz, requestParams.encrypted, requestParams.tag, requestParams.listener);
        } else {
            requestParams.listener.onErrorResponse(new NetworkUnavaliableError());
        }
    }

    public void showErrorView(ErrorType type) {
    }

    /**
     * display given image view to given imagePath
     *
     * @param imageView display image
     * @param imagePath given image path address
     */
    public ImageView loadImage(ImageView imageView, String imagePath) {
        return loadImageWithDefault(imageView, imagePath, R.drawable.img_default);
    }

    public ImageView loadImageWithDefault(ImageView imageView, String imagePath, int placeholder) {
        ImageLoader.load(JFTBaseApplication.instance, imageView, imagePath, placeholder, placeholder);
        return imageView;
    }

    public void setCacheManager(ConfigStore cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Empty hook; sendRequest calls it when showLoadingView is set and the listener is not a
     * SimpleTitleBaseFragment.
     */
    public void showLoading() {
    }

    /**
     * Show the loading dialog, creating it when missing
     */
    public Dialog showProgressDialog() {
        // Reuses a held dialog; a newly built one gets listeners that null the field when it is
        // cancelled or dismissed, so a closed dialog is not shown again.
        if (progressDialog == null) {
            progressDialog = new SweetAlertDialog(this, 5);
            progressDialog.setTitleText(getString(R.string.LOADING));

            progressDialog.setOnCancelListener(dialog -> onProgressCancel(dialog));
            progressDialog.setOnDismissListener(dialog -> onProgressDismiss(dialog));
        }
        progressDialog.setTitleTextSize(16);
        progressDialog.show();
        return progressDialog;

    }

    /**
     * Returning false in a subclass skips the window setup in onCreate, and the title-bar
     * subclasses then hide their status bar spacer.
     */
    public boolean isImmersiveStatusBar() {
        return true;
    }

    /**
     * Entry point for callers; useCache chooses between the cached path and a direct request.
     */
    @Override
    public void request(int method, String apiPath, Map<String, String> params, Class clazz, RequestParams requestParams) {
        pendingParams = requestParams;
        if (requestParams.useCache) {
            dispatchCachedRequest(method, apiPath, params, clazz, requestParams);
        } else {
            dispatchRequest(method, apiPath, params, clazz, requestParams);
        }
    }

    @Override
    public void handleResponse(Object object, final String cacheKey, final ResponseListener listener) {
        // The listener gets the object before it is flagged and stored, but since it is the same
        // instance, the listener's reference also shows the cache flag afterwards.
        listener.onResponse(object);
        // With no recorded parameters, neither onLoadSuccess nor hideLoading is called.
        if (pendingParams != null) {
            if (pendingParams.listener instanceof SimpleTitleBaseFragment) {
                ((SimpleTitleBaseFragment) (pendingParams.listener)).onLoadSuccess();
            } else {
                hideLoading();
            }
        }

        // Only ApiResponse results are stored, under the caller's key, and they are marked as
        // cached so a later read through dispatchCachedRequest reports them that way.
        if (object instanceof ApiResponse) {
            ApiResponse apiResponse = (ApiResponse) object;
            apiResponse.setCache(true);
            if (cacheManager != null) {
                cacheManager.putObject(cacheKey, apiResponse);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ResultHelper handles the result first, then super passes it on to fragments.
        if (ResultHelper.current() != null) {
            ResultHelper.current().dispatchResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 153 drops the cached ApiConfig and reloads it from the application.
        if (resultCode == 153) {
            ApiConfig.cachedConfig = null;
            ApiConfig.reload(getApplication(), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are applied before super.onCreate, ahead of any content
        // being set, which requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isImmersiveStatusBar()) {
            Window window = getWindow();
            //clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            //add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //finally change the color
            window.setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.parseColor("#171717"));
        }
        super.onCreate(savedInstanceState);
        // Portrait is locked on every API level except 26 (Android O), which keeps whatever
        // orientation is otherwise requested.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending toast Runnables and messages so none run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Closes this activity's dialog and, for a SimpleTitleBaseFragment listener, runs that
        // fragment's dismiss path as well.
        dismissProgressDialog();
        if (pendingParams != null) {
            if (pendingParams.listener instanceof SimpleTitleBaseFragment) {
                ((SimpleTitleBaseFragment) (pendingParams.listener)).dismissProgressDialog();
            }
        }

        // The checks run in order and the first match wins, so an error that fits several cases
        // gets only the first; most cases end in a toast.
        if (error instanceof ApiError) {
            showToast(error.getMessage());
        } else if (error instanceof TimeoutError) {
            showToast(getString(R.string.net_work_timeout));
        } else if (error instanceof AuthFailureError) {
            showToast(getString(R.string.net_work_auth_failure));
        } else if (error instanceof ServerError) {
            // Server errors show no toast; an error view appears only when the request enabled it,
            // and on the fragment listener when there is one.
            if (null != pendingParams && pendingParams.errorViewEnabled) {
                if (pendingParams.listener instanceof SimpleTitleBaseFragment) {
                    ((SimpleTitleBaseFragment) (pendingParams.listener)).showErrorView(ErrorType.ERROR_SOCEKT);
                } else {
                    showErrorView(ErrorType.ERROR_SOCEKT);
                }
            }

        } else if (error.getSwitchException() == AllExParams.ILLEGALARGUMENTEXCEPTION.getValue()) { //Handling illegal parameters
            showToast(getResources().getString(R.string.net_params_error));
        } else if (error.getSwitchException() == AllExParams.NULLPOINTEREXCEPTION.getValue()) { //Empty object exception
            showToast(getResources().getString(R.string.net_null_point));
        } else if (error.getSwitchException() == AllExParams.NOCONNECTIONERROR.getValue()) { // No internet: nothing is shown
        } else if (error instanceof ParseError) {  //Parsing errors
            ParseError.ParseType parseTypeError = ((ParseError) error).getParseType();
            // A ParseError with no parse type gives no feedback at all.
            if (parseTypeError == null) {
                return;
            }
            switch (parseTypeError) {
                case UNSUPPORTENCODE:
                    showToast(getString(R.string.net_unsupport_encode));
                    break;
                case PARSEERROR:
                    showToast(getResources().getString(R.string.net_null_array));
                    break;
                case OUTOFMEMORY:
                    showToast(getString(R.string.net_out_of_memory));
                    break;
                default:
                    break;

            }
        } else {
            // Anything unmatched is only logged, with nothing shown to the user.
            Logger.logError("onErrorResponse", error);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ResultHelper.current() != null) {
            ResultHelper.current().dispatchResult();
        }
    }

    @Override
    public void onResponse(Object object) {
        // Any successful response closes the dialog; subclasses that override this must call super
        // to keep that.
        dismissProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init runs here rather than in onCreate, so subclasses have already set their content
        // view when views are looked up.
        if (firstResume) {
            init();
            firstResume = false;
        }
    }

    @Override
    public void onViewClick(View view) {

    }

    public void showToast(final String message) {
        // Null or empty messages are dropped; others are posted to the handler, so this can be
        // called from any thread and the toast appears on the handler's thread.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        final BaseAbstractActivity mThis = this;
        handler.post(() -> mThis.displayToast(message));
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        return false;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }

    private void displayToast(String message) {
        // A toast queued before the activity closed is skipped once it is finishing or destroyed.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void onProgressCancel(DialogInterface dialog) {
        // Nulling the field makes the next showProgressDialog build a new dialog.
        progressDialog = null;
    }

    private void onProgressDismiss(DialogInterface dialog) {
        progressDialog = null;
    }
}
