package com.aldatro.video.ui.TextVideo;

import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import e.c_2;

public class TextVideoPreviewDialog_ViewBinding implements Unbinder {
    private TextVideoPreviewDialog target;

    @UiThread
    public TextVideoPreviewDialog_ViewBinding(TextVideoPreviewDialog target, View source) {
        this.target = target;

        target.ivOk = c_2.c(source, R.id.iv_ok, "field 'ivOk'", ImageView.class);
        target.rlPreview = c_2.c(source, R.id.rl_preview, "field 'rlPreview'", RelativeLayout.class);
        target.surfaceView = c_2.c(source, R.id.surfaceView, "field 'surfaceView'", SurfaceView.class);
        target.avLoading = c_2.c(source, R.id.avLoading, "field 'avLoading'", LinearLayout.class);
        target.ivPause = c_2.c(source, R.id.iv_pause, "field 'ivPause'", ImageView.class);
        target.btnDownload = c_2.c(source, R.id.btn_download, "field 'btnDownload'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TextVideoPreviewDialog target = this.target;
        // A second unbind throws, so each bind allows exactly one unbind.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivOk = null;
        target.rlPreview = null;
        target.surfaceView = null;
        target.avLoading = null;
        target.ivPause = null;
        target.btnDownload = null;
    }
}
