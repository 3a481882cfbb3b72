package com.aldatro.video.ui.musicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.same.SameTemplateTest;
import com.aldatro.video.ui.template.model.TimeRange;
import com.meicam.sdk.NvsStreamingContext;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import app.editor.TemplateAlignController;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import backend.BackendServer;
import util.ClickDebounceUtil;
import util.UserSession;

/** Music photo album, tool 32 on the 首页 tab with a picked photo. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MusicAlbumTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setVipLocal(false);
        UserSession.getInstance().setUserId("u1");
        ClickDebounceUtil.isFastClick(-1, 0);
    }

    @After
    public void tearDown() {
        backend.stop();
        MusicAlbumActivity.selectedPaths = null;
        UserSession.getInstance().setUserId("");
        ARouter.getInstance().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPhotoTakesTheBackendsTemplateATrimmedSongAndPaidTemplateExportAsksForVip() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 32);
        ToolsHomeDriver.pick(SameTemplateTest.testImage());
        MusicAlbumActivity album = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());

        // The first template (free) is applied by itself: its files come into the project, the timeline gets a length.
        RecyclerView templates = album.findViewById(R.id.rv_template);
        TextView total = album.findViewById(R.id.tv_total_time);
        ToolsHomeDriver.waitFor("the two templates listed", () -> templates.getAdapter().getItemCount() == 2
                && new File(album.templateFolder, "composition.json").exists() && !"0:00".equals(total.getText().toString()), 30);
        ToolsHomeDriver.assertLabelsRead(album.getWindow().getDecorView());

        // 音乐 → 更换音乐 → a 20 s song, silent for its first 10 s → a tap on its name opens the trim panel under the preview.
        ToolsHomeDriver.click(album.findViewById(R.id.rb_music));
        ToolsHomeDriver.click(album.findViewById(R.id.tv_change));
        File song = ToolsHomeDriver.ffmpeg(new File(album.getCacheDir(), "song.m4a"), "-f", "lavfi", "-i", "aevalsrc=0.5*sin(2*PI*440*t)*gte(t\\,10):d=20");
        ToolsHomeDriver.pickAudio(album, ToolsHomeDriver.nextStarted(), song);
        ToolsHomeDriver.letRun(3);
        // The platform's player and media retriever (native on a phone, empty under Robolectric) are told the song's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        try (Stream<Path> files = Files.walk(album.getFilesDir().toPath())) {
            files.filter(f -> f.toString().endsWith(".m4a")).forEach(f -> ShadowMediaMetadataRetriever.addMetadata(f.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "20000"));
        }
        ToolsHomeDriver.click(album.findViewById(R.id.tv_current_music));
        ViewGroup track = album.findViewById(R.id.fl_container).findViewById(R.id.container);
        View left = track.getChildAt(2), right = track.getChildAt(3);
        Rect shown = new Rect();
        for (View h : new View[]{left, right}) assertTrue("a handle whole on screen", h.getGlobalVisibleRect(shown) && shown.width() * shown.height() == h.getWidth() * h.getHeight());
        // The white handle reads: its middle differs clearly from the panel beside it.
        Bitmap screen = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        album.getWindow().getDecorView().draw(new Canvas(screen));
        int[] at = new int[2];
        left.getLocationInWindow(at);
        float c = left.getWidth() / 2f, step = track.getWidth() * 0.3f, handle = Color.luminance(screen.getPixel(at[0] + (int) c, at[1] + (int) c));
        assertTrue("the handle reads", Math.abs(handle - Color.luminance(screen.getPixel(at[0] - (int) c, at[1] + (int) c))) > 0.5f);
        // Each handle dragged from its middle, the left one right, the right one left; ✓.
        ToolsHomeDriver.swipe(left, c, c, c + 2 * step, c, c + 2 * step, c);
        ToolsHomeDriver.swipe(right, c, c, c - step / 3, c, c - step / 3, c);
        ToolsHomeDriver.click(album.findViewById(R.id.iv_ok));
        ToolsHomeDriver.letRun(3);
        // The album's music now starts in the song's tone and ends before the song does: in the composition, on the engine
        // and in the exported sound (the song's silent start would be silence).
        TemplateAlignController player = ReflectionHelpers.getField(album, "player");
        TimeRange kept = player.composition.getAttachedMusic().get(0).musicTrimRange;
        assertTrue("music kept " + kept.getStartTime() + " + " + kept.getDuration(), kept.getStartTime() > 10 && kept.getStartTime() + kept.getDuration() < 19);
        assertEquals(kept.getStartTime() * 1e6, player.getTimeline().getAudioTrackByIndex(0).getClipByIndex(0).getTrimIn(), 1000);
        ToolsHomeDriver.click(album.findViewById(R.id.btn_output));
        ToolsHomeDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        ToolsHomeDriver.waitFor("the exported video saved", () -> ToolsHomeDriver.galleryVideos(album.getContentResolver()).size() == 1
                && NvsStreamingContext.getInstance().getAVFileInfo(ToolsHomeDriver.galleryVideos(album.getContentResolver()).get(0).getPath()) != null, 120);
        File exported = ToolsHomeDriver.galleryVideos(album.getContentResolver()).get(0);
        int loudest = 0;
        for (byte b : Files.readAllBytes(ToolsHomeDriver.ffmpeg(new File(album.getCacheDir(), "sound.raw"), "-i", exported.getPath(), "-f", "s8").toPath())) loudest = Math.max(loudest, Math.abs(b));
        assertTrue("the export's loudest sound " + loudest, loudest > 30);
        ToolsHomeDriver.click(album.findViewById(R.id.rb_template));

        // "Summer" isn't free: after choosing it, export stops at the VIP gate.
        ToolsHomeDriver.waitFor("the second template shown", () -> templates.findViewHolderForAdapterPosition(1) != null, 5);
        ToolsHomeDriver.click(templates.findViewHolderForAdapterPosition(1).itemView);
        ToolsHomeDriver.letRun(2);
        ToolsHomeDriver.click(album.findViewById(R.id.btn_output));
        ShadowLooper.idleMainLooper();
        assertEquals("此模板需要购买VIP才能导出", ShadowToast.getTextOfLatestToast());
        assertEquals("com.aldatro.video.widget.NewVipActivity", ToolsHomeDriver.nextStarted().getComponent().getClassName());
    }
}
