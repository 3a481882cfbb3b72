// Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth, not served): a plain
// sign-in service. One-click auth is not available here; the auth page settings are accepted.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.view.View;

public class AuthRegisterViewConfig {
    final View view;

    private AuthRegisterViewConfig(View view) {
        this.view = view;
    }

    public static class Builder {
        private View view;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setRootViewId(int rootViewId) {
            return this;
        }

        public Builder setCustomInterface(CustomInterface customInterface) {
            return this;
        }

        public AuthRegisterViewConfig build() {
            return new AuthRegisterViewConfig(view);
        }
    }

    public interface CustomInterface {
        void onClick(Context context);
    }
}
