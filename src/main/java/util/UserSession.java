/*
 * Holds the signed-in user's state in memory and mirrors it to the app's ConfigStore. Setters
 * update the field at once; some persist on the caller's thread, others on a new thread that locks
 * the instance. run is synchronized on the same instance and either loads every stored key into
 * the fields or removes the keys, depending on the loaded flag. startLoad sets loaded and runs it
 * in the background. logout clears the in-memory account fields and the ApiConfig userId and
 * token, then runs it with loaded false to wipe storage.
 */
package util;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.ParamsSettingBean;
import com.aldatro.video.model.ProductBean;
import com.aldatro.video.model.UserInfoBean;
import log.Logger;
import app.network2.ApiConfig;
import config.ConfigStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class UserSession implements Runnable {
    private static final String TAG = UserSession.class.getSimpleName();

    private String userId;
    private String token;
    private String openId;
    private boolean isVip;
    private boolean pendingFlag;
    private boolean boundFlag;
    private List<ProductBean.ProductItem> productList;
    private ProductBean.ProductItem selectedProduct;
    private ParamsSettingBean paramsSetting;

    private String nickName;
    private String phone = "";
    private String avatarUrl;
    private String loginHint;
    private UserInfoBean.Data userData;
    private String pendingCode;
    /**
     * Stays -1 until run loads the stored "magicOrder" value.
     */
    private int magicOrder = -1;
    private boolean enableMagic;
    private boolean enableBookVideo;
    private boolean enableVipTips;
    private boolean hasDoubleConfirm;
    /**
     * run replaces this list with whatever it reads from "disableFeatures", which can be null;
     * getDisabledFeatures guards against that case.
     */
    private List<String> disabledFeatures = new ArrayList<>();
    private List<String> splashAdIds = new ArrayList<>();
    private boolean pendingFlagQ;
    private boolean magicFaceBindPhone;
    private boolean magicAiDraw;
    private boolean hasShowVipRemoveAds;
    private boolean adPush;
    private boolean hasDoMagic;
    /**
     * setCounter is the only method that writes this value, getCounter and getKeyboardHeight both
     * read it, and run neither stores nor loads it.
     */
    private int counter = 0;
    /**
     * Chooses run's branch: true copies stored values into the fields, false deletes the stored
     * keys.
     */
    private boolean loaded;

    /**
     * CookieSyncManager.createInstance must run before its getInstance; the final sync flushes the
     * removal of all WebView cookies.
     */
    public void clearCookies() {
        CookieSyncManager.createInstance(JFTBaseApplication.instance);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * The holder class builds the instance with loaded true on first access. Its fields keep their
     * defaults until startLoad or run fills them.
     */
    public static UserSession getInstance() {
        return SingletonHolder.instance;
    }

    public List<String> getDisabledFeatures() {
        return disabledFeatures != null ? disabledFeatures : Collections.emptyList();
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        // Writes to preferences on the caller's thread, unlike setOpenId and setUserId.
        JFTBaseApplication.instance.getPrefs().putString("nickName", nickName);
    }


    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
        // The writer thread locks the instance, so it waits for any running load or wipe. It
        // stores the value only if no newer openId was set meanwhile: setOpenId("a") then
        // setOpenId("b") before the first thread runs leaves "a" unstored.
        new Thread(() -> {
            synchronized (this) {
                if (Objects.equals(this.openId, openId)) {
                    storeOpenId(openId);
                }
            }
        }).start();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        JFTBaseApplication.instance.getPrefs().putString("user_phone", phone);
    }

    public boolean isPendingFlagQ() {
        return pendingFlagQ;
    }

    /**
     * Instances built here are separate from the one getInstance returns. They load or wipe
     * storage only when run is called.
     */
    public UserSession(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean hasDoubleConfirm() {
        return hasDoubleConfirm;
    }

    public boolean isBookVideoEnabled() {
        return enableBookVideo;
    }

    public boolean isMagicEnabled() {
        return enableMagic;
    }

    public boolean isBoundFlag() {
        return boundFlag;
    }

    public boolean isVipTipsEnabled() {
        return enableVipTips;
    }

    public boolean isDoMagic() {
        return hasDoMagic;
    }

    public boolean isAdPush() {
        return adPush;
    }

    public boolean isMagicFaceBindPhone() {
        return magicFaceBindPhone;
    }

    public boolean isPendingFlag() {
        return pendingFlag;
    }

    public boolean isVipRemoveAdsShown() {
        return hasShowVipRemoveAds;
    }

    public boolean isVip() {
        return isVip;
    }

    /**
     * Each setter called here persists its own key, some of them asynchronously. The whole profile
     * is then stored under "user_Profile" on the calling thread, and run reads that key back into
     * userData.
     */
    public void updateUserData(UserInfoBean.Data userProfile) {
        setUserId(userProfile.userId);
        setOpenId(userProfile.openId);
        setAvatarUrl(userProfile.avatar);
        setVip(userProfile.isVip);
        setNickName(userProfile.nickname);
        userData = userProfile;
        setPhone(userProfile.phone);
        JFTBaseApplication.instance.getPrefs().putObject("user_Profile", userProfile);
    }

    /**
     * Clears the account fields and ApiConfig synchronously, so isLogin turns false at once. A
     * background run with loaded false then removes the stored keys. Flags such as enableMagic
     * keep their in-memory values.
     */
    public void logout() {
        loaded = false;
        ApiConfig.token = "";
        ApiConfig.userId = "";
        userId = "";
        openId = "";
        avatarUrl = "";
        nickName = "";
        token = "";
        isVip = false;
        phone = "";
        userData = null;
        new Thread(this).start();
    }

    public void setDoubleConfirm(boolean hasDoubleConfirm) {
        this.hasDoubleConfirm = hasDoubleConfirm;
        JFTBaseApplication.instance.getPrefs().putBoolean("hasDoubleConfirm", hasDoubleConfirm);
    }

    public void setDoMagic(boolean hasDoMagic) {
        this.hasDoMagic = hasDoMagic;
        JFTBaseApplication.instance.getPrefs().putBoolean("hasDoMagic", hasDoMagic);
    }

    public void setAdPush(boolean adPush) {
        this.adPush = adPush;
        JFTBaseApplication.instance.getPrefs().putBoolean("adPush", adPush);
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getPendingCode() {
        return pendingCode;
    }

    /**
     * productList must not be null. Its first item becomes the selection, and an empty list keeps
     * whatever was selected before.
     */
    public void setProductList(List<ProductBean.ProductItem> productList) {
        this.productList = productList;
        if (!productList.isEmpty()) {
            setSelectedProduct(productList.get(0));
        }
    }

    public void setSelectedProduct(ProductBean.ProductItem selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    public void setVipRemoveAdsShown(boolean hasShowVipRemoveAds) {
        this.hasShowVipRemoveAds = hasShowVipRemoveAds;
        JFTBaseApplication.instance.getPrefs().putBoolean("hasShowVipRemoveAds", hasShowVipRemoveAds);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        ApiConfig.userId = userId;
        new Thread(() -> {
            synchronized (this) {
                if (Objects.equals(this.userId, userId)) {
                    storeUserId(userId);
                }
            }
        }).start();
    }

    /** The soft keyboard's height, as KeyboardHeightObserver stores it with setCounter. */
    public int getKeyboardHeight() {
        return counter;
    }

    public int getCounter() {
        return counter;
    }

    public int getMagicOrder() {
        return magicOrder;
    }

    /**
     * An empty or null token also clears WebView cookies. storeToken reads the field when its
     * thread runs, so after two quick calls both threads may store the later token.
     */
    public void setToken(String token) {
        if (TextUtils.isEmpty(token)) {
            clearCookies();
        }
        this.token = token;
        ApiConfig.token = token;
        new Thread(this::storeToken).start();
    }

    public String getAppId() {
        return "YOUR_APP_ID";
    }

    public boolean isLifetimeVip() {
        if (userData == null) return false;
        // Only the exact subscribeType "android.lifetime" counts. With no profile held, the result
        // is false.
        return Objects.equals(userData.subscribeType, "android.lifetime");
    }

    public boolean isDebugMode() {
        return false;
    }

    public boolean isFeatureEnabled(String feature) {
        // A feature counts as enabled unless its name is in the disabled list. With an empty or
        // null list, for example before loading, every feature is enabled.
        return !getDisabledFeatures().contains(feature);
    }

    /**
     * Uses the same stale-write check as setOpenId, comparing the current isVip with the value
     * this call set.
     */
    public void setVip(boolean vip) {
        isVip = vip;
        new Thread(() -> {
            synchronized (this) {
                if (isVip == vip) {
                    storeIsVV(vip);
                }
            }
        }).start();
    }

    public ParamsSettingBean getParams() {
        return paramsSetting;
    }

    /**
     * Changes only the in-memory flag; the stored "isVV" value, which the next load reads, stays
     * as it was.
     */
    public void setVipLocal(boolean vip) {
        isVip = vip;
    }

    public String getLoginHint() {
        return loginHint;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        // Unlike the other writer threads, this one takes no lock and does not check for a newer
        // value, so writes land in whatever order the threads run.
        new Thread(() -> storeWxImgUrl(avatarUrl)).start();
    }

    public void setParams(ParamsSettingBean paramsSetting) {
        this.paramsSetting = paramsSetting;
    }

    @Override
    public synchronized void run() {
        try {
            ConfigStore prefs = JFTBaseApplication.instance.getPrefs();
            if (loaded) {
                // Fields are assigned in this order. If a read throws, the catch logs it and every
                // field after that point keeps its previous value.
                userData = prefs.getObject("user_Profile", UserInfoBean.Data.class);
                userId = prefs.getString("userId");
                openId = prefs.getString("openId");
                isVip = prefs.getBoolean("isVV");
                avatarUrl = prefs.getString("wxImgUrl");
                token = prefs.getString("token");
                magicOrder = prefs.getInt("magicOrder");
                disabledFeatures = prefs.getObject("disableFeatures", List.class);
                splashAdIds = prefs.getObject("splashAdIds", List.class);
                enableVipTips = prefs.getBoolean("enableVipTips");
                nickName = prefs.getString("nickName");
                enableMagic = prefs.getBoolean("enableMagic");
                enableBookVideo = prefs.getBoolean("enableBookVideo");
                hasDoMagic = prefs.getBoolean("hasDoMagic");
                hasDoubleConfirm = prefs.getBoolean("hasDoubleConfirm");
                hasShowVipRemoveAds = prefs.getBoolean("hasShowVipRemoveAds");
                paramsSetting = prefs.getObject("compliteParams", ParamsSettingBean.class);
                phone = prefs.getString("user_phone");
                magicFaceBindPhone = prefs.getBoolean("magicFaceBindPhone");
                magicAiDraw = prefs.getBoolean("magicAiDraw");
                adPush = prefs.getBoolean("adPush");
                // Copies the loaded credentials into ApiConfig, as setUserId and setToken do when
                // they are called.
                ApiConfig.userId = userId;
                ApiConfig.token = token;
            } else {
                // Removes the stored keys, including some that the load branch never reads, such
                // as "isManager", "loanBean" and "phone".
                prefs.remove("user_Profile");
                prefs.remove("userId");
                prefs.remove("wxImgUrl");
                prefs.remove("isVV");
                prefs.remove("openId");
                prefs.remove("token");
                prefs.remove("phone");
                prefs.remove("isManager");
                prefs.remove("isRoot");
                prefs.remove("token");
                prefs.remove("loanBean");
                prefs.remove("nickName");
                prefs.remove("enableMagic");
                prefs.remove("hasDoMagic");
                prefs.remove("hasDoubleConfirm");
                prefs.remove("hasShowVipRemoveAds");
                prefs.remove("compliteParams");
                prefs.remove("magicOrder");
                prefs.remove("enableVipTips");
                prefs.remove("user_phone");
                prefs.remove("disableFeatures");
                prefs.remove("splashAdIds");
                prefs.remove("magicFaceBindPhone");
                prefs.remove("magicAiDraw");
                prefs.remove("adPush");
                prefs.remove("copy_asset_from_camera"); // clear camera copy flag
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public String getUserId() {
        return userId;
    }

    public boolean isLogin() {
        // True for any non-empty userId. logout sets userId to "", so this turns false
        // immediately.
        return !TextUtils.isEmpty(userId);
    }

    public List<ProductBean.ProductItem> getProductList() {
        return productList;
    }

    public String getToken() {
        return token;
    }

    public ProductBean.ProductItem getSelectedProduct() {
        return selectedProduct;
    }

    public String getVipExpireTime() {
        // Returns "" when no profile is held; the profile's own vipExpireTime is returned as is.
        if (userData == null) return "";
        return userData.vipExpireTime;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    private static void storeOpenId(String openId) {
        JFTBaseApplication.instance.getPrefs().putString("openId", openId);
    }

    private static void storeIsVV(boolean isVV) {
        JFTBaseApplication.instance.getPrefs().putBoolean("isVV", isVV);
    }

    private static void storeWxImgUrl(String wxImgUrl) {
        JFTBaseApplication.instance.getPrefs().putString("wxImgUrl", wxImgUrl);
    }

    private static void storeUserId(String userId) {
        JFTBaseApplication.instance.getPrefs().putString("userId", userId);
    }

    private void storeToken() {
        // Reads the field when the thread runs, not a value captured when setToken was called.
        JFTBaseApplication.instance.getPrefs().putString("token", token);
    }

    public void startLoad() {
        // loaded is set before the thread starts, so run takes the load branch.
        loaded = true;
        new Thread(this).start();
    }

    private static final class SingletonHolder {
        static final UserSession instance = new UserSession(true);
    }

}
