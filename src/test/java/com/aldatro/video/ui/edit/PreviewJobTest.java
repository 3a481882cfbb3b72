package com.aldatro.video.ui.edit;

import static com.aldatro.video.ui.same.SameTemplateJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.douchuangzuo.ttcreate.R;
import com.widget.BubbleSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** V14: the editor's full-screen preview plays the composition from the editor's time. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreviewJobTest {

    @Before
    public void setUp() {
        JFTBaseApplication.instance.initSdks();
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    /** An editor folder as the editor saves it: composition.json and one 2 s clip. */
    static File editorFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "editor/preview");
        new File(dir, "assets").mkdirs();
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "2", new File(dir, "assets/clip.mp4").getAbsolutePath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        Files.write(new File(dir, "composition.json").toPath(), ("{\"uuid\":\"p\",\"version\":2,\"assets\":[{\"id\":\"c\",\"mediaType\":\"VIDEO\","
                + "\"compositionUri\":\"assets/clip.mp4\",\"range\":{\"startTime\":0,\"duration\":2}}]}").getBytes(StandardCharsets.UTF_8));
        return dir;
    }


    @Test
    public void previewPlaysFromTheEditorsTime() throws Exception {
        // As VEditorActivity.openPreview sends it, for result 10085.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("type_template_file", editorFolder().getAbsolutePath())
                .putExtra("type_orientation_landscape", false)
                .putExtra("type_is_playing", true)
                .putExtra("type_is_current_time", 500_000L);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
        BubbleSeekBar progress = preview.findViewById(R.id.bubbleSeekBar);
        // It seeks to 0.5 s of 2 s (25 %) and plays on.
        waitFor(() -> progress.getProgressFloat() > 25f);
        assertTrue(progress.getProgressFloat() <= 100f);

        preview.findViewById(R.id.iv_close).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(10085, shadowOf(preview).getResultCode());
    }
}
