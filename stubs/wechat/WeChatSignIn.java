/*
 * Stand-in for WeChat as a sign-in service (the WeChat app's authorisation page, not on this host).
 * The served WeChat SDK does everything else, and answers as on a phone without WeChat. Where the
 * app asks WeChat to sign in (IWXAPI.sendReq with a SendAuth.Req), this answers as WeChat does once
 * the user agrees: it starts the app's .wxapi.WXEntryActivity, through the SDK's own message
 * channel, with a SendAuth.Resp carrying a fresh code and the request's state.
 */
package wechat;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.UUID;

public final class WeChatSignIn {

    private WeChatSignIn() {
    }

    /** The SDK's api, with sign-in requests answered here. */
    public static IWXAPI wrap(Context context, IWXAPI api) {
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendReq") && args[0] instanceof SendAuth.Req) {
                return answer(context, (SendAuth.Req) args[0]);
            }
            try {
                return method.invoke(api, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private static boolean answer(Context context, SendAuth.Req req) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = UUID.randomUUID().toString().replace("-", "");
        resp.state = req.state;
        resp.transaction = req.transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The mark by which the SDK's handleIntent knows a message from WeChat.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        return MMessageActV2.send(context, args);
    }
}
