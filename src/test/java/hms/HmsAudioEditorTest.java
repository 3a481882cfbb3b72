/*
 * Makes a one-second 440 Hz sine WAV in a temporary folder with ffmpeg and hands it to
 * HmsAudioEditor.openEditorWithFile from the main screen. The test then launches the
 * AudioClipsActivity that was started and taps its Export button. Last, it checks that a share
 * chooser was started whose wrapped send intent streams a Uri ending in the track's name. The
 * Backend rule serves the app's backend calls, and tearDown destroys ARouter.
 */
package hms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.huawei.hms.audioeditor.ui.editor.clip.AudioClipsActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import media.MediaFileUtils;

/**
 * Audio editor. HomeFragment tool 33 (a hub the app no longer mounts) picks a track with the
 * music picker and hands the 1008 audioInfo to HmsAudioEditor.openEditorWithFile, as done here from the
 * main screen; the editor (host program, plain) exports, the export is shared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HmsAudioEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    /**
     * Searches the view tree depth first and returns the first Button whose text matches exactly,
     * or null if no button matches.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedTrackOpensTheEditorWhoseExportIsShared() throws Exception {
        Activity main = Robolectric.buildActivity(MainV3Activity.class).setup().get();
        // The intent started during the main screen's setup is taken and dropped, so the later
        // nextStarted call returns the editor's intent.
        ToolsHomeDriver.nextStarted();
        MediaFileUtils.FileInfo track = new MediaFileUtils.FileInfo();
        // ffmpeg's lavfi sine source writes 1 s of a 440 Hz tone to track.wav, and that path is
        // what the editor receives.
        track.path = ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), "track.wav"), "-f", "lavfi", "-i", "sine=frequency=440:duration=1").getPath();
        track.name = "track.wav";

        HmsAudioEditor.getInstance().openEditorWithFile(main, track);
        // The editor is not started by Robolectric on its own, so it is launched from the intent
        // that openEditorWithFile started.
        Activity editor = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        assertTrue(editor instanceof AudioClipsActivity);
        ToolsHomeDriver.click(button(editor.getWindow().getDecorView(), "Export"));

        Intent share = ToolsHomeDriver.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, and the exported file's Uri is
        // that intent's EXTRA_STREAM.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("track.wav"));
    }
}
