/*
 * Checks two home-tab tools, convert-to-MP4 and crop/rotate/flip, against real media that ffmpeg
 * makes and ffprobe reads back, so both programs must be on the PATH. Each test opens the main
 * screen and taps the tool. It then answers the activity the tool started for a result, as the
 * picker or the crop screen would. Finally it waits for one video in the gallery and probes its
 * codec and size.
 */
package com.aldatro.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import app.editor2.ViewUtils;
import app.file.FileUtil;

/**
 * The video-to-MP4 and crop/rotate/flip tools, tools 27 and 26 on the 首页 tab; the system picker and the
 * crop screen answer the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideoFormatToolsTest {
    /**
     * Holds the source clips and frames, and is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    /** ffprobe's "codec,width,height" of the first video stream. */
    private static String probe(File file) throws Exception {
        // csv=p=0 prints only the values, for example "h264,160,120", for the first video stream.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=codec_name,width,height",
                "-of", "csv=p=0", file.getPath()).start();
        // The line is read before waitFor, so ffprobe's output is taken off the pipe first; the
        // result is null if it printed nothing.
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        p.waitFor();
        return line;
    }

    private static File savedVideo(MainV3Activity main) throws InterruptedException {
        // Exactly one non-empty video ends the wait; a second file or an empty one keeps it
        // polling.
        ToolsHomeDriver.waitFor("a video saved to the gallery", () -> {
            List<File> videos = ToolsHomeDriver.galleryVideos(main.getContentResolver());
            return videos.size() == 1 && videos.get(0).length() > 0;
        }, 60);
        return ToolsHomeDriver.galleryVideos(main.getContentResolver()).get(0);
    }

    @Test
    public void pickedVideoIsConvertedToMp4() throws Exception {
        // A one-second 160x120 test pattern in WebM, so the tool has a real conversion to do.
        File webm = ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), "clip.webm"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1");
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapHomeTool(main, 27);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The result hands back the file's Uri, as the system picker would.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(webm)));

        File mp4 = savedVideo(main);
        assertTrue(mp4.getName(), mp4.getName().endsWith(".mp4"));
        // The probe line ends with the width and height, so the size came through the conversion
        // unchanged.
        assertTrue(probe(mp4), probe(mp4).endsWith(",160,120"));
    }

    /** The frames saved for the crop screen (named crop_img...) in the app's temporary images folder. */
    private static String[] cropFrames() {
        String[] frames = new File(FileUtil.getTmpDownloadDir(), "imgs").list((dir, name) -> name.startsWith("crop_img"));
        // list() is null when imgs is absent; that counts as no frames.
        return frames == null ? new String[0] : frames;
    }

    @Test
    public void croppedRotatedVideoIsSaved() throws Exception {
        File video = ToolsHomeDriver.video(tmp.getRoot());
        // The platform's retriever (empty under Robolectric) gives the video's middle frame, as a phone's would.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), ViewUtils.getAVFileInfo(video.getPath()).getDuration() / 2,
                ToolsHomeDriver.decode(ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), "frame.png"), "-i", video.getPath(), "-frames:v", "1")));
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapHomeTool(main, 26);
        ToolsHomeDriver.pick(video);
        // The video's middle frame is saved off the main thread, then the crop screen opens on it.
        ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        // The frame is saved off the main thread, so the start is polled for; the one-slot array
        // lets the lambda pass the intent out.
        ToolsHomeDriver.waitFor("the crop screen", () -> (crop[0] = shadowOf(main).getNextStartedActivityForResult()) != null, 20);
        assertEquals(1, cropFrames().length);
        // Crop to the middle: a quarter in from the left and top, half the width and half the
        // height; then turn 90 degrees and flip on X.
        Intent data = new Intent().putExtra("crop_x", 0.25f).putExtra("crop_y", 0.25f).putExtra("crop_width", 0.5f).putExtra("crop_height", 0.5f)
                .putExtra("crop_rotation", 90f).putExtra("crop_flip_X", true);
        shadowOf(main).receiveResult(crop[0].intent, Activity.RESULT_OK, data);
        assertEquals("the frame saved for the crop screen is deleted", 0, cropFrames().length);

        File out = savedVideo(main);
        // Half of 160x120 is 80x60; the 90-degree turn swaps the sides to 60x80.
        assertEquals("half of 160x120, turned a quarter", "h264,60,80", probe(out));
    }
}
