// Stand-in for the Croppy crop library (renamed to com.elvalia.croppylib, not served): its generated
// data-binding mapper. The crop screen of this stand-in builds its views in code, so no layout is
// mapped to a binding.
package com.elvalia.croppylib;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == BR.viewState ? "viewState" : id == BR._all ? "_all" : null;
    }
}
