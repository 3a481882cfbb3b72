/*
 * Starts the TTAdSdk ad SDK and hands out its ad manager. init delegates to initSdk, which builds
 * a TTAdConfig with buildConfig, calls TTAdSdk.init and then TTAdSdk.start, and passes the
 * asynchronous start result to the caller's InitCallback. Two static flags hold the state between
 * calls: initialized is set as soon as start has been requested, and startFailed is set by the
 * start failure callback so that the next init call tries again. getAdManager throws until init
 * has been called at least once.
 */
package util;

import android.content.Context;

import common.DeviceInfo;
import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;

import log.Logger;
import org.libpag.R;

public class AdSdkInitializer {

    /**
     * Set right after start is requested, not when it succeeds, so getAdManager already passes
     * while start is still pending.
     */
    private static boolean initialized = false;
    /**
     * Written from the SDK's fail callback; while true, the next initSdk call runs init and start
     * again.
     */
    private static boolean startFailed = false;
    /**
     * Reads the app id and app name from string resources of the given context. Logger.enabled
     * switches SDK debug output on or off, and direct downloads are allowed only on the wifi and
     * 3G network states.
     */
    private static TTAdConfig buildConfig(Context context){
        return new TTAdConfig.Builder()
                .appId(context.getResources().getString(com.douchuangzuo.ttcreate.R.string.tt_ad_android_appid))
                // 是否使用 textureView 播放视频
                .useTextureView(true)
                .appName(context.getResources().getString(R.string.app_name))
                .titleBarTheme(TTAdConstant.TITLE_BAR_THEME_DARK)
                .allowShowNotify(true)
                .debug(Logger.enabled)
                // 允许直接下载的网络状态
                .directDownloadNetworkType(TTAdConstant.NETWORK_STATE_WIFI, TTAdConstant.NETWORK_STATE_3G)
                // 不支持多进程
                .supportMultiProcess(false)
                .customController(new TTCustomController(){
                    // The controller denies the SDK wifi state, phone state, location and the
                    // Android id, and alist returns false. It allows writes to external storage,
                    // and the mac address and location provider fall back to the parent's
                    // defaults.
                    @Override
                    public boolean isCanUseWifiState() {
                        return false;
                    }

                    @Override
                    public String getMacAddress() {
                        return super.getMacAddress();
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return false;
                    }

                    @Override
                    public String getDevImei() {
                        // The IMEI and OAID callbacks both give the SDK the same value from
                        // DeviceInfo.getDeviceId.
                        return DeviceInfo.getDeviceId();
                    }

                    @Override
                    public boolean isCanUseLocation() {
                        return false;
                    }

                    @Override
                    public LocationProvider getTTLocation() {
                        return super.getTTLocation();
                    }

                    @Override
                    public String getDevOaid() {
                        return DeviceInfo.getDeviceId();
                    }

                    @Override
                    public boolean alist() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return false;
                    }
                }).build();
    }

    private static void initSdk(Context context, TTAdSdk.InitCallback callback){
        if (!initialized || startFailed){
            // Cleared before the new attempt so that only a failure from this start sets it again.
            startFailed = false;
            TTAdSdk.init(context, buildConfig(context));
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    if (callback != null){
                        callback.success();
                    }
                }

                @Override
                public void fail(int code, String msg) {
                    // Set before the caller is told, so a caller that retries from inside
                    // callback.fail gets a fresh init and start.
                    startFailed = true;
                    if (callback != null){
                        callback.fail(code, msg);
                    }
                }
            });
            // The success callback never touches either flag, so a started SDK stays on the else
            // path for good.
            initialized = true;
        }else{
            // Later calls report success at once without re-running init, while start is pending
            // or after it succeeded. After a failed start the next call starts the SDK again.
            if (callback != null){
                callback.success();
            }
        }
    }

    public static TTAdManager getAdManager(){
        // A failed start does not clear initialized, so after a failure this still returns the
        // SDK's manager instead of throwing.
        if (!initialized){
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context, TTAdSdk.InitCallback callback){
        initSdk(context, callback);
    }
}
