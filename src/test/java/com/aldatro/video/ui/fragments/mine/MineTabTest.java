/*
 * Tests tab_mine of the main screen under Robolectric: the signed-out header, the three pager
 * tabs, the video-draft list and its open, delete, copy and zip-share actions, the empty audio and
 * favourites pages, and a template collected from tab_same appearing in favourites. Before each
 * test a single draft is seeded, as a folder under files/drafts/d1 plus an AllTemplateBean entry
 * stored in ConfigStore under templateAllItem. The user is logged out before the main screen is
 * opened through ToolsHomeDriver and switched to the tab. settle plays main-looper time with short
 * real sleeps so background work and its posted UI updates finish. Only the favourites test starts
 * a BackendServer, and tearDown stops it and destroys ARouter.
 */
package com.aldatro.video.ui.fragments.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.AllTemplateBean;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.fragments.template.TemplateTabFragment;
import com.aldatro.video.ui.same.SameTemplateTest;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import net.lingala.zip4j.ZipFile;

import util.UserSession;
import testsupport.FreshState;

/** Profile tab, video drafts, audio drafts, favourites: tab_mine of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MineTabTest {
    /**
     * The seeded draft's folder; the delete test asserts it no longer exists.
     */
    private File draftDir;
    /**
     * Null unless the favourites test starts a backend; tearDown only stops it when it is set.
     */
    private BackendServer server;

    @Before
    public void oneDraft() throws Exception {
        ConfigStore.getInstance().putBoolean("isAgree", true);
        FreshState.clicksOn();
        FreshState.unpaid();
        // SDK setup is run here, after isAgree is stored, and logging out leaves the header in the
        // signed-out state that signedOutHeaderAndTabs checks.
        JFTBaseApplication.instance.initSdks();
        UserSession.getInstance().logout();
        draftDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drafts/d1");
        draftDir.mkdirs();
        // An empty JSON object gives compositionPath a real file to point at.
        Files.write(new File(draftDir, "composition.json").toPath(), "{}".getBytes());
        AllTemplateBean bean = new AllTemplateBean();
        AllTemplateBean.TemplateItem item = new AllTemplateBean.TemplateItem();
        item.name = "My draft";
        item.type = 0;
        item.templateFolder = draftDir.getAbsolutePath();
        item.compositionPath = new File(draftDir, "composition.json").getAbsolutePath();
        // A fixed creation time in epoch milliseconds keeps the seeded entry the same in every
        // run.
        item.createTime = 1_700_000_000_000L;
        bean.items.add(item);
        // Storing the bean under templateAllItem gives the list tests exactly one draft to expect.
        ConfigStore.getInstance().putObject("templateAllItem", bean);
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
        if (server != null) {
            server.stop();
        }
    }

    private static void settle() {
        // Ten rounds of 200 ms looper time and a 50 ms sleep add up to two simulated seconds and
        // about half a real second. Interrupts are swallowed so settle never throws.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static MainV3Activity mineTab() {
        // Settling before clicking tab_mine lets the main screen finish its startup work first.
        MainV3Activity main = ToolsHomeDriver.openMain();
        settle();
        ToolsHomeDriver.click(main.findViewById(R.id.tab_mine));
        settle();
        return main;
    }

    /**
     * The video-draft list is looked up by the id rv_audios.
     */
    private static RecyclerView draftList(MainV3Activity main) {
        return main.findViewById(R.id.rv_audios);
    }

    @Test
    public void signedOutHeaderAndTabs() {
        MainV3Activity main = mineTab();
        assertEquals("点击登录", ((TextView) main.findViewById(R.id.tv_login)).getText().toString());
        assertEquals("剪影用户", ((TextView) main.findViewById(R.id.tv_vip_title)).getText().toString());
        // Signed out, the header shows the login prompt and default user title, and the VIP row
        // stays enabled.
        assertTrue(main.findViewById(R.id.ll_vip).isEnabled());
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The pager has three pages, and the first is titled as the video-draft page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("视频草稿", pager.getAdapter().getPageTitle(0).toString());
    }

    @Test
    public void audioDraftsAndFavouritesTabsShowTheirEmptyStates() {
        MainV3Activity main = mineTab();
        ViewPager pager = main.findViewById(R.id.viewpager);
        ToolsHomeDriver.page(pager, 1);
        settle();
        // MineHelper's fragment list is indexed the same way as the pager pages, so index 1 is the
        // page just selected.
        View audio = MineHelper.getInstance().getFragments().get(1).getView();
        ToolsHomeDriver.assertLabelsRead(audio);
        assertTrue(audio.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);
        // The empty page's button is expected to start SelectAudioActivity, which is compared by
        // class name.
        ToolsHomeDriver.click(audio.findViewById(R.id.btn_cz));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.aldatro.video.ui.editor.music.SelectAudioActivity", pick.getComponent().getClassName());

        ToolsHomeDriver.page(pager, 2);
        settle();
        View favourites = MineHelper.getInstance().getFragments().get(2).getView();
        ToolsHomeDriver.assertLabelsRead(favourites);
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.tv_no_collected).getVisibility());
    }

    @Test
    public void draftIsListedOpensInTheEditorAndIsDeleted() {
        MainV3Activity main = mineTab();
        RecyclerView list = draftList(main);
        ToolsHomeDriver.assertLabelsRead(list);
        // Exactly the one seeded entry is listed.
        assertEquals(1, list.getAdapter().getItemCount());

        ToolsHomeDriver.click(list.getChildAt(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.aldatro.video.ui.edit.VEditorActivity", open.getComponent().getClassName());
        // The editor receives the draft folder's absolute path in the type_template_file extra.
        assertEquals(draftDir.getAbsolutePath(), open.getStringExtra("type_template_file"));

        // Edit mode: tick the draft, delete all, confirm.
        ToolsHomeDriver.click(main.findViewById(R.id.tv_edit));
        settle();
        // The list is read again after settling so the row reflects edit mode before its ll_delete
        // tick is clicked.
        list = draftList(main);
        ToolsHomeDriver.click(list.getChildAt(0).findViewById(R.id.ll_delete));
        settle();
        ToolsHomeDriver.click(main.findViewById(R.id.tv_delete_all));
        // tv_sure is clicked in the confirmation dialog opened by tv_delete_all.
        ToolsHomeDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        settle();

        // Deletion must remove the folder, empty the stored templateAllItem list and leave the
        // adapter with no rows.
        assertFalse(draftDir.exists());
        assertTrue(ConfigStore.getInstance().getObject("templateAllItem", AllTemplateBean.class).items.isEmpty());
        assertEquals(0, draftList(main).getAdapter().getItemCount());
    }

    @Test
    public void copiedDraftKeepsItsSize() throws Exception {
        AllTemplateBean bean = ConfigStore.getInstance().getObject("templateAllItem", AllTemplateBean.class);
        // A saved size of 2048 is set before the tab opens, so the copy can be checked against it.
        bean.items.get(0).fileSize = 2048;
        ConfigStore.getInstance().putObject("templateAllItem", bean);
        MainV3Activity main = mineTab();
        ToolsHomeDriver.click(draftList(main).getChildAt(0).findViewById(R.id.iv_more));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // btnLocalOutput in the row's popup makes the copy; the wait then polls until the adapter
        // holds two rows.
        ToolsHomeDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnLocalOutput));
        ToolsHomeDriver.waitFor("the copy listed", () -> draftList(main).getAdapter().getItemCount() == 2, 20);
        settle();

        // The copy (first row) shows the same duration and size as the draft it was made from, and keeps the size saved.
        RecyclerView list = draftList(main);
        // The copy is listed first, so row 1 is the seeded draft, whose duration label must
        // contain a parenthesised part. The copy's label must match it, and the copy's stored
        // fileSize, at index 0 of the list, must still be 2048.
        String original = ((TextView) list.getChildAt(1).findViewById(R.id.tv_duration)).getText().toString();
        assertTrue(original, original.contains("("));
        assertEquals(original, ((TextView) list.getChildAt(0).findViewById(R.id.tv_duration)).getText().toString());
        assertEquals(2048, ConfigStore.getInstance().getObject("templateAllItem", AllTemplateBean.class).items.get(0).fileSize);
    }

    @Test
    public void draftIsSharedAsAZip() throws Exception {
        MainV3Activity main = mineTab();
        ToolsHomeDriver.click(draftList(main).getChildAt(0).findViewById(R.id.iv_more));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ToolsHomeDriver.assertLabelsRead(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ToolsHomeDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnBackUp));

        // A one-element array lets the lambda keep the intent it polled, since
        // getNextStartedActivity consumes each intent it returns.
        Intent[] chooser = new Intent[1];
        ToolsHomeDriver.waitFor("the share sheet", () -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20);
        // The started intent is a chooser whose EXTRA_INTENT wraps the ACTION_SEND carrying the
        // file Uri. The file is named after the draft with a .jy.zip suffix.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("My draft.jy.zip", uri.getLastPathSegment());
        File zip = new File(main.getCacheDir(), "shared.zip");
        // The shared content is read through the ContentResolver into a cache file so zip4j can
        // open it and confirm that the archive is encrypted.
        Files.copy(main.getContentResolver().openInputStream(uri), zip.toPath());
        assertTrue(new ZipFile(zip).isEncrypted());
    }

    @Test
    public void templateCollectedInThePreviewShowsInFavourites() throws Exception {
        // The template tab needs a running backend to load its templates.
        server = ToolsHomeDriver.startBackend();
        MainV3Activity main = mineTab();
        ViewPager pager = main.findViewById(R.id.viewpager);
        ToolsHomeDriver.page(pager, 2);
        settle();
        // This view is kept so the same favourites page can be checked again after the template is
        // collected.
        View favourites = MineHelper.getInstance().getFragments().get(2).getView();
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.tv_no_collected).getVisibility());

        ToolsHomeDriver.click(main.findViewById(R.id.tab_same));
        settle();
        // The TemplateTabFragment is found among the activity's fragments.
        TemplateTabFragment tab = (TemplateTabFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TemplateTabFragment).findFirst().get();
        // The wait holds until the first child fragment has a view, its rv_sames lists titles and
        // position 0 has a bound holder. The click needs that holder's itemView.
        ToolsHomeDriver.waitFor("the templates", () -> !tab.getChildFragmentManager().getFragments().isEmpty()
                && tab.getChildFragmentManager().getFragments().get(0).getView() != null
                && !SameTemplateTest.titles(tab.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.rv_sames)).isEmpty()
                && ((RecyclerView) tab.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.rv_sames)).findViewHolderForAdapterPosition(0) != null, 10);
        Fragment party = tab.getChildFragmentManager().getFragments().get(0);
        ToolsHomeDriver.click(((RecyclerView) party.getView().findViewById(R.id.rv_sames)).findViewHolderForAdapterPosition(0).itemView);
        settle();
        // The preview is looked up by its SamePreviewDialog tag in the party fragment's parent
        // manager, and its control is found by text.
        Fragment preview = party.getParentFragmentManager().findFragmentByTag("SamePreviewDialog");
        ToolsHomeDriver.click(SameTemplateTest.findText(preview.getView(), "收藏"));

        ToolsHomeDriver.click(main.findViewById(R.id.tab_mine));
        settle();
        // Back on tab_mine, the page kept earlier hides its empty label and lists the one
        // collected template.
        assertEquals(View.GONE, favourites.findViewById(R.id.tv_no_collected).getVisibility());
        assertEquals(1, ((RecyclerView) favourites.findViewById(R.id.rv_sames)).getAdapter().getItemCount());
    }
}
