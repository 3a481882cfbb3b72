// Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth, not served): a plain
// sign-in service. One-click auth is not available here; the auth page settings are accepted.
// getLoginToken answers on the main looper through the TokenResultListener with code 600024
// (terminal does not support one-click auth), so the app falls back to its other sign-in ways.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobile.auth.gatewayauth.model.TokenRet;
import com.nirvana.tools.core.ComponentSdkCore;

public class PhoneNumberAuthHelper {
    public static final String CODE_ERROR_UNSUPPORTED = "600024";
    private static PhoneNumberAuthHelper instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PnsReporter reporter = new PnsReporter();
    private TokenResultListener listener;

    private PhoneNumberAuthHelper() {
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        ComponentSdkCore.register(context);
        instance.listener = listener;
        return instance;
    }

    public PnsReporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String info) {
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void addAuthRegistViewConfig(String name, AuthRegisterViewConfig config) {
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
    }

    public void removeAuthRegisterXmlConfig() {
    }

    public void removeAuthRegisterViewConfig() {
    }

    public void userControlAuthPageCancel() {
    }

    public void getLoginToken(Context context, int timeoutMs) {
        TokenRet ret = new TokenRet();
        ret.setCode(CODE_ERROR_UNSUPPORTED);
        ret.setMsg("one-click sign-in is not available on this device");
        String json = ret.toJsonString();
        main.post(() -> {
            TokenResultListener l = listener;
            if (l != null) {
                l.onTokenFailed(json);
            }
        });
    }

    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
    }

    public interface AuthUIControlClickListener {
        void onClick(String code, Context context, String jsonString);
    }

    public static class PnsReporter {
        private boolean loggerEnable;

        public void setLoggerEnable(boolean enable) {
            loggerEnable = enable;
        }
    }
}
