/*
 * Starts login and reacts to its success. If the saved flag is unset, login opens the user
 * agreement page. Otherwise it sends a WeChat authorization request whose state string records
 * whether the flow came from a VIP purchase. When chargeVip is set, onLoginSuccess opens the VIP
 * page for a logged-in user who is not VIP. Both are reached through the lazily created singleton.
 */
package vip;

import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import log.Logger;
import toast.ToastUtils;

import util.UserSession;

public class LoginHelper {
    private static volatile LoginHelper instance;

    /**
     * Double-checked locking: the volatile field makes the fully constructed instance visible to
     * other threads once it is assigned.
     */
    public static LoginHelper getInstance() {
        if (instance == null) {
            synchronized (LoginHelper.class) {
                if (instance == null) {
                    instance = new LoginHelper();
                }
            }
        }
        return instance;
    }

    private LoginHelper() {
    }

    // 登录入口，是否是去充值
    public void login(boolean chargeVip) {
        if (!(JFTBaseApplication.instance.getPrefs().getBoolean("has_login_to_new_page3"))) {
            // chargeVip is forwarded to the agreement page under the extra key tag_to_recharge.
            ARouter.getInstance().build("/ui/other/UserAgreementActivity").withBoolean("tag_to_recharge", chargeVip).navigation();
        } else {
            // 微信登录
            final SendAuth.Req req = new SendAuth.Req();
            //应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
            req.scope = "snsapi_userinfo";
            //用于保持请求和回调的状态
            req.state = "jy_login";
            if (chargeVip) {
                // The state string is the only part of the request that carries chargeVip, so the
                // flag survives the WeChat round trip only through this value.
                req.state = "jy_login_chargeVip";
            }
            // 微信调起授权对话框
            boolean wechatSendAuthResult = JFTBaseApplication.instance.getWxApi().sendReq(req);
            // false means the request was not handed to WeChat. The user only sees a toast, and no
            // retry is made.
            if (!wechatSendAuthResult) {
                ToastUtils.show("微信登录失败");
            }
        }
    }

    // 登录成功，若是充值入口且已登录、非VIP，则打开VIP页面
    public void onLoginSuccess(boolean chargeVip) {
        ToastUtils.show("登陆成功");
        // The redirect needs both a non-empty user id and a non-VIP user. The user-id check keeps
        // VipManager.openVipPage from bouncing straight back into login(true) from here.
        if (chargeVip && !TextUtils.isEmpty(UserSession.getInstance().getUserId()) && !UserSession.getInstance().isVip()) {
            VipManager.getInstance().openVipPage();
        }
    }

    public void onActivityStart(JFTBaseActivity activity) {
    }
}
