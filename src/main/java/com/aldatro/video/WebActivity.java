/*
 * Shows a web page in a WebView, taking the address and toolbar title from the url and title
 * fields that the companion injector fills from intent extras. onCreate inflates the layout and
 * binds mWebView and mTargetView. initLoading then configures the WebView and loads url, and
 * initViews applies the title and status-bar styling. The inner Chrome client swaps the WebView
 * for a fullscreen view the page asks for, such as a video, placed inside mTargetView. Its show
 * and hide calls share customView and customViewCallback.
 */
package com.aldatro.video;

import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

import util.StatusBarUtils;
import android.net.http.SslError;

@Route(path = "/ui/other/WebActivity")
public class WebActivity extends JFTBaseActivity {

    @Autowired
    public String url;
    @Autowired
    public String title;
    @BindView(R.id.mWebView)
    WebView mWebView;
    @BindView(R.id.targetView)
    FrameLayout mTargetView;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    public void initLoading() {
        super.initLoading();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(false);
        // With a wide viewport and overview mode together, the page is laid out at its own width
        // and then zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);  //设置加载进来的页面自适应手机屏幕
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Compatibility mode lets an HTTPS page load some HTTP sub-resources, such as images,
        // instead of blocking all mixed content.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setLoadsImagesAutomatically(true);
        mWebView.setWebViewClient(new SslCheckingWebViewClient());
        mWebView.setWebChromeClient(new FullscreenChromeClient());
        // The load starts only after both clients are set, so the first navigation already goes
        // through them.
        mWebView.loadUrl(url);
    }

    class FullscreenChromeClient extends WebChromeClient {
        @Override
        public void onHideCustomView() {
            // Guards against a hide call when no view is shown; otherwise the null view and
            // callback would be used.
            if (customView == null) {
                return;
            }
            customView.setVisibility(View.GONE);
            mTargetView.removeView(customView);
            customView = null;
            mTargetView.setVisibility(View.GONE);
            // Tells the WebView the fullscreen view is gone, so the page can leave its fullscreen
            // state.
            customViewCallback.onCustomViewHidden();
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            customViewCallback = callback;
            mTargetView.addView(view);
            customView = view;
            mWebView.setVisibility(View.GONE);
            mTargetView.setVisibility(View.VISIBLE);
            mTargetView.bringToFront();

        }
    }

    private class SslCheckingWebViewClient extends WebViewClient {
        /**
         * Cancelling rejects the load on any certificate error instead of going on with it, so
         * such pages are not shown.
         */
        public void onSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(title + "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Binding must come after setContentView, because the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
    }
}
