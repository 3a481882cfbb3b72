// Stand-in for Android-PullToRefresh (com.handmark, not served): the base layout type and its
// two-way refresh listener; the app only implements the listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }
}
