/*
 * ButterKnife binding that fills the dialog's six view fields from its inflated layout and clears
 * them again. The constructor finds each view by id with a type check and throws, naming the
 * field, when a view is missing or of another type. unbind sets every field to null and can run
 * only once.
 */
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

import butterknife.internal.Utils;

public class TextVideoPreviewDialog_ViewBinding implements Unbinder {
    private TextVideoPreviewDialog target;

    @UiThread
    public TextVideoPreviewDialog_ViewBinding(TextVideoPreviewDialog target, View source) {
        this.target = target;

        target.ivOk = Utils.findRequiredViewAsType(source, R.id.iv_ok, "field 'ivOk'", ImageView.class);
        target.rlPreview = Utils.findRequiredViewAsType(source, R.id.rl_preview, "field 'rlPreview'", RelativeLayout.class);
        target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", SurfaceView.class);
        target.avLoading = Utils.findRequiredViewAsType(source, R.id.avLoading, "field 'avLoading'", LinearLayout.class);
        target.ivPause = Utils.findRequiredViewAsType(source, R.id.iv_pause, "field 'ivPause'", ImageView.class);
        target.btnDownload = Utils.findRequiredViewAsType(source, R.id.btn_download, "field 'btnDownload'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TextVideoPreviewDialog target = this.target;
        // A second unbind throws, because the first one already cleared target; the dialog calls
        // it once, from onDestroy.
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
