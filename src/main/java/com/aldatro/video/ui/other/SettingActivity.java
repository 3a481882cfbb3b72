/*
 * Runs the settings screen. Taps on its rows lead to other screens, account actions, sharing,
 * customer service, cache cleaning and a redeem-code dialog. initLoading and initViews read bound
 * fields such as tvLogout, aSwitch and llVipcode, so they rely on ButterKnife.bind in onCreate
 * having already run. Every bound click listener forwards to onViewClick, which dispatches on the
 * view id. onResume rebuilds the VIP expiry row each time the screen comes back. Cache cleaning
 * runs on a worker thread and posts back to the main thread to show and cancel the shared
 * cleaningDialog created in initViews.
 */
package com.aldatro.video.ui.other;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.CacheSelectedLocalMedia;
import com.aldatro.video.model.VipCodeResponse;
import com.aldatro.video.widget.LoadingDialog;
import com.aldatro.video.widget.ExitInputDialog;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import vip.VipManager;
import vip.LoginHelper;

import util.HashUtils;
import util.MainHandler;
import util.StatusBarUtils;
import util.KeyboardUtils;
import util.UserSession;

import config.ConfigStore;

import app.ui.tools.ActivityResponseListener;

import app.popup.SharePopup;

import app.file.FileUtil;
import util.DirDeleter;
import mediastore.SelectedMediaStore;
import media.MediaFileUtils;
import media.BitmapUtil;
import log.Logger;
import date.DateUtils;
import channel.ChannelUtils;
import request.RequestParams;
import app.model.ApiResponse;

/**
 * 设置页面
 */
@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/other/SettingActivity")
public class SettingActivity extends JFTBaseActivity {
    /**
     * SettingActivity_ViewBinding fills these fields when ButterKnife.bind runs in onCreate and
     * nulls them in unbind, so reading them outside that window gives null.
     */
    @BindView(R.id.tv_about_us)
    TextView tvAboutUs;
    @BindView(R.id.tv_share)
    TextView tvShare;
    @BindView(R.id.tv_version)
    TextView tvVersion;
    @BindView(R.id.tv_agreement)
    TextView tvAgreement;
    @BindView(R.id.tv_export_video)
    TextView tvExportVideo;
    @BindView(R.id.tv_suggestion)
    TextView tvSuggestion;
    @BindView(R.id.tv_privacy)
    TextView tvPrivacy;
    @BindView(R.id.ll_pay)
    LinearLayout llPay;
    @BindView(R.id.tv_logout)
    TextView tvLogout;
    @BindView(R.id.tv_userName)
    TextView tvUserName;
    @BindView(R.id.line_user)
    View lineUser;
    @BindView(R.id.ll_user)
    View llUser;
    @BindView(R.id.tv_remove_account)
    View tvRemoveAccount;
    @BindView(R.id.line_remove_user)
    View lineRemoveUser;
    @BindView(R.id.ll_develop)
    View llDevelop;
    @BindView(R.id.ll_vip)
    View llVip;
    @BindView(R.id.line_vip)
    View lineVip;
    @BindView(R.id.tv_vip_time)
    TextView tvVipTime;
    @BindView(R.id.ll_vipcode)
    View llVipcode;
    @BindView(R.id.st_switch)
    Switch aSwitch;

    /**
     * Built in initLoading, which is why the share tap in onViewClick checks it for null before
     * showing it.
     */
    private SharePopup shareDialog;
    /**
     * Created in initViews and only shown or cancelled through main-thread posts from
     * cleanCacheFiles.
     */
    private LoadingDialog cleaningDialog;
    /**
     * Kept as a field so the dialog's own callback can dismiss it; each call to showVipCodeDialog
     * replaces it.
     */
    private ExitInputDialog codeInputDialog;

