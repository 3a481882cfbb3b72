package com.aldatro.video.ui.teleprompter;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import e.b_2;
import e.c_2;

/**
 * Assigns both text fields and routes clicks on R.id.save_words to onViewClick.
 */
public class AddWordActivity_ViewBinding implements Unbinder {
    private AddWordActivity target;

    private View saveWordsViewId;

    @UiThread
    public AddWordActivity_ViewBinding(AddWordActivity target, View source) {
        this.target = target;

        target.etTitle = c_2.c(source, R.id.et_title, "field 'etTitle'", EditText.class);
        target.etContent = c_2.c(source, R.id.et_content, "field 'etContent'", EditText.class);

        View view;
        // The view is kept so that unbind can detach its listener.
        view = c_2.b(source, R.id.save_words, "method 'onViewClick'");
        saveWordsViewId = view;
        view.setOnClickListener(new b_2() {
            @Override
            public void b(View v) {
                target.onViewClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AddWordActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.etTitle = null;
        target.etContent = null;

        // Detaches the click handler so the cleared activity can no longer be reached through the
        // view.
        saveWordsViewId.setOnClickListener(null);
        saveWordsViewId = null;
    }
}
