package com.aldatro.video.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.model.ToolCell;
import com.douchuangzuo.ttcreate.R;

import config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import testsupport.FreshState;

/** S16: hide an editor tool (SelectEditorFuncActivity) and untick a home tool (SelectFuncActivity); both lists are kept. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomiseToolsTest {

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

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    @Test
    public void hiddenEditorToolStaysHiddenAfterLeaving() {
        SelectEditorFuncActivity page = Robolectric.buildActivity(SelectEditorFuncActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int before = VevEditBean.getInstance().getSelectedEditorCell(page).size();
        String first = VevEditBean.getInstance().getSelectedEditorCell(page).get(0).getName();
        RecyclerView list = laidOut(page.findViewById(R.id.rv_funcs));

        list.getChildAt(0).findViewById(R.id.iv_hidden).performClick();
        page.onBackPressed();

        assertTrue(page.isFinishing());
        List<VevEditorBean> shown = VevEditBean.getInstance().getSelectedEditorCell(page);
        assertEquals(before - 1, shown.size());
        assertFalse(shown.stream().anyMatch(b -> b.getName().equals(first)));
        assertEquals(1, shown.get(0).getPosition());
    }

    @Test
    public void untickedHomeToolLeavesTheHomeList() {
        SelectFuncActivity page = Robolectric.buildActivity(SelectFuncActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<ToolCell> before = VevEditBean.getInstance().getMainDefaultToolCells2(page);
        RecyclerView list = laidOut(page.findViewById(R.id.rv_funcs));

        list.getChildAt(0).performClick();

        List<ToolCell> after = VevEditBean.getInstance().getMainDefaultToolCells2(page);
        assertEquals(before.size() - 1, after.size());
        assertFalse(after.stream().anyMatch(c -> c.type == before.get(0).type));
    }
}
