/*
 * Binds four views of a BasePuzzleImgActivity into its fields from a root view and clears them
 * again on unbind. The constructor fills the fields at once. unbind releases the target and nulls
 * the same four fields. unbind can succeed only once per instance, because a second call finds the
 * target already null and throws.
 */
package com.aldatro.video.ui.edit.puzzleimg;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.puzzleimg.widget.PuzzleDragView;
import com.aldatro.video.ui.edit.view.DragLayout;
import com.aldatro.video.ui.edit.view.TransformView;
import com.meicam.sdk.NvsLiveWindowExt;

import binding.ViewFinder;

public class BasePuzzleImgActivity_ViewBinding implements Unbinder {
    /**
     * This reference is null after unbind, which is how a repeated unbind is detected.
     */
    private BasePuzzleImgActivity target;

    @UiThread
    public BasePuzzleImgActivity_ViewBinding(BasePuzzleImgActivity target, View source) {
        this.target = target;

        // Each lookup finds the view by id under source and casts it to the field's type; the
        // quoted text names the field the view is meant for.
        target.liveWindow = ViewFinder.findRequiredViewAsType(source, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
        target.rlDragParent = ViewFinder.findRequiredViewAsType(source, R.id.rl_drag_parent, "field 'rlDragParent'", TransformView.class);
        target.dragLayout = ViewFinder.findRequiredViewAsType(source, R.id.dragLayout, "field 'dragLayout'", PuzzleDragView.class);
        target.dragLayoutLayer =  ViewFinder.findRequiredViewAsType(source, R.id.dragLayoutLayer, "field 'dragLayoutLayer'", DragLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BasePuzzleImgActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The reference is cleared before the fields, so the binding counts as spent from this
        // point on.
        this.target = null;

        target.liveWindow = null;
        target.rlDragParent = null;
        target.dragLayout = null;
        target.dragLayoutLayer = null;
    }
}
