/*
 * Drives the "make the same" flow end to end, from the templates tab to the template editor. A
 * local backend serves the template categories and files. Robolectric launches the splash screen
 * and then the main screen. waitFor, findText and titles poll the UI and read its text and list
 * contents, checking layout and contrast along the way. The test picks a generated image in the
 * picker and follows the editor intent. setUp resets shared singletons (ConfigStore, UserSession,
 * the picker listener) and tearDown stops the server and ARouter, so the test depends on both
 * running around it.
 */
package com.aldatro.video.ui.same;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.adapter.MySameItemAdapter;
import com.aldatro.video.model.PhotoMovieListBean;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.SplashActivity;
import com.aldatro.video.ui.fragments.template.TemplateTabFragment;
import com.aldatro.video.ui.template.TemplateActivity;
import com.aldatro.video.widget.NewVipActivity;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import config.ConfigStore;
import util.UserSession;

/** The templates tab lists the backend's templates; "make the same" downloads one, takes the picked media and opens the template editor. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SameTemplateTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so each test talks to its own server from
     * ToolsHomeDriver.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        // These flags, the signed-in id and the non-VIP flag set the state the test relies on:
        // launch() must land on MainV3Activity, and the grid must show feed ads for an unpaid
        // user.
        ConfigStore.getInstance().putBoolean("isAgree", true);
        ConfigStore.getInstance().putBoolean("isNoFirstOpen", true);
        UserSession.getInstance().setUserId("u1");
        UserSession.getInstance().setVipLocal(false);
        // Cleared so the later waitFor on a non-null listener sees the picker opened by this test,
        // not one left over from an earlier test.
        PictureSelectionConfig.listener = null;
    }

    @After
    public void tearDown() {
        backend.stop();
        // ARouter is a process-wide singleton; destroying it lets the next test initialise it
        // again.
        ARouter.getInstance().destroy();
    }

    /**
     * Polls up to 300 times, each round advancing the main looper 50 ms and sleeping 20 ms of real
     * time. That gives background work about 15 s of looper time and 6 s of wall time before the
     * final assert fails with "timed out".
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Depth-first, pre-order search returning the first TextView whose text equals the given
     * string, or null. contentEquals compares characters, so styled or spanned text still matches.
     */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads titles from the adapter's items, not from bound views, so index i matches adapter
     * position i even for off-screen rows. It throws ClassCastException if the list's adapter is
     * not a MySameItemAdapter.
     */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (PhotoMovieListBean.PhotoMovieItem item : ((MySameItemAdapter) list.getAdapter()).getPhotoMovieItems()) {
            titles.add(item.title);
        }
        return titles;
    }

    /** Starts the app from its launcher (consent given earlier) and returns the intent it opens the main screen with. */
    static Intent launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the splash activity through create, start and resume. The 3 s of looper
        // time lets its delayed hand-off to the main screen fire before the started intent is
        // read.
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainV3Activity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /**
     * Uses ffmpeg's lavfi colour source to write one 64×64 red frame to pick.png in the app cache;
     * the test feeds this file to the picker as the user's photo.
     */
    public static File testImage() throws Exception {
        return ToolsHomeDriver.ffmpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png"), "-f", "lavfi", "-i",
                "color=c=red:size=64x64", "-frames:v", "1");
    }

    @Test
    public void templatesTabMakesTheSameTemplate() throws Exception {
        // Building MainV3Activity from the intent launch() captured keeps its extras, as a real
        // launch from the splash screen would.
        ActivityController<MainV3Activity> main = Robolectric.buildActivity(MainV3Activity.class, launch()).setup();
        ToolsHomeDriver.click(main.get().findViewById(R.id.tab_same));
        ShadowLooper.idleMainLooper();
        TemplateTabFragment tab = (TemplateTabFragment) main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TemplateTabFragment).findFirst().orElse(null);
        assertNotNull(tab);
        ViewPager pager = tab.getView().findViewById(R.id.viewpager);
        // The tabs come from the backend, so this waits until the pager's adapter exists and
        // reports exactly three pages.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertEquals("Party", pager.getAdapter().getPageTitle(0).toString());

        TemplateFragment party = (TemplateFragment) tab.getChildFragmentManager().getFragments().get(0);
        RecyclerView list = party.getView().findViewById(R.id.rv_sames);
        // Two items, with the first one bound to a view holder, guarantee that row 0 and its title
        // view exist for the layout and contrast checks below.
        waitFor(() -> list.getAdapter().getItemCount() >= 2 && list.findViewHolderForAdapterPosition(0) != null);
        ToolsHomeDriver.assertLabelsRead(main.get().getWindow().getDecorView());
        // The grid fills the page from its top (no blank band above the cells); a cell's title reads against what is behind it.
        int[] page = new int[2], first = new int[2];
        party.getView().getLocationOnScreen(page);
        ToolsHomeDriver.row(list, 0).getLocationOnScreen(first);
        // Screen y coordinates: the first row may start fewer than 50 px below the page's top
        // edge.
        assertTrue(first[1] - page[1] < 50);
        TextView title = (TextView) findText(list, titles(list).get(0));
        View under = title;
        while (!(under.getBackground() instanceof ColorDrawable)) under = (View) under.getParent();
        // Walks up from the title to the nearest ancestor whose background is a plain colour, then
        // requires a contrast ratio of at least 3:1 against it.
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), ((ColorDrawable) under.getBackground()).getColor()) >= 3);
        // A non-VIP user's grid shows feed ad rows (广告); a row's close takes it out.
        waitFor(() -> findText(list, "广告") != null);
        // Two drags scroll the grid so that an ad row is laid out. The ad label's grandparent is
        // taken as the row that holds its own iv_close button.
        ToolsHomeDriver.drag(list, true);
        ToolsHomeDriver.drag(list, true);
        View ad = findText(list, "广告");
        ToolsHomeDriver.click(((View) ad.getParent().getParent()).findViewById(R.id.iv_close));
        assertFalse(ad.isShown());
        // Travel is the category's template that isn't free.
        int travel = titles(list).indexOf("Travel");
        // The index comes from the adapter's items, so the click goes to Travel's row wherever the
        // ads sit.
        ToolsHomeDriver.click(ToolsHomeDriver.row(list, travel));
        ShadowLooper.idleMainLooper();
        // The preview is a DialogFragment added to the grid fragment's parent manager under this
        // tag.
        Fragment dialog = party.getParentFragmentManager().findFragmentByTag("SamePreviewDialog");
        assertNotNull(dialog);
        waitFor(() -> findText(dialog.getView(), "做同款") != null);
        ToolsHomeDriver.assertLabelsRead(dialog.getView().getRootView());
        // 收藏, ✕ and 做同款 read on their grounds over the page, and ✕ lies clear of the page's 播放.
        TextView collect = (TextView) findText(dialog.getView(), "收藏"), close = (TextView) findText(dialog.getView(), "✕"), make = (TextView) findText(dialog.getView(), "做同款");
        View play = dialog.getView().findViewById(R.id.iv_pause);
        int behind = ((ColorDrawable) ((View) play.getParent()).getBackground()).getColor();
        // compositeColors lays each button's fill over the colour behind the play button, so
        // translucent fills are judged as they appear. 做同款's fill is compared on its own.
        assertTrue(ColorUtils.calculateContrast(collect.getCurrentTextColor(), ColorUtils.compositeColors(((GradientDrawable) collect.getBackground()).getColor().getDefaultColor(), behind)) >= 4.5
                && ColorUtils.calculateContrast(close.getCurrentTextColor(), ColorUtils.compositeColors(((ColorDrawable) close.getBackground()).getColor(), behind)) >= 4.5
                && ColorUtils.calculateContrast(make.getCurrentTextColor(), ((GradientDrawable) make.getBackground()).getColor().getDefaultColor()) >= 4.5);
        Rect x = new Rect(), p = new Rect();
        // getGlobalVisibleRect returns false for a view that is not visible, so this also requires
        // both ✕ and the play button to be on screen.
        assertTrue(close.getGlobalVisibleRect(x) && play.getGlobalVisibleRect(p) && !Rect.intersects(x, p));
        ToolsHomeDriver.click(findText(dialog.getView(), "做同款"));

        // Download, unzip, parse composition.json: the picker opens for the template's one slot.
        waitFor(() -> PictureSelectionConfig.listener != null);
        // The listener is set only once the picker is open, which follows the download, unzip and
        // parse; pick then hands it the generated image.
        ToolsHomeDriver.pick(testImage());

        // Earlier starts are drained from the queue until TemplateActivity's intent appears; next
        // is null if it never was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !TemplateActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(next);
        // -1 is the value read when the extra is missing, so 0 proves the flag was sent and marks
        // the template as not free.
        assertEquals(0, next.getIntExtra("isFree", -1));
        List<LocalMedia> medias = next.getParcelableArrayListExtra("medias");
        assertEquals(1, medias.size());
        // filePath must name the unzipped template folder, with composition.json directly inside
        // it.
        assertTrue(new File(next.getStringExtra("filePath"), "composition.json").exists());

        // The template isn't free: an unpaid user's export opens the VIP page.
        TemplateActivity editor = Robolectric.buildActivity(TemplateActivity.class, next).setup().get();
        // assetAdapter is set once the editor has loaded the template's assets, so the export
        // button is clicked only after that.
        waitFor(() -> editor.assetAdapter != null);
        ToolsHomeDriver.assertLabelsRead(editor.getWindow().getDecorView());
        ToolsHomeDriver.click(editor.findViewById(R.id.btn_output));
        ShadowLooper.idleMainLooper();
        // The export for an unpaid user on a non-free template must start the VIP page rather than
        // render anything.
        Intent vip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(vip);
        assertEquals(NewVipActivity.class.getName(), vip.getComponent().getClassName());
    }
}
