/*
 * Builds the vertical dialog layout for the phone auth SDK and handles its UI events.
 * showLoginDialog registers handleUiClick, clears earlier custom views and measures the screen in
 * dp through updateLayoutSize. It then derives the dialog width, the dialog height and a vertical
 * unit from layoutWidth and layoutHeight, and uses them to place the number, slogan and button. A
 * text view and an XML action bar with a close button are added as custom views. The close button
 * and the back-press event codes all call quitLoginPage on the shared helper.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.douchuangzuo.ttcreate.R;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import log.Logger;
import display.DensityUtils;

/**
 * 竖屏弹窗模式
 */
public class PortDialogConfig {
    private final String TAG = "DialogPortConfig";

    private Activity activity;
    private PhoneNumberAuthHelper authHelper;
    /**
     * Read once from the activity in the constructor and later passed to setPackageName.
     */
    private String packageName;
    /**
     * Dialog base size in dp, written by updateLayoutSize; a landscape orientation swaps the
     * screen's width and height.
     */
    public int layoutWidth;
    public int layoutHeight;

    public PortDialogConfig(Activity activity, PhoneNumberAuthHelper phoneNumberAuthHelper) {
        this.activity = activity;
        this.authHelper = phoneNumberAuthHelper;
        this.packageName = activity.getPackageName();
    }

    /**
     * 获取屏幕宽高
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return dm.heightPixels;
    }

    /**
     * Same lookup as getScreenHeight, but for width in pixels.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return dm.widthPixels;
    }

    /**
     * 窗口点击事件
     */
    private void handleUiClick(String code, Context context, String json) {
        // code is the event code and json is its JSON payload. Malformed JSON becomes an empty
        // object, so optBoolean/optString read false and "".
        Logger.debug(TAG, "mAuthHelper click: " + json);
        JSONObject jsonObj;
        try {
            if (!TextUtils.isEmpty(json)) {
                jsonObj = new JSONObject(json);
            } else {
                jsonObj = null;
            }
        } catch (JSONException e) {
            jsonObj = new JSONObject();
        }

        // Codes 700000, 700010 and 700011 close the page; 700001, 700003 and 700004 are only
        // logged; any other code is ignored.
        switch (code) {
            case "700000": {
                Logger.info(TAG, "点击了授权页默认返回按钮");
                authHelper.quitLoginPage();
                break;
            }
            case "700001": {
                Logger.info(TAG, "点击了授权页默认切换其他登录方式");
                break;
            }
            case "700003": {
                Logger.info(TAG, "checkbox状态变为" + jsonObj.optBoolean("isChecked"));
                break;
            }
            case "700004": {
                Logger.info(TAG, "点击协议，name: " + jsonObj.optString("name") + ", url: " + jsonObj.optString("url"));
                break;
            }
            case "700010": {
                // As the log text says, userControlAuthPageCancel leaves back handling to the app,
                // so this quitLoginPage call is what closes the page.
                Logger.info(TAG, "用户调用userControlAuthPageCancel后使用左上角返回按钮返回交由sdk接入方控制");

                authHelper.quitLoginPage();
                break;
            }
            case "700011": {
                Logger.info(TAG, "用户调用userControlAuthPageCancel后使用物理返回键返回交由sdk接入方控制");

                authHelper.quitLoginPage();
                break;
            }
            default:
                break;
        }
    }

    private void showSmsLoginToast(Context context) {
        Toast.makeText(activity, "切换到短信登录方式", Toast.LENGTH_SHORT).show();
    }

    public void showLoginDialog() {
        authHelper.setUIClickListener((code, context, json) -> {
            this.handleUiClick(code, context, json);
        });
        // Views from an earlier call are removed first, so repeated calls don't stack duplicate
        // custom views.
        authHelper.removeAuthRegisterXmlConfig();
        authHelper.removeAuthRegisterViewConfig();

        // On API 26 BEHIND is used, which updateLayoutSize replaces with the activity's requested
        // orientation; every other version gets sensor portrait.
        int screenOrientation = Build.VERSION.SDK_INT == 26 ? ActivityInfo.SCREEN_ORIENTATION_BEHIND : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        updateLayoutSize(screenOrientation);
        //弹窗宽度
        int ow = (int) (layoutWidth * 0.8f);
        //弹窗高度
        int dialogHeight = (int) (layoutHeight * 0.65f);
        // Worked example: a layout of 360 by 800 dp gives ow 288, and 520 minus 180 gives a
        // dialogHeight of 340. The unit is then 34, which puts the number at 44, the slogan at 102
        // and the button at 136 with height 40.
        dialogHeight -= 180;
        //根据弹窗高度分为十等分
        int screenOffsetY_unit = dialogHeight / 10;

        //动态创建按钮，视图类型可以自己替换，相对导航栏
        authHelper.addAuthRegistViewConfig("switch_msg",
                new AuthRegisterViewConfig.Builder().setView(createSwitchMsgView(0))
                        .setRootViewId(0)
                        .setCustomInterface(c -> {
                            // Tapping the switch_msg view only shows a toast.
                            showSmsLoginToast(c);
                        }).build());

        // Action bar layout from resources; its btn_close ends the page the same way the
        // return-button code does.
        authHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder().setLayout(R.layout.custom_port_dialog_action_bar, new AbstractPnsViewDelegate() {
            @Override
            public void onViewCreated(View view) {
                // The unqualified findViewById resolves to the delegate, so it searches the
                // inflated action bar.
                findViewById(R.id.btn_close).setOnClickListener(v -> {
                    onCloseClick(v);
                });
            }

            private void onCloseClick(View v) {
                authHelper.quitLoginPage();
            }
        }).build());

