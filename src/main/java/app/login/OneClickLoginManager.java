/*
 * Runs a one-click phone binding flow in several steps. requestUserTokenInfo fetches an SDK key
 * from the server, and on success initAuthHelper hands it to the shared PhoneNumberAuthHelper and
 * posts openLoginPage to the main thread. openLoginPage shows the dialog and asks for a login
 * token, which arrives in tokenListener. On code 600000 the token goes to fetchPhoneByToken, which
 * exchanges it with the server for a phone number, saves it in UserSession and notifies the
 * LoginCallback. The activity field holds the calling screen for one flow and is cleared on the
 * exit paths.
 */
package app.login;

import android.widget.Toast;

import com.android.volley.VolleyError;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.GetUserPhoneByTokenResponse;
import com.aldatro.video.model.GetUserTokenInfoResponse;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.nirvana.tools.core.ComponentSdkCore;

import app.ui.tools.ActivityResponseListener;
import log.Logger;
import request.RequestParams;
import util.MainHandler;
import util.UserSession;

public class OneClickLoginManager {
    private static final String TAG = "OneClickLoginManager";

    private PhoneNumberAuthHelper authHelper;

    /**
     * SDK key from getUserTokenInfo; it starts empty and is overwritten on each successful key
     * request before initAuthHelper passes it to setAuthSDKInfo.
     */
    private String authInfo = "";

    /**
     * Optional listener for a finished binding; it survives across flows until replaced and may be
     * null.
     */
    private LoginCallback dialogConfig;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialisation makes that happen once.
     */
    private static final class InstanceHolder {
        static final OneClickLoginManager INSTANCE = new OneClickLoginManager();
    }

    public static OneClickLoginManager getInstance() {
        return OneClickLoginManager.InstanceHolder.INSTANCE;
    }

    /**
     * Screen that started the current flow; set in initAuthHelper, read by fetchPhoneByToken and
     * reset to null when a flow ends.
     */
    private JFTBaseActivity activity;

    private final TokenResultListener tokenListener = new TokenResultListener() {
        /**
         * 获取失败
         */
        @Override
        public void onTokenFailed(String tokenJson) {
            Logger.debug(TAG, "onTokenFailed：" + tokenJson);
            // Loading is hidden before parsing, so the spinner goes away even if fromJson throws.
            authHelper.hideLoginLoading();

            try {
                TokenRet tokenRet = TokenRet.fromJson(tokenJson);
                // A user cancel is only logged; any other failure code shows a toast that points
                // to other login methods.
                if ("700000".equals(tokenRet.getCode())) {
                    Logger.debug(TAG, "CODE_ERROR_USER_CANCEL：" + tokenJson);
                } else {
                    Toast.makeText(ComponentSdkCore.getApplicationContext(), "一键登录失败切换到其他登录方式", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            // Failure closes the page and detaches the listener, so later SDK results don't reach
            // this finished flow.
            authHelper.quitLoginPage();
            authHelper.setAuthListener(null);

            activity = null;
        }

        /**
         * 获取成功
         */
        @Override
        public void onTokenSuccess(String tokenJson) {
            Logger.debug(TAG, "onTokenSuccess");
            try {
                TokenRet tokenRet = TokenRet.fromJson(tokenJson);
                // Both codes come through this callback: 600001 is only logged, while 600000
                // carries the token that moves the flow on.
                if ("600001".equals(tokenRet.getCode())) {
                    // 界面唤醒成功
                    Logger.debug(TAG, "唤起授权页成功：" + tokenJson);

                }

                if ("600000".equals(tokenRet.getCode())) {
                    // Detached before the server call, so further SDK results can't start a second
                    // exchange while the request runs.
                    authHelper.setAuthListener(null);
                    fetchPhoneByToken(tokenRet.getToken());
                }

            } catch (Exception e) {
                Logger.error(TAG, e);
            }

        }
    };

    /**
     * 初始化
     */
    private void initAuthHelper(JFTBaseActivity activity) {
        this.activity = activity;

        authHelper = PhoneNumberAuthHelper.getInstance(activity, tokenListener);

        //SDK日志
        authHelper.getReporter().setLoggerEnable(Logger.enabled);
        //设置密钥
        authHelper.setAuthSDKInfo(authInfo);

        // The page creates views and shows a dialog, so it is opened on the main thread.
        MainHandler.getInstance().postOnMain(() -> {
            openLoginPage(activity);
        });
    }

    private void fetchPhoneByToken(String token) {
        // Copied to a local so the null check and the request use the same reference.
        JFTBaseActivity activity = this.activity;
        if (activity == null) {
            authHelper.hideLoginLoading();
            return;
        }

        activity.activityHelper.getUserPhoneByToken(token, new RequestParams(false, false, new ActivityResponseListener<GetUserPhoneByTokenResponse>(activity) {
            @Override
            protected void onSuccess(GetUserPhoneByTokenResponse response) {
                // A response without data closes the page quietly: no toast, no phone update and
                // no callback.
                if (response.data == null) {
                    authHelper.hideLoginLoading();
                    authHelper.quitLoginPage();
                    OneClickLoginManager.this.activity = null;
                    return;
                }

                Logger.debug(TAG, "getUserPhoneByToken, phone:" + response.data.phone);
                authHelper.hideLoginLoading();
                authHelper.quitLoginPage();


                OneClickLoginManager.this.activity.showToast("已绑定您手机号：" + response.data.phone);

                OneClickLoginManager.this.activity = null;

                // 更新本地用户手机号
                UserSession.getInstance().setPhone(response.data.phone);

                // With no callback set, binding ends after the toast and the session update.
                if (dialogConfig != null) {
                    dialogConfig.onPhoneBound();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                authHelper.hideLoginLoading();

                OneClickLoginManager.this.activity.showToast("绑定异常，请稍后重拾");

                OneClickLoginManager.this.activity = null;
                authHelper.quitLoginPage();
            }
        }));
    }

    private void openLoginPage(JFTBaseActivity activity) {
        // 竖屏弹窗模式
        PortDialogConfig portDialogConfig = new PortDialogConfig(activity, authHelper);
        portDialogConfig.showLoginDialog();

        //返回操作交由接入方控制
        authHelper.userControlAuthPageCancel();

        //回调监听
        authHelper.setAuthListener(tokenListener);
        // The result of this request, with a timeout of 5000, comes back through tokenListener.
        authHelper.getLoginToken(activity, 5000);
    }

    /**
     * step 1：查询秘钥
     */
    public void requestUserTokenInfo(final JFTBaseActivity activity) {
        activity.postLoadingState(TimelineEditHandler.LoadingType.NONE);
        activity.activityHelper.getUserTokenInfo(new RequestParams(false, false, new ActivityResponseListener<GetUserTokenInfoResponse>(activity) {
            @Override
            protected void onSuccess(GetUserTokenInfoResponse response) {
                // step 2
                authInfo = response.data.info;
                activity.dismissLoadingDelayed();
                initAuthHelper(activity);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // On failure only the loading state is removed; no page opens and the flow stops
                // here.
                activity.dismissLoadingDelayed();
            }
        }));
    }

    public void setDialogConfig(LoginCallback dialogConfig) {
        this.dialogConfig = dialogConfig;
    }

    public interface LoginCallback {

        void onPhoneBound();
    }
}
