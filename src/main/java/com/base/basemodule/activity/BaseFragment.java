/*
 * Base fragment that forwards requests, responses, errors, toasts, image loading and dialog
 * dismissal to its host activity, which must be a BaseAbstractActivity. Most of these forwarders
 * do nothing when the fragment is detached and getActivity returns null. Setup runs once, on the
 * first onResume, as initViews, initData, then initListeners.
 */
package com.base.basemodule.activity;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import request.RequestParams;

import request.RequestDispatcher;
import request.ResponseListener;

import com.android.volley.VolleyError;
import com.base.basemodule.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.Map;

public abstract class BaseFragment extends Fragment implements ResponseListener, ViewClickHandler, RequestDispatcher, PullToRefreshBase.OnRefreshListener2, Handler.Callback {


    private boolean firstResume = true;

    public Handler handler = new Handler(this);

    private void initFragment() {
        initViews();
        initData();
        initListeners();
    }

    public ImageView loadImage(ImageView imageView, String imagePath) {
        return loadImageWithDefault(imageView, imagePath, R.drawable.img_default);
    }

    public ImageView loadImageWithDefault(ImageView imageView, String imagePath, int placeholder) {
        // Unlike the other forwarders, this one does not check for a detached fragment.
        return getBaseActivity().loadImageWithDefault(imageView, imagePath, placeholder);
    }

    public void showToast(final String message) {
        if (getBaseActivity() != null) {
            getBaseActivity().showToast(message);
        }
    }


    public void initViews(View... views) {
    }

    @Override
    public void request(int method, String apiPath, Map<String, String> params, Class clazz, RequestParams requestParams) {
        // Requests made while detached are dropped without any callback to the listener.
        if (getBaseActivity() == null) {
            return;
        }
        getBaseActivity().request(method, apiPath, params, clazz, requestParams);
    }

    @Override
    public void handleResponse(Object object, final String cacheKey, final ResponseListener listener) {
        if (getBaseActivity() != null) {
            getBaseActivity().handleResponse(object, cacheKey, listener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending posts and messages on this fragment's own handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (getBaseActivity() != null) {
            getBaseActivity().onErrorResponse(error);
        }
    }

    @Override
    public void onResponse(Object object) {
        // Closes the host activity's dialog through dismissProgressDialog, so subclass overrides
        // of it also run.
        dismissProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once-only guard, so views are set up after onCreateView has built them and not again on
        // later resumes.
        if (firstResume) {
            initFragment();
            firstResume = false;
        }
    }

    public Dialog dismissProgressDialog() {
        if (getBaseActivity() != null) {
            return getBaseActivity().dismissProgressDialog();
        } else {
            return null;
        }
    }


    /**
     * Throws ClassCastException if the host is another activity type, and returns null while the
     * fragment is not attached.
     */
    public BaseAbstractActivity getBaseActivity() {
        return (BaseAbstractActivity) getActivity();
    }

    public void initData() {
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

    @Override
    public void onViewClick(View v) {

    }

    public void initListeners() {

    }
}
