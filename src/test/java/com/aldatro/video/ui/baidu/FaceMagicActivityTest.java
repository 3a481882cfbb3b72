/*
 * Follows the face-magic screen through its gates. With no user id, the start tap opens the
 * agreement screen with a sign-in toast. Signed in but unpaid, it opens the VIP screen. With VIP,
 * it takes a picked photo and saves a video to the gallery. The first-use and magic-ad flags are
 * set beforehand, so neither prompt comes between the taps. ffprobe then checks that the file
 * holds a video stream of about 3 seconds.
 */
package com.aldatro.video.ui.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.widget.NewVipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import testsupport.AiScreens;
import config.ConfigStore;
import util.UserSession;

/** Face-magic video from the AI tab's "Face magic" item: sign-in first, then one ad, then VIP; the stand-in makes a short video of the photo. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FaceMagicActivityTest {
    private final AiScreens screens = new AiScreens();

    @After
    public void tearDown() {
        // Shuts down what screens.start set up, so the next test begins from nothing.
        screens.stop();
    }

    @Test
    public void startAsksSignInThenVipThenSavesTheFaceVideo() throws Exception {
        screens.start(false);
        // A phone number alone leaves the user id empty, so the first tap is still treated as
        // signed out.
        UserSession.getInstance().setPhone("13800000000");
        ConfigStore.getInstance().putBoolean("isNotFirstDoMagic", true);
        ConfigStore.getInstance().putBoolean("hasShowMagicAd", true);
        // Returns the start button of the item's preview; its context supplies the cache folder
        // and the content resolver used below.
        View start = AiScreens.previewStart("Face magic", FaceMagicActivity.class);
        android.content.Context screen = start.getContext();
        ToolsHomeDriver.assertLabelsRead(start.getRootView());

        ToolsHomeDriver.click(start);
        assertEquals(UserAgreementActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        UserSession.getInstance().setUserId("user-1");
        ToolsHomeDriver.click(start);
        assertEquals(NewVipActivity.class.getName(), AiScreens.nextScreen());
        assertEquals("您需要购买VIP才能使用此功能", ShadowToast.getTextOfLatestToast());

        // Paid (test only): the picked face goes up, the task is polled and its video (made from
        // the photo by the stand-in) is downloaded and saved.
        UserSession.getInstance().setVip(true);
        ToolsHomeDriver.click(start);
        AiScreens.pick(ToolsHomeDriver.person(screen.getCacheDir()));
        ToolsHomeDriver.waitFor("the face video saved", () -> ToolsHomeDriver.galleryVideos(screen.getContentResolver()).size() == 1, 60);
        File video = ToolsHomeDriver.galleryVideos(screen.getContentResolver()).get(0);
        // The gallery entry can be listed before its bytes are written, so the file's length is
        // waited for separately.
        ToolsHomeDriver.waitFor("the video written", () -> video.length() > 0, 10);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "format=duration:stream=codec_type", "-of", "csv=p=0", video.getPath()).start();
        String info = new String(probe.getInputStream().readAllBytes()).trim();
        // The output puts "video" first and the duration second; splitting on whitespace takes the
        // duration, which must be within 0.5 s of 3.
        assertTrue(info, info.startsWith("video") && Math.abs(Double.parseDouble(info.split("\\s+")[1]) - 3) < 0.5);
    }
}
