/*
 * Opens the recorder by its route, starts recording with the record button, and lets the countdown
 * and then 2 seconds of recording run on the main looper. It then stops and reads the WAV whose
 * path the last toast shows. The header's sample rate and byte rate give the recorded length.
 */
package com.aldatro.video.ui.editor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;

/** The simple recorder (orphan route): a 3-second countdown, then a 16 kHz WAV of what was recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecordActivityTest {

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void countdownThenTwoSecondsGiveA16kHzWavOfTwoSeconds() throws Exception {
        RecordActivity screen = (RecordActivity) ToolsHomeDriver.open("/ui/other/RecordActivity");
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());
        ToolsHomeDriver.click(screen.findViewById(R.id.iv_record));
        // 3100 ms covers the 3-second countdown with a little margin.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        ToolsHomeDriver.click(screen.findViewById(R.id.iv_record));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        String toast = ShadowToast.getTextOfLatestToast();
        // The path is taken from the first '/' in the toast text to its end.
        File wav = new File(toast.substring(toast.indexOf('/')));
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // In a 44-byte WAV header, little-endian, the sample rate sits at offset 24 and the byte
        // rate at 28.
        int rate = header.getInt(24);
        int bytesPerSecond = header.getInt(28);
        assertEquals(16000, rate);
        // Audio data follows the 44-byte header. With a byte rate of 32000, a 64044-byte file
        // gives (64044 - 44) / 32000 = 2.0 s.
        double seconds = (wav.length() - 44) / (double) bytesPerSecond;
        // The wide window absorbs timing slack between the idled clock and the real recording.
        assertTrue("recorded " + seconds + " s", seconds > 1.5 && seconds < 3.5);
    }
}
