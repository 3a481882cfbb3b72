// Stand-in for the Croppy crop library (renamed to com.elvalia.croppylib, not served): the generated
// binding base class of the crop screen layout; FragmentImageCropBindingImpl fills it in.
package com.elvalia.croppylib.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.elvalia.aspectratiorecyclerviewlib.aspectratio.AspectRatioRecyclerView;
import com.elvalia.croppylib.cropview.CropView;
import com.elvalia.croppylib.state.CropFragmentViewState;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Unlike the binding class that data binding generates, this stub has no static inflate or bind
 * methods. It only holds the views and the view state it is given, so it cannot inflate the crop
 * layout on its own.
 */
public abstract class FragmentImageCropBinding extends ViewDataBinding {
    public final AppBarLayout appBarLayout;
    public final AppCompatTextView buttonSizeHeight;
    public final AppCompatTextView buttonSizeWidth;
    public final CoordinatorLayout coordinatorLayout;
    public final CropView cropView;
    public final AppCompatImageView imageViewApply;
    public final AppCompatImageView imageViewCancel;
    public final ImageView ivFlipH;
    public final ImageView ivFlipV;
    public final ImageView ivRotation;
    public final LinearLayout llFunction;
    public final AspectRatioRecyclerView recyclerViewAspectRatios;
    protected CropFragmentViewState mViewState;

    protected FragmentImageCropBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                       AppBarLayout appBarLayout, AppCompatTextView buttonSizeHeight,
                                       AppCompatTextView buttonSizeWidth, CoordinatorLayout coordinatorLayout,
                                       CropView cropView, AppCompatImageView imageViewApply,
                                       AppCompatImageView imageViewCancel, ImageView ivFlipH, ImageView ivFlipV,
                                       ImageView ivRotation, LinearLayout llFunction,
                                       AspectRatioRecyclerView recyclerViewAspectRatios) {
        super(bindingComponent, root, localFieldCount);
        this.appBarLayout = appBarLayout;
        this.buttonSizeHeight = buttonSizeHeight;
        this.buttonSizeWidth = buttonSizeWidth;
        this.coordinatorLayout = coordinatorLayout;
        this.cropView = cropView;
        this.imageViewApply = imageViewApply;
        this.imageViewCancel = imageViewCancel;
        this.ivFlipH = ivFlipH;
        this.ivFlipV = ivFlipV;
        this.ivRotation = ivRotation;
        this.llFunction = llFunction;
        this.recyclerViewAspectRatios = recyclerViewAspectRatios;
    }

    public abstract void setViewState(CropFragmentViewState viewState);

    public CropFragmentViewState getViewState() {
        return mViewState;
    }
}
