// Stand-in for AspectRatioRecyclerView (Croppy dependency, renamed to com.elvalia, not served): the
// list of aspect ratios on the crop screen; a plain RecyclerView here.
package com.elvalia.aspectratiorecyclerviewlib.aspectratio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class AspectRatioRecyclerView extends RecyclerView {
    public AspectRatioRecyclerView(Context context) {
        super(context);
    }

    public AspectRatioRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
