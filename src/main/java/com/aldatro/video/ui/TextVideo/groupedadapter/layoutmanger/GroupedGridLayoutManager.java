/*
 * Grid layout manager built with no context and one span, so each item fills a row; any span size
 * lookup set on it is dropped.
 */
package com.aldatro.video.ui.TextVideo.groupedadapter.layoutmanger;

import androidx.recyclerview.widget.GridLayoutManager;

public class GroupedGridLayoutManager extends GridLayoutManager {

    protected GroupedGridLayoutManager() {
        super(null,1);
    }


    // Span size lookups are intentionally ignored.
    @Override
    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
    }
}
