// Stand-in for the ByteDance/Pangle ads SDK (com.bytedance.sdk.openadsdk, not served): a plain ad
// service that lets the flows run (ads load, show and close; callbacks on the main looper).
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int INTERACTION_TYPE_BROWSER = 2;
    public static final int INTERACTION_TYPE_LANDING_PAGE = 3;
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;
    public static final int NETWORK_STATE_MOBILE = 1;
    public static final int NETWORK_STATE_2G = 2;
    public static final int NETWORK_STATE_3G = 3;
    public static final int NETWORK_STATE_WIFI = 4;
    public static final int NETWORK_STATE_4G = 5;
    public static final int TITLE_BAR_THEME_LIGHT = 0;
    public static final int TITLE_BAR_THEME_DARK = 1;

    public enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
