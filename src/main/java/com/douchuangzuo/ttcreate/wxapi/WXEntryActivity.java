package com.douchuangzuo.ttcreate.wxapi;

import android.os.Bundle;

import com.android.volley.VolleyError;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.RefreshLoginFailRelatedViewEvent;
import com.aldatro.video.model.RefreshLoginSuccessRelatedViewEvent;
import com.aldatro.video.model.UserInfoBean;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

import app.ui.tools.ActivityResponseListener;
import request.RequestParams;
import toast.ToastUtils;
import util.UserSession;
import vip.LoginHelper;

/**
 * Where WeChat hands back its answer to a request of this app (the SDK starts this class of the app
 * package). A sign-in answer's code is exchanged with the backend for the user and a token.
 */
public class WXEntryActivity extends JFTBaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!JFTBaseApplication.instance.getWxApi().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (!(baseResp instanceof SendAuth.Resp)) {
            finish();
            return;
        }
        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
        // Refused (ERR_AUTH_DENIED) or cancelled (ERR_USER_CANCEL): nothing is stored.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK || resp.code == null) {
            ToastUtils.show("微信登录失败");
            EventBus.getDefault().post(new RefreshLoginFailRelatedViewEvent());
            finish();
            return;
        }
        activityHelper.wxLogin(resp.code, new RequestParams(false, false, new ActivityResponseListener<UserInfoBean>(this) {
            @Override
            protected void onSuccess(UserInfoBean response) {
                UserSession.getInstance().updateUserData(response.data);
                UserSession.getInstance().setToken(response.userToken);
                EventBus.getDefault().post(new RefreshLoginSuccessRelatedViewEvent());
                LoginHelper.getInstance().onLoginSuccess("jy_login_chargeVip".equals(resp.state));
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                EventBus.getDefault().post(new RefreshLoginFailRelatedViewEvent());
                finish();
            }
        }));
    }
}
