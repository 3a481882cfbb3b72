package com.aldatro.video.ui.teleprompter;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds AddWordActivity's two EditText fields and sends clicks on the save_words view to
 * onViewClick through a debouncing listener. unbind clears both fields, removes the click listener
 * and drops the target.
 */
public class AddWordActivity_ViewBinding implements Unbinder {
    private AddWordActivity target;

    private View saveWordsViewId;

    @UiThread
    public AddWordActivity_ViewBinding(AddWordActivity target, View source) {
        this.target = target;

        target.etTitle = Utils.findRequiredViewAsType(source, R.id.et_title, "field 'etTitle'", EditText.class);
        target.etContent = Utils.findRequiredViewAsType(source, R.id.et_content, "field 'etContent'", EditText.class);

        View view;
        // The lookup throws if save_words is absent, with a message naming the method it was meant
        // to call.
        view = Utils.findRequiredView(source, R.id.save_words, "method 'onViewClick'");
        saveWordsViewId = view;
        // ButterKnife's debouncing listener filters rapid repeat taps before forwarding them to
        // onViewClick, which saves on this id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AddWordActivity target = this.target;
        // A second unbind throws because the first one already cleared the target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.etTitle = null;
        target.etContent = null;

        // Removing the listener stops the view from keeping the activity reachable through the
        // anonymous class.
        saveWordsViewId.setOnClickListener(null);
        saveWordsViewId = null;
    }
}
