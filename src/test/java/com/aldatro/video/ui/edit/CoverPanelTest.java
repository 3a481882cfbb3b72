/*
 * Opens the editor on a 2-second clip, taps the cover menu item and runs the CoverActivity it
 * starts. There a typed text's box must sit where the text's display rect puts it, and finish must
 * return 10132 with a non-empty cover file. That result is handed back to the editor, which must
 * then hold a cover asset. The export is awaited and probed with ffmpeg one second in, for a
 * picture that is not dark and a tone that is not silent.
 */
package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Size;
import android.view.View;
import android.widget.EditText;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.Rect;
import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsStreamingContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import media.MediaFileUtils;

/** Tool 65 opens the cover editor on the draft; "finish" saves a cover frame and returns 10132 to the editor; the export carries the cover, then the clip. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CoverPanelTest extends EditorTestBase {

    @Test
    public void coverFrameIsSavedIntoComposition() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "封面");

        Intent intent = nextStarted();
        assertEquals(CoverActivity.class.getName(), intent.getComponent().getClassName());
        CoverActivity cover = open(CoverActivity.class, intent);
        ToolsHomeDriver.assertLabelsRead(cover.getWindow().getDecorView());
        // 文字 → a typed text: its frame lies on the text where the picture shows it.
        ToolsHomeDriver.click(ToolsHomeDriver.row(cover.findViewById(R.id.rl_bottom_action), 1));
        ((EditText) cover.findViewById(R.id.et_content)).setText("hello");
        idle(5);
        View box = cover.findViewById(R.id.dragLayout), live = cover.findViewById(R.id.liveWindow);
        // The rect is measured in the live window's pixel size, at time 0.
        Rect text = cover.editor.getSelectedText().displayRect(0, new Size(live.getWidth(), live.getHeight()), cover.composition.editorDirectory);
        int[] at = new int[2], origin = new int[2];
        box.getLocationInWindow(at);
        live.getLocationInWindow(origin);
        // Both sides are in window coordinates: the live window's origin plus the text's offset
        // must meet the drag box's corner inside its padding, within 2 pixels of rounding.
        assertEquals(origin[0] + text.x, at[0] + box.getPaddingLeft(), 2);
        assertEquals(origin[1] + text.y, at[1] + box.getPaddingTop(), 2);
        ToolsHomeDriver.click(cover.findViewById(R.id.btn_finish));
        idle(40);

        ShadowActivity shadow = shadowOf(cover);
        assertEquals(10132, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra("cover_file_path");
        assertTrue(new File(path).length() > 0);

        // Robolectric does not pass a finished activity's result to its caller, so the same
        // intent, code and data are given to the editor by hand.
        shadowOf(activity).receiveResult(intent, 10132, shadow.getResultIntent());
        idle(5);
        assertNotNull(activity.composition.coverAsset);

        // The export nests the timeline after the cover: the clip's picture and tone go on after it.
        ToolsHomeDriver.click(activity.btnOutput);
        File exports = new File(MediaFileUtils.getCacheSubDir(activity, "jy_export_videos"));
        File[] out = new File[1];
        // Polls for up to 300 rounds and takes the first mp4 only once its duration reaches
        // 2_000_000, the clip's 2 s in the engine's microseconds, so a file still being written is
        // passed over.
        for (int i = 0; i < 300 && out[0] == null; i++) {
            idle(2);
            File[] files = exports.listFiles((d, n) -> n.endsWith(".mp4"));
            NvsAVFileInfo info = files == null || files.length == 0 ? null : NvsStreamingContext.getInstance().getAVFileInfo(files[0].getPath());
            out[0] = info != null && info.getDuration() >= 2_000_000L ? files[0] : null;
        }
        assertNotNull(out[0]);
        // scale=1:1 shrinks the frame at 1 s to a single gray pixel, its average brightness.
        byte[] frame = Files.readAllBytes(ToolsHomeDriver.ffmpeg(new File(dir, "frame.gray"), "-ss", "1", "-i", out[0].getPath(),
                "-frames:v", "1", "-vf", "scale=1:1", "-f", "rawvideo", "-pix_fmt", "gray").toPath());
        // The mask reads the byte as 0–255, and above 40 the frame is not near black.
        assertTrue((frame[0] & 0xff) > 40);
        // Half a second of mono signed 16-bit little-endian PCM from 1 s, so the buffer's byte
        // order must match s16le.
        ShortBuffer sound = ByteBuffer.wrap(Files.readAllBytes(ToolsHomeDriver.ffmpeg(new File(dir, "sound.pcm"), "-ss", "1", "-i",
                out[0].getPath(), "-t", "0.5", "-f", "s16le", "-ac", "1").toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int loudest = 0;
        while (sound.hasRemaining()) loudest = Math.max(loudest, Math.abs(sound.get()));
        // A peak above 1000 shows the tone still plays after the cover.
        assertTrue(loudest > 1000);
    }
}
