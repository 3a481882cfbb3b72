package com.aldatro.video.ui.other;

import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.model.ToolCell;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import testsupport.FreshState;

/** S16: hide an editor tool (SelectEditorFuncActivity) and untick a home tool (SelectFuncActivity); both lists are kept, the 首页 grid follows at once. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomiseToolsTest {
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @Before
    public void defaults() {
        ConfigStore.getInstance().putBoolean("isAgree", true);
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
        ConfigStore.getInstance().remove("vev_editor_cells");
        ConfigStore.getInstance().remove("vev_tool_cells");
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void hiddenEditorToolStaysHiddenAfterLeaving() {
        SelectEditorFuncActivity page = Robolectric.buildActivity(SelectEditorFuncActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int before = VevEditBean.getInstance().getSelectedEditorCell(page).size();
        String first = VevEditBean.getInstance().getSelectedEditorCell(page).get(0).getName();
        RecyclerView list = page.findViewById(R.id.rv_funcs);

        click(list.getChildAt(0).findViewById(R.id.iv_hidden));
        page.onBackPressed();

        assertTrue(page.isFinishing());
        List<VevEditorBean> shown = VevEditBean.getInstance().getSelectedEditorCell(page);
        assertEquals(before - 1, shown.size());
        assertFalse(shown.stream().anyMatch(b -> b.getName().equals(first)));
        assertEquals(1, shown.get(0).getPosition());
    }

    @Test
    public void untickedHomeToolLeavesTheHomeList() {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.openHome(main);
        SelectFuncActivity page = Robolectric.buildActivity(SelectFuncActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<ToolCell> before = VevEditBean.getInstance().getMainDefaultToolCells2(page);
        RecyclerView list = page.findViewById(R.id.rv_funcs);
        ToolsHomeDriver.assertLabelsRead(page.getWindow().getDecorView());

        click(list.getChildAt(0));

        List<ToolCell> after = VevEditBean.getInstance().getMainDefaultToolCells2(page);
        assertEquals(before.size() - 1, after.size());
        assertFalse(after.stream().anyMatch(c -> c.type == before.get(0).type));
        // The 首页 grid, still open behind, shows the new choice without a restart.
        assertEquals(after.stream().map(c -> c.type).collect(Collectors.toList()),
                new ArrayList<>(ToolsHomeDriver.homeGrid(main).keySet()));
    }
}
