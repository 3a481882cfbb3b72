// Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth, not served): a plain
// sign-in service. One-click auth is not available here; the auth page settings are accepted.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {

    /**
     * Every setter here ignores its argument and returns the same builder, and create() gives an
     * empty config. In the Aliyun SDK these settings style the one-click auth page, so in this
     * stub no navigation, logo, button, slogan, privacy or dialog setting has any effect.
     */
    public static class Builder {
        public Builder setAppPrivacyOne(String name, String url) {
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int color) {
            return this;
        }

        public Builder setPrivacyConectTexts(String[] texts) {
            return this;
        }

        public Builder setPrivacyOperatorIndex(int index) {
            return this;
        }

        public Builder setPrivacyState(boolean state) {
            return this;
        }

        public Builder setCheckboxHidden(boolean hidden) {
            return this;
        }

        public Builder setNavHidden(boolean hidden) {
            return this;
        }

        public Builder setSwitchAccHidden(boolean hidden) {
            return this;
        }

        public Builder setNavReturnHidden(boolean hidden) {
            return this;
        }

        public Builder setDialogBottom(boolean bottom) {
            return this;
        }

        public Builder setPackageName(String packageName) {
            return this;
        }

        public Builder setNavColor(int color) {
            return this;
        }

        public Builder setWebNavColor(int color) {
            return this;
        }

        public Builder setLogoOffsetY(int offset) {
            return this;
        }

        public Builder setLogoWidth(int width) {
            return this;
        }

        public Builder setLogoHeight(int height) {
            return this;
        }

        public Builder setLogoImgPath(String path) {
            return this;
        }

        public Builder setNumFieldOffsetY(int offset) {
            return this;
        }

        public Builder setNumberSizeDp(int size) {
            return this;
        }

        public Builder setLogBtnWidth(int width) {
            return this;
        }

        public Builder setLogBtnMarginLeftAndRight(int margin) {
            return this;
        }

        public Builder setLogBtnHeight(int height) {
            return this;
        }

        public Builder setLogBtnTextSizeDp(int size) {
            return this;
        }

        public Builder setLogBtnBackgroundPath(String path) {
            return this;
        }

        public Builder setLogBtnOffsetY(int offset) {
            return this;
        }

        public Builder setSloganText(String text) {
            return this;
        }

        public Builder setSloganOffsetY(int offset) {
            return this;
        }

        public Builder setSloganTextSizeDp(int size) {
            return this;
        }

        public Builder setPageBackgroundPath(String path) {
            return this;
        }

        public Builder setAuthPageActIn(String in, String out) {
            return this;
        }

        public Builder setAuthPageActOut(String in, String out) {
            return this;
        }

        public Builder setVendorPrivacyPrefix(String prefix) {
            return this;
        }

        public Builder setVendorPrivacySuffix(String suffix) {
            return this;
        }

        public Builder setDialogWidth(int width) {
            return this;
        }

        public Builder setDialogHeight(int height) {
            return this;
        }

        public Builder setScreenOrientation(int orientation) {
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
