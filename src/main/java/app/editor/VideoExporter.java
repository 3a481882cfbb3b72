/*
 * Exports a PAG composition to a video file in two stages. On a background executor, each frame of
 * the composition is rendered through a PAGPlayer onto a MediaCodec H.264 input surface, and the
 * encoder output is drained into a MediaMuxer that writes a temporary MP4. Whatever the outcome,
 * the encoder, surfaces, muxer and streaming context are released afterwards. On success, the main
 * thread builds an NvsTimeline from that MP4 plus an audio track repeated and split at the video's
 * length, then compiles it to outputPath. The compile callbacks delete the temporary file, close
 * the progress dialog and, on success, pass the result to MediaSaver.
 */
package app.editor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;
import android.widget.Toast;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsAudioTrack;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;

import java.io.File;
import java.nio.ByteBuffer;

import dialog.ProgressDialog;

import log.Logger;

import media.MediaFileUtils;

import org.libpag.PAGComposition;
import org.libpag.PAGPlayer;
import org.libpag.PAGSurface;

import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;

public class VideoExporter implements NvsStreamingContext.CompileCallback {
    private static final String LOG_TAG = "VideoExporter";
    private PAGComposition composition;
    private PAGPlayer pagPlayer;
    private Surface encoderSurface;
    private PAGSurface pagSurface;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Set when the encoder reports its output format. Samples can be written only after that, and
     * applyBackgroundBlur stops the muxer only if muxerStarted is true.
     */
    private int videoTrackIndex;
    private boolean muxerStarted;
    /**
     * Intermediate video-only MP4 under the app files directory. It is deleted when encoding fails
     * and when compiling finishes or fails.
     */
    private String tempFilePath;
    private String outputPath;
    private NvsStreamingContext streamingContext;
    private NvsLiveWindow liveWindow;
    private ProgressDialog progressDialog;
    private JFTBaseActivity activity;
    private MediaFileUtils storage = new MediaFileUtils();
    private String audioPath, outputName;

    public VideoExporter(JFTBaseActivity activity, PAGComposition composition) {
        this.progressDialog = KeyboardUtils.createProgressDialog(activity);
        this.streamingContext = NvsStreamingContext.getInstance();
        this.composition = composition;
        this.activity = activity;
    }

    public void startExport(String outputName, String audioPath, NvsLiveWindow editorLiveWindow) {
        this.audioPath = audioPath;
        this.outputName = outputName;
        this.liveWindow = editorLiveWindow;
        // Built before the background work starts; outputName becomes the file name, with .mp4
        // appended, under the cache path.
        this.outputPath = MediaFileUtils.getCachePath(JFTBaseApplication.instance) + "/" + this.outputName + ".mp4";
        // Encoding runs off the main thread on the executor from getExecutor(), and only UI work is
        // posted back. The finally block runs applyBackgroundBlur on both success and failure.
        JFTBaseApplication.instance.getExecutor().execute(new Runnable() {
            public void run() {
                boolean encoded = false;
                try {
                    // A null composition skips encoding. encoded stays false, so the finally block
                    // deletes the temporary file and no timeline is built.
                    if (composition != null) {
                        // Hashing the current nanoTime gives each export its own temporary file
                        // name.
                        tempFilePath = JFTBaseApplication.instance.getFilesDir() + "/" + HashUtils.hash("" + System.nanoTime()) + ".mp4";
                        setupEncoder();
                        encodeFrames();
                        encoded = true;
                    }
                } catch (Exception e) {
                    Logger.logException(LOG_TAG, e);
                    MainHandler.getInstance().postOnMain(new Runnable() {
                        public void run() {
                            activity.showToast("导出异常");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                } finally {
                    applyBackgroundBlur();
                    if (encoded) {
                        MainHandler.getInstance().postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                buildAndCompileTimeline(tempFilePath);
                            }
                        });
                    } else {
                        deleteTempFile();
                    }
                }
            }

        });
    }

