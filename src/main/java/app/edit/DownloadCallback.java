/*
 * Receives the result of one font download started by FontAdapter and updates that grid cell. On
 * failure or success it hides the cell's loading indicator and dimming background. On success it
 * also applies the downloaded font to the project and redraws the whole grid so the checkmark
 * moves.
 */
package app.edit;

import android.annotation.SuppressLint;
import android.view.View;

import com.aldatro.video.model.FontInfoBean;
import com.wang.avi.AVLoadingIndicatorView;

import download.DownloadManager;

class DownloadCallback extends DownloadManager.DownloadCallbackAdapter {
    final FontAdapter adapter;
    final AVLoadingIndicatorView loadingView;
    final View background;
    final FontInfoBean.Item item;

    DownloadCallback(FontAdapter fontAdapter, AVLoadingIndicatorView view, View bgView, FontInfoBean.Item entity) {
        this.adapter = fontAdapter;
        this.loadingView = view;
        this.background = bgView;
        this.item = entity;
    }

    @Override
    public void onFailure() {
        // The toast is shown before the overlay is hidden, and no font is applied.
        adapter.handler.getActivity().showToast("取消下载");
        loadingView.setVisibility(View.GONE);
        background.setVisibility(View.GONE);
    }

    /**
     * Progress is ignored; the indicator keeps spinning until the download ends.
     */
    @Override
    public void onProgress(float progress) {
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onSuccess(String localPath) {
        loadingView.setVisibility(View.GONE);
        background.setVisibility(View.GONE);
        // localPath is treated as a folder; applyDownloadedFont uses the first .otf or .ttf file
        // inside it.
        adapter.applyDownloadedFont(item, localPath);
        adapter.notifyDataSetChanged();
    }

}