    @Override
    public void initLoading() {
        super.initLoading();
        // The camera option shares to the timeline scene (true); the album and local-output
        // options both share to a chat session (false).
        shareDialog = new SharePopup(SettingActivity.this, new SharePopup.ShareListener() {
            @Override
            public void onCameraSelected() {
                shareWebpage(true);
            }

            @Override
            public void onAlbumSelected() {
                shareWebpage(false);
            }

            @Override
            public void onLocalOutputSelected() {
                shareWebpage(false);
            }
        });
        // Only a logged-in user has the logout row made visible here; otherwise it keeps the
        // visibility the layout gives it.
        if (isLoggedIn()) {
            tvLogout.setVisibility(View.VISIBLE);
        }
        //广告推送
        aSwitch.setChecked(UserSession.getInstance().isAdPush());
        // The switch is set to the stored value before this listener is attached, so the initial
        // setChecked does not write the same value back to UserSession.
        aSwitch.setOnCheckedChangeListener((buttons, b) -> {
            UserSession.getInstance().setAdPush(b);
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTopBarColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_setting_name));
        // 华为、百度渠道显示兑换码
        if ("huawei".equalsIgnoreCase(ChannelUtils.getChannel())
                || "baidu".equalsIgnoreCase(ChannelUtils.getChannel())) {
            // Reached for either of the two channels above, compared ignoring case; any other
            // channel, or a null one, falls to the else branch and hides the redeem-code row.
            llVipcode.setVisibility(View.VISIBLE);
        }else {
            llVipcode.setVisibility(View.GONE);
        }
        // The version label is the name from KeyboardUtils with the fixed literal " (13)"
        // appended.
        tvVersion.setText(KeyboardUtils.getVersionName(this) + " (13)");
        // 显示账号 openid 的后六位
        if (!TextUtils.isEmpty(userManager.getOpenId())) {
            // Shows only the last six characters, e.g. "abcdefgh" (length 8) gives substring(2) =
            // "cdefgh"; an id shorter than six throws StringIndexOutOfBoundsException, which is
            // caught and logged, leaving the row's layout text.
            try {
                String openId = userManager.getOpenId();
                tvUserName.setText(openId.substring(openId.length() - 6) + "");
            } catch (Exception e) {
                Logger.error(tag, e);
            }
        } else {
            // With no openid the user row, the remove-account row and both of their dividers are
            // hidden, so account removal is not offered.
            llUser.setVisibility(View.GONE);
            lineUser.setVisibility(View.GONE);
            tvRemoveAccount.setVisibility(View.GONE);
            lineRemoveUser.setVisibility(View.GONE);
        }
        // Must exist before a clean starts, because cleanCacheFiles posts cleaningDialog.show()
        // without a null check.
        cleaningDialog = new LoadingDialog(this);
        // This comparison is case-sensitive, and only the exact channel "test" reveals the debug
        // row; the layout leaves it gone for other channels.
        if ("test".equals(ChannelUtils.getChannel())) {
            llDevelop.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoginResponse(ApiResponse apiResponse) {
        // performClick runs the tv_logout branch of onViewClick, so the local session is cleared,
        // the login flow is started and this screen finishes.
        super.onLoginResponse(apiResponse);
        showToast("注销成功");
        tvLogout.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Binding has to follow setContentView because the view lookups search the inflated
        // layout.
        ButterKnife.bind(this);
    }

    @Override
    @OnClick
    public void onViewClick(View view) {
        super.onViewClick(view);
        // Each case matches one view id; the listeners set in SettingActivity_ViewBinding pass the
        // tapped view here.
        switch (view.getId()) {
            case R.id.tv_about_us:
                ARouter.getInstance().build("/ui/other/AboutUsActivity").navigation();
                break;
            case R.id.tv_share:
                if (shareDialog != null) {
                    // The layout id is handed to the popup as its bottom anchor.
                    shareDialog.showAtBottom(R.layout.activity_setting);
                }
                break;
            case R.id.tv_suggestion: //意见反馈
                ARouter.getInstance().build("/ui/other/FeedbackActivity")
                        .withInt("type_suggestion", 0)
                        .navigation();
                break;
            case R.id.tv_privacy:// 隐私政策
                ARouter.getInstance()
                        .build("/ui/other/WebActivity")
                        .withString("loadUrl", getResources().getString(R.string.privacy_url))
                        .withString("title", tvPrivacy.getText().toString())
                        .navigation();
                break;
            case R.id.tv_agreement: // 用户协议
                ARouter.getInstance()
                        .build("/ui/other/WebActivity")
                        .withString("loadUrl", getResources().getString(R.string.agreement_url))
                        .withString("title", tvAgreement.getText().toString())
                        .navigation();
                break;
            case R.id.tv_request_permission: // 申请使用权限 & 个人信息收集清单
                ARouter.getInstance()
                        .build("/ui/other/WebActivity")
                        .withString("loadUrl", getResources().getString(R.string.permission_list))
                        .withString("title", "申请使用权限&收集个人信息清单")
                        .navigation();
                break;
            case R.id.tv_logout: //注销
                // The session is cleared before LoginHelper starts the login flow, and finish()
                // then removes this screen.
                userManager.logout();
                tvLogout.setVisibility(View.GONE);
                LoginHelper.getInstance().onActivityStart(SettingActivity.this);
                finish();
                break;
            case R.id.ll_pay:
                vip.VipManager.getInstance().openVipPage();
                break;
            case R.id.btn_copy:
                // 将待复制的文本内容赋值给ClipData.Item
                ClipData clip = ClipData.newPlainText(null, tvUserName.getText().toString());
                // The copied text is what tvUserName shows, which is the six-character tail set in
                // initViews, not the full openid.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将ClipData添加到剪贴板中
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_kefu_qq:
                openCustomerService();
                break;
            case R.id.tv_remove_account:
                // The cached flag and the stored media selection are reset before the confirmation
                // dialog appears, so they are reset even if the user cancels.
                getCacheManager().putBoolean("has_login_to_new_page3", false);
                JFTBaseApplication.instance.getPrefs().putObject(new CacheSelectedLocalMedia()); //清楚上一次导入的
                showRemoveAccountDialog();
                break;
            case R.id.ll_develop://调试
                ARouter.getInstance().build("/ui/DevelopActivity").navigation();
                break;
            case R.id.btn_continue:
                // The string passed identifies this screen as the source of the purchase prompt.
                showVipPurchase("设置页面");
                break;
            case R.id.tv_clean_cache:
                showCleanCacheDialog();
                break;
            case R.id.ll_vipcode:
                showVipCodeDialog();
                break;
            case R.id.tv_export_video:
                ARouter.getInstance().build("/ui/other/ExportPathActivity").navigation();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Only a time-limited VIP shows the expiry row; lifetime VIPs and non-VIPs hide it.
            // lineVip is hidden in both branches.
            if (userManager.isVip() && !userManager.isLifetimeVip()) {
                llVip.setVisibility(View.VISIBLE);
                lineVip.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(userManager.getVipExpireTime())) {
                    // A non-numeric expiry string throws NumberFormatException, caught below, so
                    // the row stays visible with its previous text.
                    tvVipTime.setText(DateUtils.format(Long.parseLong(userManager.getVipExpireTime()), "yyyy-MM-dd"));
                }
            } else {
                llVip.setVisibility(View.GONE);
                lineVip.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    private void showCleanCacheDialog() {
        // The confirm callback ignores the dialog text and only starts the clean; cancel does
        // nothing.
        ExitInputDialog tipsDialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String content) {
                SettingActivity.this.runCleanTask();
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        tipsDialog.setTitleCaption("温馨提示");
        tipsDialog.setTipsText("清理将清除所有剪影工具箱下载的数据，确认要清理么？");
        tipsDialog.show();
    }

    private void openCustomerService() {
        // The chat request goes straight to the SDK only when the client's reported API level
        // reaches the threshold. Any lower level opens the web contact page in WebActivity
        // instead.
        IWXAPI api = WXAPIFactory.createWXAPI(SettingActivity.this, "YOUR_WECHAT_APP_ID");

        int wxSdkVersion = api.getWXAppSupportAPI();
        if (wxSdkVersion >= 671090490) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = "YOUR_WECOM_CORP_ID";
            //客服URL
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";
            api.sendReq(req);
        } else {
            ARouter.getInstance()
                    .build("/ui/other/WebActivity")
                    .withString("loadUrl", "https://app.example/android/contactus.html")
                    .withString("title", "联系我们")
                    .navigation();
        }
    }

    private void runCleanTask() {
        // File deletion runs on the application executor to keep it off the main thread.
        JFTBaseApplication.instance.getExecutor().execute(() -> cleanCacheFiles());
    }

    private void showCleaningDialog() {
        cleaningDialog.show();
    }

    private void onCleanFinished() {
        cleaningDialog.cancel();
        showToast("清理完成");
    }

    private void cleanCacheFiles() {
        // Runs on a worker thread, so every dialog change is posted to the main thread.
        MainHandler.getInstance().postOnMain(() -> showCleaningDialog());
        try {
            //清除临时目录
            FileUtil.clearTmpDirs();
            //清理movie download目录
            String movieDownloadDir = FileUtil.getMovieDownloadDir();
            File fileDir = new File(movieDownloadDir);
            // Each zip's extracted copy is a folder under unzipDir named by HashUtils.hash of the
            // zip's absolute path, so the zip and its folder are removed as a pair.
            String unzipDir = FileUtil.getMovieDownloadDir() + "unzip/";
            if (fileDir.isDirectory()) {
                File[] files = fileDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String path = file.getAbsolutePath();
                        // Lower-casing lets ".ZIP" match too; files of any other kind in the
                        // download directory are left alone.
                        if (path.toLowerCase().endsWith(".zip")) {
                            String hash = HashUtils.hash(path);
                            FileUtil.deleteFile(path);
                            DirDeleter.delete(new File(unzipDir + hash));
                            FileUtil.deleteFile(unzipDir + hash);
                        }
                    }
                }
            }
            // 清除日志目录
            String newPath = getFilesDir().getAbsolutePath()
                    + File.separatorChar + "logger";
            // The logger directory under the app's internal files directory is removed as a whole.
            DirDeleter.delete(new File(newPath));
            // 清除导出的本地文件夹
            SelectedMediaStore.clear();
            DirDeleter.delete(new File(MediaFileUtils.getCacheSubDir(JFTBaseApplication.instance, "jy_export_videos")));
            // 清除模板素材
            FileUtil.deleteFilesInDir(new File(FileUtil.getTemplateUnzipDir()));
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        // Posted after the try/catch, so the dialog is cancelled and "清理完成" shown even when a step
        // above threw and skipped the rest.
        MainHandler.getInstance().postOnMain(() -> onCleanFinished());
        // This key is removed on the worker thread after the finish has been posted, whatever
        // happened in the deletion steps.
        ConfigStore.getInstance().remove("activity_joined_20221112");
    }

    /**
     * 申请注销用户
     */
    private void showRemoveAccountDialog() {
        ExitInputDialog tipsDialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String content) {
                // The request gets this activity through RequestParams. Nothing local changes
                // here.
                activityHelper.deleteAccount(new RequestParams(true, false, SettingActivity.this));
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        tipsDialog.setTitleCaption("温馨提示");
        tipsDialog.setTipsText("注销用户，将删除所有服务器后台数据，包括VIP信息等，确认要注销么？");
        tipsDialog.show();
    }

    private void shareWebpage(boolean isToFriends) {
        // The same page, title, description and thumbnail are sent to either scene; only req.scene
        // depends on isToFriends.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "https://app.example/android.html";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "剪影工具箱";
        msg.description = "简单易上手的等短视频编辑工具";
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.tools_new_logo);
        // The thumbnail is compressed to at most 32 * 1024 = 32768 bytes before it goes into
        // thumbData.
        byte[] thumbBytes = BitmapUtil.compressToLimit(thumb, 32 * 1024);
        msg.thumbData = thumbBytes;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each share request its own transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = isToFriends ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        JFTBaseApplication.instance.getWxApi().sendReq(req);
    }

    // 兑换码兑换
    private void showVipCodeDialog() {
        codeInputDialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String content) {// 输入的内容
                // An empty code shows a toast and returns without dismissing, so the user can type
                // again in the same dialog.
                if (TextUtils.isEmpty(content)) {
                    showToast("兑换码不能为空");
                    return;
                }
                codeInputDialog.dismiss();
                activityHelper.exchangeVipCode(
                        UserSession.getInstance().getUserId(),
                        content,
                        new RequestParams(true, false, new ActivityResponseListener<VipCodeResponse>(SettingActivity.this) {
                            @Override
                            protected void onSuccess(VipCodeResponse s) {
                                showToast("VIP 兑换成功");
                                // Success only sets the local VIP flag on UserSession.
                                UserSession.getInstance().setVipLocal(true);
                            }
                        }));
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.INPUT, false);
        codeInputDialog.setTitleText("兑换码");
        codeInputDialog.setContentHint("请输入兑换码");
        codeInputDialog.show();
    }
}
