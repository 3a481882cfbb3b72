// Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth, not served): a plain
// sign-in service. One-click auth is not available here; the auth page settings are accepted.
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    private View rootView;

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public View getRootView() {
        return rootView;
    }

    public View findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    public abstract void onViewCreated(View view);
}
