/*
 * Binds the music list fragment's views by resource id into its fields, and sends clicks on the
 * cut-right container and the download label to the fragment's single onViewClick handler. The
 * constructor must run first, on the UI thread. It keeps the two clickable views in its own fields
 * so that unbind can detach their listeners after it has nulled the fragment's fields. Calling
 * unbind a second time throws, because target is cleared on the first call.
 */
package com.aldatro.video.ui.editor.music;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MusicListFragment_ViewBinding implements Unbinder {
    private MusicListFragment target;

    /**
     * Kept only so unbind can remove the click listener after the fragment's field has been
     * nulled.
     */
    private View llCutRightView;

    private View tvDownloadView;

    @UiThread
    public MusicListFragment_ViewBinding(final MusicListFragment target, View source) {
        this.target = target;

        View view;
        target.rvAudios = Utils.findRequiredViewAsType(source, R.id.rv_audios, "field 'rvAudios'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.ll_cut_right, "field 'llCutRight' and method 'onViewClick'");
        target.llCutRight = view;
        llCutRightView = view;
        // ButterKnife's debouncing listener ignores rapid repeat clicks, so a quick double tap
        // reaches onViewClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
        target.etUrl = Utils.findRequiredViewAsType(source, R.id.et_url, "field 'etUrl'", EditText.class);
        view = Utils.findRequiredView(source, R.id.tv_download, "field 'tvDownload' and method 'onViewClick'");
        // The raw view is looked up first so it can serve both as the listener host and as the
        // source for the typed TextView cast.
        target.tvDownload = Utils.castView(view, R.id.tv_download, "field 'tvDownload'", TextView.class);
        tvDownloadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClick(view);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MusicListFragment target = this.target;
        // A second unbind, or an unbind after a failed construction, fails loudly instead of
        // clearing fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvAudios = null;
        target.llCutRight = null;
        target.etUrl = null;
        target.tvDownload = null;

        llCutRightView.setOnClickListener(null);
        llCutRightView = null;
        tvDownloadView.setOnClickListener(null);
        tvDownloadView = null;
    }
}
