/*
 * Offers a single button that either installs or launches one fixed external app. onResume checks
 * whether that package is installed and records the answer as the button's tag, which onViewClick
 * reads to choose between launching the app and fetching its APK. A cached APK is reused when
 * present; otherwise the file is downloaded with progress shown on the button, and installing is
 * handed to the system installer through an ACTION_VIEW intent.
 */
package com.aldatro.video.ui.other;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.wang.avi.AVLoadingIndicatorView;

import download.DownloadManager;

import app.file.FileUtil;

import java.io.File;

import log.Logger;

import util.MainHandler;
import util.StatusBarUtils;

@Route(path = "/ui/other/ExtensionActivity")
public class ExtensionActivity extends JFTBaseActivity {
    @BindView(R.id.btn_download)
    Button btnDownload;
    @BindView(R.id.av_loading)
    AVLoadingIndicatorView avLoading;

    /**
     * getPackageInfo throws when the package is absent, which is turned into false; any other
     * exception also counts as not installed.
     */
    private boolean isAppInstalled(String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extension);
        ButterKnife.bind(this);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleTextColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitleBarColor(R.color.primaryColor);
        setStatusBarColor(R.color.primaryColor);
        ((TextView) findViewById(R.id.tv_left)).setTextColor(getResources().getColor(R.color.white));
        setTitle(getResources().getString(R.string.activity_extension));
    }

    @OnClick
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        if (view.getId() == R.id.btn_download) {
            // A null tag, set by onResume when the app is missing, means download and install; any
            // other tag means launch.
            if (view.getTag() == null) {
                downloadApk(btnDownload, "https://downloads.example/apks/app-1.0" +
                        ".apk");
            } else {
                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.threewitkey.bbhh");
                    // With no launch intent, for example when the app was removed after onResume,
                    // the click does nothing.
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }
        }
    }

    private void downloadApk(TextView button, String url) {
        try {
            // A non-null cached file skips the download and goes straight to installing.
            File apkFile = FileUtil.getCachedApkFile(url);
            if (apkFile == null) {
                // Before the download starts, the button is disabled and the spinner shown.
                MainHandler.getInstance().postOnMain(() ->
                        showDownloadingState(button));
                DownloadManager.downloadNoUnzip(url,
                        FileUtil.getApksDir(), FileUtil.getFileKey(url),
                        new DownloadManager.DownloadCallbackAdapter() {

                            @Override
                            public void onSuccess(String localPath) {
                                button.setEnabled(true);
                                avLoading.hide();
                                button.setText("下载完成");
                                button.setBackgroundResource(R.drawable.select_video_clip_output);
                                File file = new File(localPath);
                                installApk(file);
                            }

                            @Override
                            public void onProgress(float progress) {
                                // Progress is truncated to a whole percent, e.g. 42.7 shows as
                                // "42%".
                                button.setText((int) progress + "%");
                            }

                            @Override
                            public void onFailure() {
                                // Failure re-enables the button so the user can try again; its
                                // text keeps the last progress value.
                                button.setEnabled(true);
                                showToast("下载失败");
                                avLoading.hide();
                                button.setBackgroundResource(R.drawable.audio_download);
                            }
                        });
            } else {
                installApk(apkFile);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    private void installApk(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 24) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkURI = FileProvider.getUriForFile(this, "com.douchuangzuo.ttcreate.fileProvider", file);
                intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android" +
                        ".package-archive");
            }
            // A missing installer activity is logged instead of crashing the screen.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Logger.error(tag, e);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    private void showDownloadingState(TextView button) {
        button.setEnabled(false);
        button.setText("开始下载");
        avLoading.show();
        button.setBackgroundResource(R.drawable.audio_downloading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so coming back from the installer switches the button
        // from installing to launching.
        if (isAppInstalled("com.threewitkey.bbhh")) {
            btnDownload.setTag(true);
            btnDownload.setText("打开应用");
        } else {
            btnDownload.setTag(null);
            btnDownload.setText("安装体验");
        }
    }
}
