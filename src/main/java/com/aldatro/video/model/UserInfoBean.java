/*
 * data groups the account's identifiers, display details and VIP state as the server sends them,
 * with the expiry time kept as a string.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * The logged-in user's profile.
 */
public class UserInfoBean extends ApiResponse {

    public Data data;

    public static class Data {
        public String userId;
        public String openId;
        public String nickname;
        public String avatar;
        public String phone;
        public boolean isVip;
        public String vipExpireTime;
        /** Kind of subscription, e.g. "android.lifetime". */
        public String subscribeType;
    }
}
