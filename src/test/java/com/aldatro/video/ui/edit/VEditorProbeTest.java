package com.aldatro.video.ui.edit;

import android.content.Intent;
import com.alibaba.android.arouter.launcher.ARouter;
import com.luck.picture.lib.entity.LocalMedia;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VEditorProbeTest {
    @After public void tearDown() { ARouter.getInstance().destroy(); }

    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        File dir = new File(System.getProperty("java.io.tmpdir"), "vedprobe"); dir.mkdirs();
        File mp4 = new File(dir, "clip.mp4");
        new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2", "-pix_fmt", "yuv420p", mp4.getPath()).inheritIO().start().waitFor();
        ArrayList<LocalMedia.DeliveryModel> list = new ArrayList<>();
        list.add(new LocalMedia.DeliveryModel(mp4.getPath(), mp4.getPath()));
        VEditorActivity.pendingMedia = list;
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VEditorActivity.class);
        intent.putExtra("type_radio", "16:9");
        ActivityController<VEditorActivity> c = Robolectric.buildActivity(VEditorActivity.class, intent).setup();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); }
        VEditorActivity a = c.get();
        System.out.println("PROBE editor=" + a.editor + " comp=" + a.composition);
        System.out.println("PROBE rlVideo=" + a.rlVideo.getWidth() + "x" + a.rlVideo.getHeight());
        if (a.composition != null) System.out.println("PROBE assets=" + a.composition.getAssets().size() + " dir=" + a.composition.editorDirectory);
        if (a.editor != null) System.out.println("PROBE clips=" + a.editor.getVideoTrack().getClipCount() + " dur=" + a.editor.getVideoTrack().getDuration());
    }
}
