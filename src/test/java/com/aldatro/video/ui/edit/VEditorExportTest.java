package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.widget.ShareVideoDialog;
import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsStreamingContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import config.ConfigStore;
import dialog.ProgressDialog;
import media.MediaFileUtils;

/** "output" (through the name dialog when ads are on) compiles the timeline to an MP4 in the export cache; VIP features stop a non-VIP export. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VEditorExportTest extends EditorTestBase {

    private File exportDir() {
        return new File(MediaFileUtils.getCacheSubDir(RuntimeEnvironment.getApplication(), "jy_export_videos"));
    }

    /** The compiled file, once the engine has written it. */
    private NvsAVFileInfo waitForExport() {
        for (int i = 0; i < 300; i++) {
            File[] files = exportDir().listFiles((d, n) -> n.endsWith(".mp4"));
            if (files != null && files.length > 0) {
                NvsAVFileInfo info = NvsStreamingContext.getInstance().getAVFileInfo(files[0].getPath());
                if (info != null && info.getDuration() > 0) {
                    return info;
                }
            }
            idle(2);
        }
        return null;
    }

    @Test
    public void outputCompilesCompositionToMp4AfterUndo() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), makePng("b.png"));
        // The first clip split at 1 s and a part copied (clip menu), then undone.
        ClipEditTest.splitThenCopy(activity);
        ToolsHomeDriver.click(activity.ivRecallPre);
        idle(10);
        resetTapDebounce();

        // With ads on, an unpaid user's export asks for its name first: only what that dialog reads, its title first.
        ConfigStore.getInstance().putBoolean("enableAds", true);
        ToolsHomeDriver.click(activity.btnOutput);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.et_contact).isShown() || dialog.findViewById(R.id.tv_sure_with_lrc).isShown());
        assertTrue(dialog.findViewById(R.id.tv_title).getBottom() <= Math.min(dialog.findViewById(R.id.tv_cancel).getTop(), dialog.findViewById(R.id.tv_sure).getTop()));
        ToolsHomeDriver.click(dialog.findViewById(R.id.tv_sure));

        NvsAVFileInfo info = waitForExport();
        assertNotNull(info);
        assertTrue(info.getVideoStreamDimension(0).width > 0);
        assertEquals(ClipEditTest.compositionLength(activity), info.getDuration(), 300_000L);
        // The share dialog that follows is as wide as the name dialog.
        ToolsHomeDriver.waitFor("the share dialog", () -> ShadowDialog.getLatestDialog() instanceof ShareVideoDialog, 20);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(((View) share.findViewById(R.id.btn_pos).getParent()).getWidth() >= 280 * activity.getResources().getDisplayMetrics().density);
        // Its 完成 leaves no 导出中 dialog on screen.
        ToolsHomeDriver.click(share.findViewById(R.id.btn_neg));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void vipFeatureStopsExportForNonVip() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 1));
        VideoEffects effect = new VideoEffects();
        activity.composition.getEffects().add(effect);

        ToolsHomeDriver.click(activity.btnOutput);
        idle(20);

        assertEquals("您使用了需要VIP才能导出的功能，需要先升级VIP", ShadowToast.getTextOfLatestToast());
        File[] files = exportDir().listFiles((d, n) -> n.endsWith(".mp4"));
        assertFalse(files != null && files.length > 0);
    }
}
