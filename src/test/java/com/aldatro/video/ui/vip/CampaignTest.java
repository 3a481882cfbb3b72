/*
 * Checks the campaign page that opens from the home tab's animated banner. setUp starts the
 * backend, clears the joined and closed flags, completes a sign-in through the sign-in activity
 * and marks the user VIP locally. openFromTheHomeBanner then waits for the banner and opens the
 * page. One test joins by handing a photo to the picker's result step through reflection, then
 * checks the thank-you dialog, the stored joined flag and that the backend stops offering the
 * banner. The other opts out and checks the stored closed flag and text contrast.
 */
package com.aldatro.video.ui.vip;

import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.click;
import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.nextStarted;
import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;
import com.douchuangzuo.ttcreate.wxapi.WXEntryActivity;
import com.luck.picture.lib.PictureBaseActivity;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.entity.LocalMedia;

import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import testsupport.FreshState;
import util.UserSession;
import vip.LoginHelper;

/** The campaign page, opened from the 首页 tab's gift banner (shown to signed-in VIP users who haven't joined): join with a photo, or opt out. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CampaignTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The backend answers the sign-in and the campaign requests, and must be stopped in
        // tearDown.
        server = ToolsHomeDriver.startBackend();
        FreshState.clicksOn();
        // Both flags start false so that neither a join nor an opt-out from an earlier run hides
        // the banner.
        ConfigStore.getInstance().putBoolean("activity_joined_20221112", false);
        ConfigStore.getInstance().putBoolean("activity_closed_20221112", false);
        // The user signed in with WeChat earlier (the app's sign-in, answered by the WeChat stand-in).
        ConfigStore.getInstance().putBoolean("has_login_to_new_page3", true);
        LoginHelper.getInstance().login(false);
        // The activity started by login() is built and run until it finishes, which completes the
        // sign-in before any test opens the home tab.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, nextStarted()).setup().get();
        waitFor("the sign-in", entry::isFinishing, 10);
        // The banner is for VIP users: this test sets the user paid.
        UserSession.getInstance().setVipLocal(true);
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
        server.stop();
        // Resets the paid state that setUp turned on, so later tests start as unpaid users.
        FreshState.unpaid();
    }

    private static VipActivity openFromTheHomeBanner() throws InterruptedException {
        MainV3Activity main = ToolsHomeDriver.openMain();
        View banner = ToolsHomeDriver.openHome(main).getView().findViewById(R.id.animationView);
        // The banner starts out not visible and appears only after its conditions are checked, so
        // this waits up to 10 for it.
        waitFor("the campaign banner", () -> banner.getVisibility() == View.VISIBLE, 10);
        click(banner);
        return Robolectric.buildActivity(VipActivity.class, nextStarted()).setup().get();
    }

    /** Picks the photo in the picker the app opened, as its grid hands a tapped photo to the picker's own result step. */
    private static void pickInThePicker(Intent picker, File photo) throws Exception {
        assertEquals(PictureSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // Only create() runs, which is enough for the picker to be an activity that can deliver a
        // result.
        PictureSelectorActivity activity = Robolectric.buildActivity(PictureSelectorActivity.class, picker).create().get();
        LocalMedia media = new LocalMedia();
        media.setPath(photo.getAbsolutePath());
        media.setRealPath(photo.getAbsolutePath());
        media.setMimeType("image/png");
        // handlerResult is not public, so it is reached by reflection and called with a one-photo
        // list, as a tap in the picker's grid would produce.
        Method result = PictureBaseActivity.class.getDeclaredMethod("handlerResult", List.class);
        result.setAccessible(true);
        result.invoke(activity, new ArrayList<>(Collections.singletonList(media)));
    }

    @Test
    public void joiningUploadsThePickedPhotoAndThanks() throws Exception {
        VipActivity page = openFromTheHomeBanner();
        assertEquals("Photo of the month", ((TextView) page.findViewById(R.id.activity_title)).getText().toString());
        ToolsHomeDriver.assertLabelsRead(page.getWindow().getDecorView());

        click(page.findViewById(R.id.bt_join));
        // person() provides a photo file in the page's cache folder, which the picker then passes
        // back to the page.
        pickInThePicker(nextStarted(), ToolsHomeDriver.person(page.getCacheDir()));
        waitFor("the thanks", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure) != null, 20);

        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals("谢谢参与", ((TextView) thanks.findViewById(R.id.tv_title)).getText().toString());
        click(thanks.findViewById(R.id.tv_sure));
        // Confirming the dialog stores the joined flag locally.
        assertTrue(ConfigStore.getInstance().getBoolean("activity_joined_20221112"));

        // On another phone (nothing kept here), the backend no longer offers the campaign to this user.
        ConfigStore.getInstance().putBoolean("activity_joined_20221112", false);
        // With the local flag cleared, only the backend's answer can hide the banner; five rounds
        // of letRun give that answer time to arrive.
        View banner = ToolsHomeDriver.openHome(ToolsHomeDriver.openMain()).getView().findViewById(R.id.animationView);
        ToolsHomeDriver.letRun(5);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void optingOutIsRemembered() throws Exception {
        VipActivity page = openFromTheHomeBanner();
        // 不参与 (white) reads on its bar.
        assertTrue(ColorUtils.calculateContrast(((TextView) page.findViewById(R.id.tv_right)).getCurrentTextColor(), ((ColorDrawable) page.findViewById(R.id.appbar_layout).getBackground()).getColor()) >= 4.5);
        click(page.findViewById(R.id.tv_right));
        assertTrue(page.isFinishing());
        // Opting out both closes the page and stores the closed flag, so the choice outlasts the
        // page.
        assertTrue(ConfigStore.getInstance().getBoolean("activity_closed_20221112"));
    }
}
