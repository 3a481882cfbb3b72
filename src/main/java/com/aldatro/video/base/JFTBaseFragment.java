package com.aldatro.video.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.base.basemodule.activity.SimpleTitleBaseFragment;
import com.douchuangzuo.ttcreate.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.ApiResponse;
import audio.task.MaterialVideoPresenter;
import util.UserSession;
import util2.StringUtils;

/**
 * Base of the app's fragments: backend client, user session and event bus, answers of the
 * fragment's own requests handed to onSuccess, loading dialog and permission requests through
 * the host JFTBaseActivity, and an optional title bar (hidden until shown).
 */
public class JFTBaseFragment extends SimpleTitleBaseFragment {

    public final String TAG = getClass().getSimpleName();
    public MaterialVideoPresenter presenter, templateApi, api, apiClient;
    public UserSession userManager, userSession;
    public JFTBaseApplication appComponent;
    private boolean loaded;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = templateApi = api = apiClient = new MaterialVideoPresenter(this);
        userManager = userSession = JFTBaseApplication.instance.getUserManager();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** Content of the fragment, put inside the base layout; subclasses override it or getContentView. */
    @Override
    public View createContentView() {
        return getContentView();
    }

    public View getContentView() {
        return null;
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        initView(views);
    }

    public void initView(View... views) {
    }

    /** Runs after the first onResume has set up views, data and listeners. */
    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            loaded = true;
            lazyLoad();
        }
    }

    public void lazyLoad() {
    }

    /** The host's selection changed: a page that marks it redraws its list (TextReadSelectFragment). */
    public void onEmpty() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handEvent(BaseEvent event) {
    }

    /** A successful answer ("1000") goes to onSuccess; any other answer's message is shown. */
    @Override
    public void onResponse(Object object) {
        super.onResponse(object);
        if (object instanceof ApiResponse) {
            ApiResponse response = (ApiResponse) object;
            if ("1000".equals(response.code)) {
                onSuccess(response);
            } else {
                showToast(StringUtils.firstNonEmpty(response.desc, response.msg));
            }
        }
    }

    public void onSuccess(ApiResponse response) {
    }

    public MaterialVideoPresenter getPresenter() {
        return presenter;
    }

    private JFTBaseActivity host() {
        return getActivity() instanceof JFTBaseActivity ? (JFTBaseActivity) getActivity() : null;
    }

    public void showLoadingAsync(TimelineEditHandler.LoadingType type) {
        if (host() != null) {
            host().postLoadingState(type);
        }
    }

    public void hideLoadingAsync() {
        if (host() != null) {
            host().dismissLoadingDelayed();
        }
    }

    /** Runs onComplete once the permissions are granted, asking for them first with the message. */
    public void checkPermissions(String message, Runnable onComplete, String... permissions) {
        if (host() != null) {
            host().requestPermissions(message, onComplete, permissions);
        }
    }

    /** false hides the host's loading dialog, true shows it. */
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            showLoadingAsync(TimelineEditHandler.LoadingType.NONE);
        } else {
            hideLoadingAsync();
        }
    }

    /**
     * Opens a screen with its slide-in, which every JFTBaseActivity sets when it is created;
     * animated is what the caller asks for (true).
     */
    public void startIntent(Intent intent, boolean animated) {
        startActivity(intent);
    }

    public void setBackgroundColor(int colorRes) {
        rootView.setBackgroundColor(ContextCompat.getColor(requireContext(), colorRes));
    }

    public void showTitleBar() {
        setTitleBarVisible(true);
    }

    public void setTitleBarVisible(boolean visible) {
        // the fragment's view: pages that inflate their own layout (onCreateView) have no rootView
        View titleBar = getView().findViewById(R.id.rl_title);
        if (titleBar != null) {
            titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitleText(String text) {
        TextView title = rootView.findViewById(R.id.tv_title);
        if (title != null) {
            title.setText(TextUtils.isEmpty(text) ? "" : text);
        }
    }

    public void setTitleTextColor(int colorRes) {
        TextView title = rootView.findViewById(R.id.tv_title);
        if (title != null) {
            title.setTextColor(ContextCompat.getColor(requireContext(), colorRes));
        }
    }

    public void setTitleBarBackground(int colorRes) {
        View titleBar = rootView.findViewById(R.id.rl_title);
        if (titleBar != null) {
            titleBar.setBackgroundColor(ContextCompat.getColor(requireContext(), colorRes));
        }
    }
}
