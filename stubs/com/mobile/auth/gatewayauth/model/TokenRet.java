// Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth, not served): a plain
// sign-in service. One-click auth is not available here; the auth page settings are accepted.
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
    private String code;
    private String msg;
    private String token;

    public static TokenRet fromJson(String json) {
        TokenRet ret = new TokenRet();
        try {
            JSONObject object = new JSONObject(json);
            ret.code = object.optString("code", null);
            ret.msg = object.optString("msg", null);
            ret.token = object.optString("token", null);
        } catch (JSONException e) {
            ret.msg = json;
        }
        return ret;
    }

    public String toJsonString() {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("token", token).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getToken() {
        return token;
    }
}
