/*
 * Routes users to the VIP page and applies a successful payment. openVipPage sends users without a
 * user id into LoginHelper.login(true) and everyone else to the VIP activity. onPaySuccess shows a
 * congratulation toast on the main thread, marks the session as VIP, and posts a refresh event
 * through EventBus.
 */
package vip;

import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;

import com.aldatro.video.model.RefreshPaySuccessRelatedViewEvent;

import log.Logger;
import toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import util.MainHandler;
import util.UserSession;

public class VipManager {
    private static volatile VipManager instance;

    /**
     * This is the same lazy double-checked singleton as LoginHelper, relying on the volatile
     * field.
     */
    public static VipManager getInstance() {
        if (instance == null) {
            synchronized (VipManager.class) {
                if (instance == null) {
                    instance = new VipManager();
                }
            }
        }
        return instance;
    }

    private VipManager() {
    }

    private static void showWelcomeMessage() {
        ToastUtils.show("恭喜您成为尊贵的VIP用户，您已获得所有的功能权限！");
    }

    // 打开进入会员页面
    public void openVipPage() {
        if (TextUtils.isEmpty(UserSession.getInstance().getUserId())) {
            // Passing true keeps the purchase intent, so LoginHelper.onLoginSuccess calls
            // openVipPage again for a logged-in user who is not VIP.
            LoginHelper.getInstance().login(true);
        } else {
            ARouter.getInstance().build("/widget/NewVipActivity").navigation();
        }
    }

    // 支付成功

    public void onPaySuccess() {
        // The toast is posted to the main thread, so onPaySuccess may be called from any thread.
        // The VIP flag and the event below run on the calling thread and can happen before the
        // toast appears.
        MainHandler.getInstance().postOnMain(VipManager::showWelcomeMessage);
        UserSession.getInstance().setVip(true);
        // The event is posted after setVip(true), so subscribers that read UserSession already see
        // the new VIP state.
        EventBus.getDefault().post(new RefreshPaySuccessRelatedViewEvent());
    }
}
