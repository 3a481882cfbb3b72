package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.same.LutEffectFragment;
import com.aldatro.video.ui.template.model.MediaAsset;

import com.douchuangzuo.ttcreate.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** E7: tool 25 → "effect" 50 → an effect of the backend's list lands in the composition; tool 73 → a backend filter goes on the clip; export is VIP-only. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EffectPanelTest extends EditorTestBase {

    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    /** Taps the first item of the list with the given id, through a holder its adapter binds. */
    static void tapFirst(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        holder.itemView.performClick();
    }

    static RecyclerView waitForList(VEditorActivity activity, int id) {
        for (int i = 0; i < 100; i++) {
            RecyclerView list = activity.findViewById(id);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) return list;
            idle(2);
        }
        throw new AssertionError("list never filled");
    }

    @Test
    public void backendEffectMakesExportVipOnly() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "特效");
        tapMenuItem(activity, "特效");

        tapFirst(waitForList(activity, R.id.rv_sames));
        for (int i = 0; i < 100 && activity.composition.getEffects().isEmpty(); i++) idle(2);
        assertEquals(1, activity.composition.getEffects().size());
        assertEquals("Glow", activity.composition.getEffects().get(0).getRemoteEffect().name);
        assertTrue(activity.composition.needVip());

        // Back to the tools → "filter" 73 → the backend's first filter goes onto the clip.
        ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main));
        TextPanelTest.menuTap(73);
        RecyclerView filters = null;
        for (int i = 0; i < 100 && filters == null; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                RecyclerView rv = f instanceof LutEffectFragment && f.getView() != null ? f.getView().findViewById(R.id.rv_sames) : null;
                if (rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) filters = rv;
            }
            idle(2);
        }
        tapFirst(filters);
        MediaAsset clip = activity.composition.getAssets().get(0);
        for (int i = 0; i < 100 && clip.filter == null; i++) idle(2);
        assertNotNull(clip.filter.name);

        activity.btnOutput.performClick();
        idle(20);
        assertEquals("您使用了需要VIP才能导出的功能，需要先升级VIP", ShadowToast.getTextOfLatestToast());
    }
}
