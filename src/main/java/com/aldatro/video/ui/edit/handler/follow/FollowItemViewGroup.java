/*
 * Overlays one bordered view per detected MLObject, sized and placed by the object's border
 * rectangle, and lets the user pick one. A tap marks that view selected, clears the others and
 * stores its object as selectedMLObject. A long press removes the view and clears the selection if
 * it held that object. setObjects replaces all views but ignores null or empty lists, leaving the
 * current views in place.
 */
package com.aldatro.video.ui.edit.handler.follow;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;
import com.huawei.hms.mlsdk.objects.MLObject;

import java.util.Collections;
import java.util.List;

public class FollowItemViewGroup extends FrameLayout {

    private MLObject selectedMLObject;

    public FollowItemViewGroup(@NonNull Context context) {
        super(context);
    }

    public FollowItemViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FollowItemViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void addObjectView(MLObject object) {
        if (object == null) return;
        View view = new View(getContext());
        Rect rect = object.getBorder();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
        params.setMargins(rect.left, rect.top, 0, 0);
        view.setBackgroundResource(R.drawable.shape_follow_bg);
        addView(view, params);
        view.setSelected(false);
        view.setTag(object);
        // Each view carries its MLObject as its tag, and selection and removal read it back from
        // there.
        view.setOnClickListener(this::selectObjectView);
        view.setOnLongClickListener(this::removeObjectView);
    }

    private boolean removeObjectView(View view) {
        if (selectedMLObject == view.getTag()) {
            selectedMLObject = null;
        }
        removeView(view);
        postInvalidate();
        // Returning true consumes the long press so the click listener does not also fire.
        return true;
    }

    private void selectObjectView(View view) {
        for (int i = 0, l = getChildCount(); i < l; i++) {
            View child = getChildAt(i);
            child.setSelected(child == view);
        }
        selectedMLObject = (MLObject) view.getTag();
    }

    public void setObjects(List<MLObject> objects) {
        if (objects == null || objects.size() <= 0) return;
        removeAllViews();
        // Reverses the caller's list in place, so the first object is added last and is drawn on
        // top in this FrameLayout.
        Collections.reverse(objects);
        for (int i = 0; i < objects.size(); i++) {
            addObjectView(objects.get(i));
        }
    }

    public MLObject getSelectedMLObject() {
        return selectedMLObject;
    }
}
