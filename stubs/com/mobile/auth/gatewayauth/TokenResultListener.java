// Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth, not served): a plain
// sign-in service. One-click auth is not available here; the auth page settings are accepted.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
