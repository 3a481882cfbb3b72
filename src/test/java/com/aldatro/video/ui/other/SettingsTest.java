/*
 * Exercises the settings page, and the pages it opens, for a signed-in user while a local
 * BackendServer answers the app's requests. Setup starts the server, resets click and paid state,
 * starts the SDKs and writes a user id, token and openId into UserSession. Teardown stops the
 * server, logs out and clears the channel. Activities are reached by clicking a view, idling the
 * main looper, taking the started intent and building the activity from it. The channel field of
 * ChannelUtils is overwritten by reflection to switch the VIP code and debug rows.
 */
package com.aldatro.video.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.UserInfoBean;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.widget.ExitInputDialog;
import com.douchuangzuo.ttcreate.R;

import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.file.FileUtil;
import backend.BackendServer;
import util.UserSession;
import testsupport.FreshState;

/** Settings, VIP code, feedback: from the profile tab's settings icon, signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsTest {
    /**
     * Started in setup and stopped in tearDown, so each test gets its own server.
     */
    private BackendServer server;

    @Before
    public void signedIn() throws Exception {
        server = ToolsHomeDriver.startBackend();
        ConfigStore.getInstance().putBoolean("isAgree", true);
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
        UserSession.getInstance().setUserId("u1");
        UserSession.getInstance().setToken("t1");
        // The first test reads this openId back as the user name abcdef.
        UserSession.getInstance().setOpenId("openid-abcdef");
    }

    @After
    public void tearDown() throws Exception {
        ARouter.getInstance().destroy();
        server.stop();
        UserSession.getInstance().logout();
        // The channel is reset to null after each test, so a value set through the static field in
        // one test does not leak into the next.
        setChannel(null);
    }

    private static void setChannel(String channel) throws Exception {
        // Reflection writes the static channel field of ChannelUtils directly; Field.set accepts a
        // null target because the field is static.
        Field field = channel.ChannelUtils.class.getDeclaredField("channel");
        field.setAccessible(true);
        field.set(null, channel);
    }

    /**
     * Twenty rounds of 100 ms of looper time, each followed by a 50 ms real sleep. That is 2 s of
     * looper time and about 1 s of wall time, so backend replies handled on other threads can post
     * back.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Idles one second so a pending start gets recorded, then pops the next started intent; the
     * result is null when no activity was started.
     */
    private static Intent next() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static MainV3Activity mineTab() {
        MainV3Activity main = ToolsHomeDriver.openMain();
        // settle lets the main page finish its start-up work before the profile tab is clicked.
        settle();
        ToolsHomeDriver.click(main.findViewById(R.id.tab_mine));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    private static SettingActivity openSettings() {
        ToolsHomeDriver.click(mineTab().findViewById(R.id.iv_setting));
        Intent intent = next();
        // The class is checked first, so a wrong start fails here and not later while the activity
        // is being built.
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static void click(View view) {
        ToolsHomeDriver.click(view);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void settingsPagesShareAndAccountDeletion() {
        SettingActivity settings = openSettings();
        assertTrue(settings.findViewById(R.id.tv_logout).isShown());
        assertEquals("abcdef", ((android.widget.TextView) settings.findViewById(R.id.tv_userName)).getText().toString());
        ToolsHomeDriver.assertLabelsRead(settings.getWindow().getDecorView());

        click(settings.findViewById(R.id.tv_privacy));
        Intent web = next();
        assertEquals("com.aldatro.video.WebActivity", web.getComponent().getClassName());
        assertEquals(settings.getString(R.string.privacy_url), web.getStringExtra("loadUrl"));
        assertEquals("隐私政策", web.getStringExtra("title"));
        click(settings.findViewById(R.id.tv_export_video));
        assertEquals(ExportPathActivity.class.getName(), next().getComponent().getClassName());

        // Share to a WeChat chat: the phone has no WeChat, so the request goes nowhere.
        click(settings.findViewById(R.id.tv_share));
        ToolsHomeDriver.assertLabelsRead(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ToolsHomeDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnAlbum));
        // With no WeChat installed, the SDK logs a failed sendReq under a MicroMsg tag, and that
        // log line is what the test checks.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("MicroMsg") && l.msg.startsWith("sendReq failed")));

        // Delete the account: confirm, the backend deletes it, the user is signed out.
        click(settings.findViewById(R.id.tv_remove_account));
        // The sure button sends the deletion; settle waits for the backend's reply before the
        // session and the activity are checked.
        ToolsHomeDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        settle();
        assertFalse(UserSession.getInstance().isLogin());
        assertTrue(settings.isFinishing());
    }

    /** A lifetime VIP signs out with 退出登录: the profile tab offers VIP again, not the lifetime VIP's line. */
    @Test
    public void signingOutEndsTheLifetimeVip() {
        UserInfoBean.Data profile = new UserInfoBean.Data();
        profile.userId = "u1";
        profile.openId = "openid-abcdef";
        profile.isVip = true;
        profile.subscribeType = "android.lifetime";
        // Marks the user as a lifetime VIP directly in the session before settings opens.
        UserSession.getInstance().updateUserData(profile); // paid (test only)
        SettingActivity settings = openSettings();
        click(settings.findViewById(R.id.tv_logout));
        settle();
        // mineTab opens a fresh main page, so the tip is read as the signed-out state renders it.
        assertEquals("升级VIP，获取更多特权服务", ((android.widget.TextView) mineTab().findViewById(R.id.tv_vip_tips)).getText().toString());
    }

    @Test
    public void aboutAndPermissionRowsOpenTheirPagesAndTheDebugRowIsForTheTestChannel() throws Exception {
        SettingActivity settings = openSettings();
        // Without the test channel, the debug row is hidden.
        assertFalse(settings.findViewById(R.id.ll_develop).isShown());

        click(settings.findViewById(R.id.tv_request_permission));
        Intent web = next();
        assertEquals("com.aldatro.video.WebActivity", web.getComponent().getClassName());
        assertEquals(settings.getString(R.string.permission_list), web.getStringExtra("loadUrl"));

        click(settings.findViewById(R.id.tv_about_us));
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next()).setup().get();
        assertEquals("TT Create", ((android.widget.TextView) about.findViewById(R.id.tv_app_name)).getText().toString());
        // The version line must equal the versionName the package manager reports, so it follows
        // the build.
        assertEquals(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName,
                ((android.widget.TextView) about.findViewById(R.id.tv_version)).getText().toString());

        // Settings is opened again after the channel change; the page that is already open is not
        // checked.
        setChannel("test");
        assertTrue(openSettings().findViewById(R.id.ll_develop).isShown());
    }

    @Test
    public void clearingCachesDeletesDownloadedFiles() throws Exception {
        // One file goes in the movie download folder and one in the temporary download folder, and
        // the clean must remove both.
        File zip = new File(FileUtil.getMovieDownloadDir(), "m.zip");
        zip.getParentFile().mkdirs();
        assertTrue(zip.createNewFile());
        File tmp = new File(FileUtil.getTmpDownloadDir(), "t.png");
        assertTrue(tmp.createNewFile());

        SettingActivity settings = openSettings();
        click(settings.findViewById(R.id.tv_clean_cache));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only what a confirmation reads: no contact field, no lyrics button, its title first.
        assertFalse(dialog.findViewById(R.id.et_contact).isShown() || dialog.findViewById(R.id.tv_sure_with_lrc).isShown());
        // The title's bottom edge must be at or above the top of both buttons, so the title is
        // read before them.
        assertTrue(dialog.findViewById(R.id.tv_title).getBottom() <= Math.min(dialog.findViewById(R.id.tv_cancel).getTop(), dialog.findViewById(R.id.tv_sure).getTop()));
        ToolsHomeDriver.click(dialog.findViewById(R.id.tv_sure));
        settle();

        assertTrue(ShadowToast.showedToast("清理完成"));
        assertFalse(zip.exists());
        assertFalse(tmp.exists());
    }

    @Test
    public void vipCodeIsRefusedAndTheUserStaysUnpaid() throws Exception {
        // The VIP code row shows on this channel; the test below checks that an empty channel
        // hides it.
        setChannel("huawei");
        SettingActivity settings = openSettings();
        assertTrue(settings.findViewById(R.id.ll_vipcode).isShown());

        click(settings.findViewById(R.id.ll_vipcode));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitInputDialog);
        // Confirming with an empty field only gives the empty-code toast.
        click(dialog.findViewById(R.id.tv_sure));
        assertTrue(ShadowToast.showedToast("兑换码不能为空"));

        click(settings.findViewById(R.id.ll_vipcode));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("CODE123");
        // A nonempty code is sent to the backend. The server refuses it, so the user stays unpaid
        // and no success toast appears.
        ToolsHomeDriver.click(dialog.findViewById(R.id.tv_sure));
        settle();
        assertFalse(UserSession.getInstance().isVip());
        assertFalse(ShadowToast.showedToast("VIP 兑换成功"));
    }

    @Test
    public void vipCodeRowIsHiddenOnOtherChannels() throws Exception {
        // An empty string rather than null, so a channel is set but it is not one that shows the
        // row.
        setChannel("");
        assertFalse(openSettings().findViewById(R.id.ll_vipcode).isShown());
    }

    @Test
    public void feedbackIsSentToTheBackend() {
        SettingActivity settings = openSettings();
        click(settings.findViewById(R.id.tv_suggestion));
        Intent intent = next();
        assertEquals(SuggestionActivity.class.getName(), intent.getComponent().getClassName());
        SuggestionActivity feedback = Robolectric.buildActivity(SuggestionActivity.class, intent).setup().get();
        ToolsHomeDriver.assertLabelsRead(feedback.getWindow().getDecorView());

        // Submitting with an empty field is refused with a toast.
        click(feedback.findViewById(R.id.btn_submit));
        assertTrue(ShadowToast.showedToast("请先输入内容"));

        ((EditText) feedback.findViewById(R.id.et_feed_content)).setText("more fonts please");
        ToolsHomeDriver.click(feedback.findViewById(R.id.btn_submit));
        settle();
        // The feedback request is shown by a log line that contains the /feedback path.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("/feedback")));
        assertTrue(ShadowToast.showedToast("感谢您的建议，谢谢！"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void reportFromTheProfileTabOpensFeedbackInReportMode() {
        ToolsHomeDriver.click(mineTab().findViewById(R.id.iv_report));
        Intent intent = next();
        // The report icon sets type_suggestion to 1; because getIntExtra defaults to 0, a missing
        // extra fails this check.
        assertEquals(1, intent.getIntExtra("type_suggestion", 0));
        SuggestionActivity report = Robolectric.buildActivity(SuggestionActivity.class, intent).setup().get();
        assertEquals("请描述您的举报场景及内容", ((EditText) report.findViewById(R.id.et_feed_content)).getHint().toString());
    }
}
