/*
 * Supplies the data-binding framework with this module's lookup tables: binding-variable ids to
 * names, layout tags to layout ids, and the mappers of the modules it depends on. Both layout
 * tables are empty, so getDataBinder always returns null and getLayoutId always returns 0. Actual
 * binding objects therefore come from the mappers returned by collectDependencies. The nested
 * holder classes keep their tables in static fields that are built the first time each holder is
 * touched.
 */
package com.aldatro.video;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Index 0 holds the "_all" id and index 1 holds viewState; convertBrIdToString reads its names
   * from here.
   */
  private static class BrIdHolder {
    static final SparseArray<String> brIdNames = new SparseArray<>(2);

    static {
      brIdNames.put(0, "_all");
      brIdNames.put(1, "viewState");
    }
  }

  private static class LayoutIdHolder {
    static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);
  }

  private static final SparseIntArray viewTagLayouts = new SparseIntArray(0);

  /**
   * Lists the mappers of the base adapters library and of two library modules, so the framework
   * can also resolve their layouts and variable ids.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.elvalia.aspectratiorecyclerviewlib.DataBinderMapperImpl());
    result.add(new com.elvalia.croppylib.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // This module registers no layouts of its own; only the tag is checked.
    int localizedLayoutId = viewTagLayouts.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = viewTagLayouts.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unregistered tag gives 0, which means this module has no layout for it.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIdHolder.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Any id other than 0 or 1 yields null, because SparseArray.get returns null for a missing
    // key.
    String tmpVal = BrIdHolder.brIdNames.get(localId);
    return tmpVal;
  }
}
