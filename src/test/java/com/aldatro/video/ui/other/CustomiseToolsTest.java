/*
 * Uses the editor test base to reach two tool-choice screens. From the editor's manage item,
 * hiding the first tool and going back must leave it out of the stored editor list and renumber
 * the rest. In the home-tool list, one tap removes a tool from the stored home list, and the home
 * grid behind must update at once. Unticking and re-ticking a tool moves it to the end, and the
 * tools tab must show that order.
 */
package com.aldatro.video.ui.other;

import static com.aldatro.video.ui.fragments.home.ToolsHomeDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.model.ToolCell;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.edit.EditorTestBase;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.fragments.home.ToolsHomeFragment;
import com.douchuangzuo.ttcreate.R;

import config.ConfigStore;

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

/** Hide an editor tool (SelectEditorFuncActivity, from the editor's 管理) and untick a home tool (SelectFuncActivity); both lists are kept, the 首页 grid and the tools tab follow at once. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomiseToolsTest extends EditorTestBase {
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @Before
    public void defaults() {
        ConfigStore.getInstance().putBoolean("isAgree", true);
        FreshState.clicksOn();
        FreshState.unpaid();
        JFTBaseApplication.instance.initSdks();
        // Both stored tool lists are removed before each test, so neither test starts from a list
        // the other saved.
        ConfigStore.getInstance().remove("vev_editor_cells");
        ConfigStore.getInstance().remove("vev_tool_cells");
    }

    @Test
    public void hiddenEditorToolStaysHiddenAfterLeaving() throws Exception {
        // The editor's tool 管理 opens the list.
        tapMenuItem(openEditor(makeVideo("a.mp4", 1)), "管理");
        SelectEditorFuncActivity page = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        // Recorded before any change, so the checks after going back compare against the starting
        // size and first name.
        int before = VevEditBean.getInstance().getSelectedEditorCell(page).size();
        String first = VevEditBean.getInstance().getSelectedEditorCell(page).get(0).getName();
        RecyclerView list = page.findViewById(R.id.rv_funcs);

        // A finger drag up the list brings its last row on screen, a row as tall as its icon.
        ToolsHomeDriver.swipe(list, 500, list.getHeight() - 10, 500, list.getHeight() / 2f, 500, 10);
        // After the upward drag, the last adapter row must be laid out and end inside the list. A
        // row must also be under 200 px tall.
        View last = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(last != null && last.getBottom() <= list.getHeight() && last.getHeight() < 200);
        // Drags back down so the first row is child 0 again before it is tapped.
        ToolsHomeDriver.swipe(list, 500, 10, 500, list.getHeight() / 2f, 500, list.getHeight() - 10);

        click(list.getChildAt(0).findViewById(R.id.iv_hidden));
        // Going back must both finish the page and leave the hidden tool out of the stored list.
        page.onBackPressed();

        assertTrue(page.isFinishing());
        List<VevEditorBean> shown = VevEditBean.getInstance().getSelectedEditorCell(page);
        assertEquals(before - 1, shown.size());
        assertFalse(shown.stream().anyMatch(b -> b.getName().equals(first)));
        // The new first entry must carry position 1.
        assertEquals(1, shown.get(0).getPosition());
    }

    @Test
    public void untickedHomeToolLeavesTheHomeList() {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.openHome(main);
        SelectFuncActivity page = Robolectric.buildActivity(SelectFuncActivity.class).setup().get();
        // Runs one second of the main looper so the list fills before it is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<ToolCell> before = VevEditBean.getInstance().getMainDefaultToolCells(page);
        RecyclerView list = page.findViewById(R.id.rv_funcs);
        ToolsHomeDriver.assertLabelsRead(page.getWindow().getDecorView());

        click(list.getChildAt(0));

        List<ToolCell> after = VevEditBean.getInstance().getMainDefaultToolCells(page);
        assertEquals(before.size() - 1, after.size());
        // The removed tool is matched by type, not by name.
        assertFalse(after.stream().anyMatch(c -> c.type == before.get(0).type));
        // The 首页 grid, still open behind, shows the new choice without a restart.
        assertEquals(after.stream().map(c -> c.type).collect(Collectors.toList()),
                new ArrayList<>(ToolsHomeDriver.homeGrid(main).keySet()));

        // 视频转GIF unticked and ticked again comes last: the tools tab's 常用工具 follow the choice and its order.
        click(cellNamed(list, "视频转GIF"));
        // The second tap ticks the tool back on, which places it after the other chosen tools.
        click(cellNamed(list, "视频转GIF"));
        click(main.findViewById(R.id.tab_main));
        // The tools tab's rv_grid is a ViewPager whose first child is the grid of common tools.
        GridView grid = (GridView) ((ViewPager) main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ToolsHomeFragment)
                .findFirst().get().getView().findViewById(R.id.rv_grid)).getChildAt(0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) shown.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        assertEquals(List.of("视频截图", "智能抠图", "图片拼接", "长图拼接", "电子签名", "视频转GIF"), shown);
    }

    /**
     * Searches only the rows the list currently holds as children, so the named cell must be on
     * screen. A missing cell fails the test with its name.
     */
    private static View cellNamed(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no cell " + name);
    }
}
