/*
 * Data binding class for the image-crop fragment layout: it collects the layout's views into
 * binding slots and keeps the width and height button texts in step with a CropFragmentViewState.
 * Setting the viewState variable, or calling invalidateAll, marks dirty bits and requests a
 * rebind. executeBindings later takes those bits under the lock, clears them, reads both texts
 * from the state and writes them to the buttons. mDirtyFlags is the state shared between the
 * setters and executeBindings, guarded by synchronizing on this.
 */
package com.elvalia.croppylib.databinding;

import android.text.Spannable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.elvalia.croppylib.BR;
import com.elvalia.croppylib.R;
import com.elvalia.croppylib.state.CropFragmentViewState;

public class FragmentImageCropBindingImpl extends FragmentImageCropBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // Maps each view that has only an id to its slot in the bindings array. Slots 0 to 2 are
        // filled from the tagged root and button views instead, giving 12 slots in all.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.appBarLayout, 3);
        sViewsWithIds.put(R.id.imageViewCancel, 4);
        sViewsWithIds.put(R.id.imageViewApply, 5);
        sViewsWithIds.put(R.id.cropView, 6);
        sViewsWithIds.put(R.id.recyclerViewAspectRatios, 7);
        sViewsWithIds.put(R.id.ll_function, 8);
        sViewsWithIds.put(R.id.iv_rotation, 9);
        sViewsWithIds.put(R.id.iv_flip_v, 10);
        sViewsWithIds.put(R.id.iv_flip_h, 11);
    }

    /**
     * Bit 0x1 marks a changed viewState and bit 0x2 marks a full invalidation. The constructor's
     * invalidateAll replaces the initial all-ones value with 0x2.
     */
    private long mDirtyFlags = -1L;

    public FragmentImageCropBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    private FragmentImageCropBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (com.google.android.material.appbar.AppBarLayout) bindings[3]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
                , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
                , (com.elvalia.croppylib.cropview.CropView) bindings[6]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
                , (android.widget.ImageView) bindings[11]
                , (android.widget.ImageView) bindings[10]
                , (android.widget.ImageView) bindings[9]
                , (android.widget.LinearLayout) bindings[8]
                , (com.elvalia.aspectratiorecyclerviewlib.aspectratio.AspectRatioRecyclerView) bindings[7]
        );
        // Removes the tags the layout used to mark these views for binding.
        this.buttonSizeHeight.setTag(null);
        this.buttonSizeWidth.setTag(null);
        this.coordinatorLayout.setTag(null);
        setRootTag(root);
        // Forces a first binding pass, so the buttons get their texts even before any viewState is
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only the viewState variable belongs to this layout. Any other id returns false, so the
        // caller can tell the variable was not taken.
        if (BR.viewState == variableId) {
            setViewState((CropFragmentViewState) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewState(@Nullable CropFragmentViewState ViewState) {
        // The field is set before the dirty bit, so the pass requested below sees the new state.
        this.mViewState = ViewState;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewState);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so field changes never trigger a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing the flags in one locked step means a setter that runs during
        // binding marks fresh bits and gets its own pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Spannable viewStateHeightButtonTextJavaLangObjectNull = null;
        Spannable viewStateWidthButtonTextJavaLangObjectNull = null;
        com.elvalia.croppylib.state.CropFragmentViewState viewState = mViewState;

        // Mask 0x3 covers both bits, so either a new viewState or a full invalidation refreshes
        // both texts. With no viewState, both texts stay null and the buttons are set to null
        // text.
        if ((dirtyFlags & 0x3L) != 0) {

                if (viewState != null) {
                    // read viewState.getWidthButtonText(getRoot().getContext())
                    viewStateWidthButtonTextJavaLangObjectNull = viewState.getWidthButtonText(getRoot().getContext());
                    // read viewState.getHeightButtonText(getRoot().getContext())
                    viewStateHeightButtonTextJavaLangObjectNull = viewState.getHeightButtonText(getRoot().getContext());
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.buttonSizeHeight, viewStateHeightButtonTextJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.buttonSizeWidth, viewStateWidthButtonTextJavaLangObjectNull);
        }
    }
}
