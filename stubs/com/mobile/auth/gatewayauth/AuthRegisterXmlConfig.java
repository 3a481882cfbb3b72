// Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth, not served): a plain
// sign-in service. One-click auth is not available here; the auth page settings are accepted.
package com.mobile.auth.gatewayauth;

import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;

public class AuthRegisterXmlConfig {
    final int layoutId;
    final AbstractPnsViewDelegate delegate;

    private AuthRegisterXmlConfig(int layoutId, AbstractPnsViewDelegate delegate) {
        this.layoutId = layoutId;
        this.delegate = delegate;
    }

    public static class Builder {
        private int layoutId;
        private AbstractPnsViewDelegate delegate;

        public Builder setLayout(int layoutId, AbstractPnsViewDelegate delegate) {
            this.layoutId = layoutId;
            this.delegate = delegate;
            return this;
        }

        public AuthRegisterXmlConfig build() {
            return new AuthRegisterXmlConfig(layoutId, delegate);
        }
    }
}