    private void encodeFrames() {
        // Duration in microseconds times frame rate, divided by 1e6 and truncated. Example:
        // 5_000_000 µs at 30 fps gives 150 frames.
        int totalFrames = (int) (composition.duration() * composition.frameRate() / 1000000);
        for (int i = 0; i < totalFrames; i++) {
            // Each iteration first pulls whatever output is ready and only then renders the next
            // frame, so the encoder's output keeps pace with the frames fed into it.
            drainEncoder(false);
            updatePagProgress(i);
            // The percentage never reaches 100 inside the loop; frame 75 of 150 reports 50.
            postProgress((int) ((i / (float) totalFrames) * 100));
        }
        // Signals end of stream and keeps polling until the encoder's final buffer comes out.
        drainEncoder(true);
    }

    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            // Waits up to 20 ms (20000 µs) for an output buffer.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 20000L);
            if (encoderStatus == -1) {
                // When no output is ready, the method returns during normal feeding, but after end
                // of stream it keeps looping until the end-of-stream flag arrives.
                if (!endOfStream) {
                    return;
                }
            } else if (encoderStatus == -3) {
                // The encoder replaced its output buffer array, so the local reference is fetched
                // again.
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == -2) {
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                // The output format arrives once, before any data. The muxer track can only be
                // added now, and start must run before any writeSampleData.
                MediaFormat format = encoder.getOutputFormat();
                videoTrackIndex = muxer.addTrack(format);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus >= 0) {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                // Flag 2 marks codec config data, which the output format already carries, so it
                // is zeroed out and not written as a sample.
                if ((bufferInfo.flags & 2) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // Position and limit narrow the buffer to exactly this sample's bytes before
                    // it is written.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
                }
                // The buffer is returned even when nothing was written; otherwise the encoder
                // would run out of output buffers.
                encoder.releaseOutputBuffer(encoderStatus, false);
                // Flag 4 marks the last buffer, which ends the drain.
                if ((bufferInfo.flags & 4) != 0) {
                    return;
                }
            }
        }
    }

    private void setupEncoder() throws Exception {
        bufferInfo = new MediaCodec.BufferInfo();
        int width = composition.width();
        int height = composition.height();
        // 宽高取偶数
        if (width % 2 == 1) {
            width -= 1;
        }
        if (height % 2 == 1) {
            height -= 1;
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(android.media.MediaFormat.KEY_COLOR_FORMAT, 0x7F000789);
        // 8 Mbps at 30 fps, with a key frame every 10 seconds.
        format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, 8_000_000);
        format.setInteger(android.media.MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(android.media.MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        encoder = MediaCodec.createEncoderByType("video/avc");
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The PAG player and its surface are created only while pagPlayer is null. The encoder's
        // input surface must be created after configure and before start, which is why this block
        // sits between them.
        if (pagPlayer == null) {
            encoderSurface = encoder.createInputSurface();
            pagSurface = PAGSurface.FromSurface(encoderSurface);
            pagPlayer = new PAGPlayer();
            pagPlayer.setSurface(pagSurface);
            pagPlayer.setComposition(composition);
            pagPlayer.setProgress(0.0);
        }
        encoder.start();
        // The muxer is created after the encoder starts, but it is started only once the output
        // format arrives in drainEncoder.
        muxer = new MediaMuxer(tempFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoTrackIndex = -1;
        muxerStarted = false;
    }

    private void updatePagProgress(int frameIndex) {
        int totalFrames = (int) (composition.duration() * composition.frameRate() / 1_000_000);
        // The modulo keeps the frame inside the composition. Example: frame 75 of 150 gives
        // progress 0.5, and flush then renders that frame onto the encoder surface.
        int currentFrame = frameIndex % totalFrames;
        float progress = currentFrame * 1.0f / totalFrames;
        pagPlayer.setProgress(progress);
        pagPlayer.flush();
    }

    /**
     * Runs on the main thread through postOnMain. The timeline is 25 fps, 44.1 kHz stereo, and
     * uses the composition's width and height as given, not the even-rounded encoder size.
     */
    private void buildAndCompileTimeline(String sourcePath) {
        // 构建时间线
        NvsVideoResolution videoRes = new NvsVideoResolution();
        videoRes.imageWidth = composition.width();
        videoRes.imageHeight = composition.height();
        videoRes.imagePAR = new NvsRational(1, 1);
        NvsRational fps = new NvsRational(25, 1);
        NvsAudioResolution audioRes = new NvsAudioResolution();
        audioRes.sampleRate = 44100;
        audioRes.channelCount = 2;
        NvsTimeline timeline = streamingContext.createTimeline(videoRes, fps, audioRes);
        streamingContext.connectTimelineWithLiveWindow(timeline, liveWindow);
        NvsVideoTrack videoTrack = timeline.appendVideoTrack();
        NvsAudioTrack audioTrack = timeline.appendAudioTrack();
        videoTrack.appendClip(sourcePath);
        audioTrack.appendClip(audioPath);
        long videoDuration = videoTrack.getDuration();
        long audioClipDuration = audioTrack.getDuration();
        // Counts the audio copies: the truncated ratio, plus one more if the remainder exceeds
        // 1000 µs. Example: video 10_000_000 and audio 3_000_000 give 3.33 + 1, truncated to 4.
        int targetClipCount = (int) ((float) videoDuration / audioClipDuration + (videoDuration % audioClipDuration > 1000L ? 1 : 0));

        // Starts at 1 because one copy was already appended above.
        for (int i = 1; i < targetClipCount; i++) {
            audioTrack.appendClip(audioPath);
        }
        // Splits the first audio clip at the point where the video track ends.
        audioTrack.splitClip(0, videoTrack.getDuration());

        streamingContext.setCustomCompileVideoHeight(timeline.getVideoRes().imageHeight);
        streamingContext.setCompileCallback(this);
        // The encoding dialog is replaced by a fresh one for the compile stage, and
        // onCompileProgress updates it.
        this.progressDialog.dismiss();
        this.progressDialog = KeyboardUtils.createProgressDialog(activity);
        streamingContext.compileTimeline(timeline, 0, timeline.getDuration(), outputPath, 256, 2, 0);

    }

    @Override
    public void onCompileFailed(NvsTimeline nvsTimeline) {
        // Failure and success both delete the temporary MP4. Here the error toast is shown only
        // when a dialog exists.
        deleteTempFile();
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            Toast.makeText(JFTBaseApplication.instance, JFTBaseApplication.instance.getResources().getString(R.string.me_export_output_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCompileFinished(NvsTimeline nvsTimeline) {
        deleteTempFile();
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        // The compiled file at outputPath is handed to MediaSaver along with the activity.
        MediaSaver.saveVideoAndPrompt(this.outputPath, activity);
    }


    @Override
    public void onCompileProgress(NvsTimeline nvsTimeline, final int progress) {
        MainHandler.getInstance().postOnMain(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setProgress(progress, 100, JFTBaseApplication.instance.getResources().getString(R.string.me_export_output));
                }
            }
        });

    }


    /**
     * Touches the dialog, so worker threads go through postProgress, which runs this on the main
     * thread.
     */
    private void reportProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress, 100, JFTBaseApplication.instance.getResources().getString(R.string.me_export_output));
        }
    }

    public void postProgress(int progress) {
        MainHandler.getInstance().postOnMain(() -> reportProgress(progress));

    }

    /**
     * Releases in order: detaches the PAG surface from the player, stops and releases the encoder,
     * releases its input surface, then stops the muxer only if it started (MediaMuxer.stop throws
     * when it never started) and releases it. Each field is nulled, so a later call skips anything
     * already released. Finally the streaming context is stopped and its cached resources are
     * cleared.
     */
    public void applyBackgroundBlur() {
        if (pagSurface != null) {
            pagPlayer.setSurface(null);
            pagSurface.release();
            pagSurface = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
        if (muxer != null) {
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
        if (streamingContext != null) {
            streamingContext.stop();
            streamingContext.clearCachedResources(false);
        }
    }

    private void deleteTempFile() {
        if (tempFilePath != null) {
            // File.delete returns false for a missing file instead of throwing, so every end path
            // can call this.
            new File(tempFilePath).delete();
        }
    }

}