        //弹窗模式
        authHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                // 协议
                .setAppPrivacyOne("《剪影隐私协议》", activity.getResources().getString(R.string.privacy_url))
                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#002E00"))
                .setPrivacyConectTexts(new String[]{",", "", "和"})
                .setPrivacyOperatorIndex(2)
                .setPrivacyState(false)


                // 隐藏勾选框
                .setCheckboxHidden(true)

                .setNavHidden(true)

                .setSwitchAccHidden(true)
                //导航栏返回按钮隐藏
                .setNavReturnHidden(true)
                //非底部弹窗
                .setDialogBottom(false)
                //包名
                .setPackageName(packageName)

                .setNavColor(0x00000000)               //导航栏颜色
                .setWebNavColor(Color.BLUE)
                // logo
                .setLogoOffsetY(0)


                .setLogoWidth(42)
                .setLogoHeight(42)
                .setLogoImgPath("tools_new_logo")


                // 号码
                .setNumFieldOffsetY(screenOffsetY_unit + 10)
                .setNumberSizeDp(17)


                // 登录按钮
                .setLogBtnWidth(ow - 30)
                .setLogBtnMarginLeftAndRight(15)
                .setLogBtnHeight((int) (screenOffsetY_unit * 1.2))
                .setLogBtnTextSizeDp(16)
                .setLogBtnBackgroundPath("login_btn_bg")
                .setLogBtnOffsetY(screenOffsetY_unit * 4)

                // 标题
                .setSloganText("为了您的账号安全，请先绑定手机号")
                .setSloganOffsetY(screenOffsetY_unit * 3)
                .setSloganTextSizeDp(11)

                // 背景
                .setPageBackgroundPath("dialog_page_background")

                //悬浮窗口动画
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")

                //供应商
                .setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》")

                //窗口宽高及方向
                .setDialogWidth(ow)
                .setDialogHeight(dialogHeight)
                .setScreenOrientation(screenOrientation)
                .create());

    }

    /**
     * Builds a black 13 sp label whose layout height is 0 dp and whose top margin is marginTop dp
     * converted to pixels; showLoginDialog passes 0.
     */
    protected View createSwitchMsgView(int marginTop) {
        TextView textView = new TextView(activity);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(activity, 0f));
        layoutParams.setMargins(0, DensityUtils.dpToPx(activity, (float) marginTop), 0, 0);
        layoutParams.addRule(14, RelativeLayout.TRUE);
        textView.setText("切换到短信登录页面");
        textView.setTextColor(0xFF000000);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * Screen size is converted to dp, then width and height are chosen by orientation. A fixed
     * landscape request counts as ROTATION_90 and a fixed portrait one as ROTATION_180; otherwise
     * the display's current rotation decides.
     */
    protected void updateLayoutSize(int screenOrientation) {
        //根据逻辑分辨率计算
        int screenHeight = DensityUtils.pxToDp(activity, getScreenHeight(activity));
        int screenWidth = DensityUtils.pxToDp(activity, getScreenWidth(activity));
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // BEHIND is replaced by the activity's requested orientation, so the switch below can
        // match a concrete value.
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
            screenOrientation = activity.getRequestedOrientation();
        }

        // 固定方向时按该方向计算，否则按当前旋转角度
        switch (screenOrientation) {
            // 横屏
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                rotation = Surface.ROTATION_90;
                break;
            // 竖屏
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                // ROTATION_180 shares the ROTATION_0 branch, so width and height stay unswapped.
                rotation = Surface.ROTATION_180;
                break;
            default:
                break;
        }

        // Example: if pxToDp gives 360 by 780 dp, portrait keeps layoutWidth 360 and layoutHeight
        // 780, while landscape swaps them to 780 and 360.
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                layoutWidth = screenWidth;
                layoutHeight = screenHeight;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                layoutWidth = screenHeight;
                layoutHeight = screenWidth;
                break;
            // An unknown rotation leaves the earlier sizes in place, which are 0 for a new
            // instance.
            default:
                break;
        }
    }
}
