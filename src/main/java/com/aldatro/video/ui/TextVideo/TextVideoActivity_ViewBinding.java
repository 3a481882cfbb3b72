/*
 * Binds the activity's views from a source view into its fields and routes clicks on the close,
 * next, script and audio views to onViewClick. Each clickable view is also kept in a field of its
 * own so unbind can remove its listener. unbind nulls the activity fields as well and can succeed
 * only once, because it clears target and throws on a second call.
 */
package com.aldatro.video.ui.TextVideo;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import binding.ClickListener;
import binding.ViewFinder;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

public class TextVideoActivity_ViewBinding implements Unbinder {
    /**
     * Cleared in unbind; a null value marks bindings already released.
     */
    private TextVideoActivity target;
    private View ivCloseView;
    private View nextButtonView;
    private View videoScriptView;
    private View audioBtnView;
    @UiThread
    public TextVideoActivity_ViewBinding(TextVideoActivity target, View source) {
        this.target = target;
        View view;
        view = ViewFinder.findRequiredView(source, R.id.iv_close, "field 'ivClose' and method 'onViewClick'");
        target.ivClose = ViewFinder.castView(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
        ivCloseView = view;
        // All four listeners forward to the same onViewClick, which switches on the view id.
        view.setOnClickListener(new ClickListener() {
            @Override
            public void handleClick(View v) {
                target.onViewClick(v);
            }
        });
        view = ViewFinder.findRequiredView(source, R.id.btn_next, "field 'nextButton' and method 'onViewClick'");
        target.nextButton = ViewFinder.castView(view, R.id.btn_next, "field 'nextButton'", TextView.class);
        nextButtonView = view;
        view.setOnClickListener(new ClickListener() {
            @Override
            public void handleClick(View v) {
                target.onViewClick(v);
            }
        });
        target.editContent = ViewFinder.findRequiredViewAsType(source, R.id.et_content, "field 'editContent'", EditText.class);
        view = ViewFinder.findRequiredView(source, R.id.btn_videoScript, "field 'videoScriptBtn' and method 'onViewClick'");
        target.videoScriptBtn = ViewFinder.castView(view, R.id.btn_videoScript, "field 'videoScriptBtn'", TextView.class);
        videoScriptView = view;
        view.setOnClickListener(new ClickListener() {
            @Override
            public void handleClick(View v) {
                target.onViewClick(v);
            }
        });
        view = ViewFinder.findRequiredView(source, R.id.btn_audio, "field 'audioBtn' and method 'onViewClick'");
        target.audioBtn = ViewFinder.castView(view, R.id.btn_audio, "field 'audioBtn'", TextView.class);
        audioBtnView = view;
        view.setOnClickListener(new ClickListener() {
            @Override
            public void handleClick(View v) {
                target.onViewClick(v);
            }
        });
        target.tvWordCount = ViewFinder.findRequiredViewAsType(source, R.id.tv_wordCount, "field 'tvWordCount'", TextView.class);
        target.recyclerView = ViewFinder.findRequiredViewAsType(source, R.id.rv_items, "field 'recyclerView'", RecyclerView.class);
    }
    @Override
    @CallSuper
    public void unbind() {
        // A second call finds target null and throws, so bindings are cleared exactly once.
        TextVideoActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.ivClose = null;
        target.nextButton = null;
        target.editContent = null;
        target.videoScriptBtn = null;
        target.audioBtn = null;
        target.tvWordCount = null;
        target.recyclerView = null;
        // Removing the listeners stops these views from holding the activity through the
        // forwarding callbacks.
        ivCloseView.setOnClickListener(null);
        ivCloseView = null;
        nextButtonView.setOnClickListener(null);
        nextButtonView = null;
        videoScriptView.setOnClickListener(null);
        videoScriptView = null;
        audioBtnView.setOnClickListener(null);
        audioBtnView = null;
    }
}
