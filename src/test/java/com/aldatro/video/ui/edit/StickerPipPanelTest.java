package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.same.StickerFragment;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** E6: tool 8 → "sticker" 52 → a sticker of the backend's list becomes a sticker layer; tool 32 → 22 → a picked image becomes a PiP layer. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StickerPipPanelTest extends EditorTestBase {

    private backend.BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = new backend.BackendServer();
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + server.start(0) + "/");
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static void waitForLayers(VEditorActivity activity, int count) {
        for (int i = 0; i < 100 && activity.composition.layers.size() < count; i++) idle(2);
        assertEquals(count, activity.composition.layers.size());
    }

    @Test
    public void backendStickerBecomesLayer() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        TextPanelTest.menuTap(8);
        TextPanelTest.menuTap(52);

        RecyclerView list = null;
        for (int i = 0; i < 100 && list == null; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                RecyclerView rv = f instanceof StickerFragment && f.getView() != null ? f.getView().findViewById(R.id.rv_sames) : null;
                if (rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) list = rv;
            }
            idle(2);
        }
        assertNotNull(list);
        EffectPanelTest.tapFirst(list);

        waitForLayers(activity, 1);
        LayerAssetComposition layer = activity.composition.layers.get(0);
        assertNotNull(layer.sticker);
    }

    @Test
    public void pickedImageBecomesPipLayer() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        File image = makePng("pip.png");
        TextPanelTest.menuTap(32);
        TextPanelTest.menuTap(22);
        pick(image);

        waitForLayers(activity, 1);
        assertEquals(null, activity.composition.layers.get(0).sticker);
        assertEquals(2, activity.editor.getTimeline().videoTrackCount());

        // Tool 31 → "add shape" 31 → the first shape of the grid becomes a shape layer.
        EditMenuManager.getInstance().popToRoot();
        post(SelectedAsset.createEmpty());
        TextPanelTest.menuTap(31);
        TextPanelTest.menuTap(31);
        EffectPanelTest.tapFirst(EffectPanelTest.waitForList(activity, R.id.rv_rects));
        waitForLayers(activity, 2);
        assertEquals(MediaAsset.MediaType.SHAPE, activity.composition.layers.get(1).asset.getMediaType());
    }
}
