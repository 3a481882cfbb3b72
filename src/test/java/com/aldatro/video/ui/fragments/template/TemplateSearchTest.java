/*
 * Drives the app from its launch intent through the splash screen into the main screen, opens the
 * template tab and goes to its last page, where a search field and a result list sit. An empty
 * search must only raise a prompt toast. A keyword is then answered by the backend started in
 * setUp, its single match must appear in the list, and tapping that row must add the preview
 * dialog. tearDown stops the backend and resets the router after every test.
 */
package com.aldatro.video.ui.fragments.template;

import static org.junit.Assert.assertEquals;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.SplashActivity;
import com.aldatro.video.ui.same.SameTemplateTest;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import config.ConfigStore;
import util.ClickDebounceUtil;
import util.UserSession;

/** Search: the templates tab's last page sends a keyword to the backend and lists what it finds. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TemplateSearchTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        // Stored before any activity is built, so the screens launched below see these values from
        // their first read.
        ConfigStore.getInstance().putBoolean("isAgree", true);
        ConfigStore.getInstance().putBoolean("isNoFirstOpen", true);
        UserSession.getInstance().setUserId("u1");
        ClickDebounceUtil.isFastClick(-1, 0);
    }

    @After
    public void tearDown() {
        backend.stop();
        ARouter.getInstance().destroy();
    }

    @Test
    public void keywordListsTheMatchingTemplates() throws Exception {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(SplashActivity.class, start).setup();
        // Runs three seconds of the main looper's clock so work the splash screen posted with a
        // delay, such as starting the next screen, gets to run. The started intent is then read
        // back from the shadow application.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainV3Activity main = Robolectric.buildActivity(MainV3Activity.class, next).setup().get();
        ToolsHomeDriver.click(main.findViewById(R.id.tab_same));
        ShadowLooper.idleMainLooper();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The pager's adapter is filled later, so the test polls until it exists with three pages.
        // last is then 3 - 1 = 2.
        SameTemplateTest.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        int last = pager.getAdapter().getCount() - 1;
        assertEquals("搜索", pager.getAdapter().getPageTitle(last).toString());
        ToolsHomeDriver.page(pager, last);
        ShadowLooper.idleMainLooper();
        // The cast fails the test if the page at the last position is not the search fragment.
        TemplateSearchFragment search = (TemplateSearchFragment) pager.getAdapter().instantiateItem(pager, last);
        EditText key = search.getView().findViewById(R.id.et_key);
        RecyclerView list = search.getView().findViewById(R.id.rv_sames);

        // Pressing the keyboard's search action while the field is still empty must stop at the
        // prompt toast.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

        key.setText("travel");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Results arrive from the backend asynchronously, so the test polls until the adapter has
        // rows before reading their titles.
        SameTemplateTest.waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(Collections.singletonList("Travel"), SameTemplateTest.titles(list));
        ToolsHomeDriver.assertLabelsRead(search.getView());

        // A result opens the template preview.
        SameTemplateTest.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(0).itemView);
        ShadowLooper.idleMainLooper();
        // The preview is looked up by its tag in the fragment manager that holds the search page.
        assertNotNull(search.getParentFragmentManager().findFragmentByTag("SamePreviewDialog"));
    }
}
