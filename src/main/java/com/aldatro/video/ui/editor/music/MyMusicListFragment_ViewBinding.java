/*
 * Binds the my-music fragment's list, empty-state container and keyword field by resource id, and
 * nulls them again on unbind. There are no click listeners here; clicks are set up in code inside
 * the fragment. unbind can run only once after construction, because it clears target and then
 * throws on any later call.
 */
package com.aldatro.video.ui.editor.music;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import butterknife.internal.Utils;

public class MyMusicListFragment_ViewBinding implements Unbinder {
    private MyMusicListFragment target;

    @UiThread
    public MyMusicListFragment_ViewBinding(MyMusicListFragment target, View source) {
        this.target = target;

        target.rvAudios = Utils.findRequiredViewAsType(source, R.id.rv_audios, "field 'rvAudios'", RecyclerView.class);
        target.rlEmpty = Utils.findRequiredViewAsType(source, R.id.rl_empty, "field 'rlEmpty'", RelativeLayout.class);
        target.etKeyword = Utils.findRequiredViewAsType(source, R.id.et_keyword, "field 'etKeyword'", EditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MyMusicListFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvAudios = null;
        target.rlEmpty = null;
        target.etKeyword = null;

    }
}
