// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The engine's entry point: makes timelines, plays them back (the position advances on the main
 * looper and is reported through the callbacks), seeks, grabs frames and compiles a timeline to a
 * file with ffmpeg. Effects, transitions and custom renderers are kept but not rendered.
 */
public class NvsStreamingContext {
    private static final int STATE_STOPPED = 0;
    private static final int STATE_PLAYBACK = 3;
    private static final int STATE_SEEKING = 4;
    private static final int STATE_COMPILE = 5;
    private static final long TICK_MS = 40;
    private static final long FRAME_EVERY_US = 500000L;

    private static NvsStreamingContext instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = STATE_STOPPED;
    private NvsTimeline playing;
    private long playStart;
    private long playEnd;
    private long playStartClock;
    private long lastFramePosition;
    private PlaybackCallback playbackCallback;
    private PlaybackCallback2 playbackCallback2;
    private StreamingEngineCallback engineCallback;
    private SeekingCallback seekingCallback;
    private CompileCallback compileCallback;
    private CompileCallback3 compileCallback3;
    private HardwareErrorCallback hardwareErrorCallback;
    private Hashtable<String, Object> compileConfigurations;
    private int customCompileVideoHeight;
    private float audioOutputVolume = 1;
    private volatile Process[] compiling;
    private volatile boolean compileCancelled;

    public interface PlaybackCallback {
        void onPlaybackPreloadingCompletion(NvsTimeline timeline);

        void onPlaybackStopped(NvsTimeline timeline);

        void onPlaybackEOF(NvsTimeline timeline);
    }

    public interface PlaybackCallback2 {
        void onPlaybackTimelinePosition(NvsTimeline timeline, long position);
    }

    public interface StreamingEngineCallback {
        void onStreamingEngineStateChanged(int state);

        void onFirstVideoFramePresented(NvsTimeline timeline);
    }

    public interface SeekingCallback {
        void onSeekingTimelinePosition(NvsTimeline timeline, long position);
    }

    public interface CompileCallback {
        void onCompileProgress(NvsTimeline timeline, int progress);

        void onCompileFinished(NvsTimeline timeline);

        void onCompileFailed(NvsTimeline timeline);
    }

    public interface CompileCallback3 {
        void onCompileCompleted(NvsTimeline timeline, boolean isHardwareEncoder, int errorType, String errorString, int flags);
    }

    public interface HardwareErrorCallback {
        void onHardwareError(int errorType, String stringInfo);
    }

    private final Runnable tick = this::tick;

    /**
     * The SDK hands out the instance made by its init call and gives null before that, while this
     * stub makes one on the first call with no init needed.
     */
    public static synchronized NvsStreamingContext getInstance() {
        if (instance == null) {
            instance = new NvsStreamingContext();
        }
        return instance;
    }

    public NvsTimeline createTimeline(NvsVideoResolution videoRes, NvsRational fps, NvsAudioResolution audioRes) {
        return videoRes == null ? null : new NvsTimeline(videoRes, fps, audioRes);
    }

    public boolean removeTimeline(NvsTimeline timeline) {
        if (timeline == null) {
            return false;
        }
        if (timeline == playing) {
            stop();
        }
        if (timeline.liveWindow != null) {
            timeline.liveWindow.disconnect();
            timeline.liveWindow = null;
        }
        return true;
    }

    public boolean connectTimelineWithLiveWindow(NvsTimeline timeline, NvsLiveWindow liveWindow) {
        if (timeline == null || liveWindow == null) {
            return false;
        }
        timeline.liveWindow = liveWindow;
        liveWindow.showFrame(timeline, timeline.position);
        return true;
    }

    public boolean connectTimelineWithLiveWindowExt(NvsTimeline timeline, NvsLiveWindowExt liveWindow) {
        return connectTimelineWithLiveWindow(timeline, liveWindow);
    }

    public NvsAVFileInfo getAVFileInfo(String path) {
        return NvsFFmpeg.probe(path);
    }

    /** Largest distance, in frames, between key frames of a video file. */
    public int detectVideoFileKeyframeInterval(String path) {
        return NvsFFmpeg.keyframeInterval(path);
    }

    public void setPlaybackCallback(PlaybackCallback callback) {
        playbackCallback = callback;
    }

    public void setPlaybackCallback2(PlaybackCallback2 callback) {
        playbackCallback2 = callback;
    }

    public void setStreamingEngineCallback(StreamingEngineCallback callback) {
        engineCallback = callback;
    }

    public void setSeekingCallback(SeekingCallback callback) {
        seekingCallback = callback;
    }

    public void setCompileCallback(CompileCallback callback) {
        compileCallback = callback;
    }

    public void setCompileCallback3(CompileCallback3 callback) {
        compileCallback3 = callback;
    }

    /** Kept; the stand-in's software encoding reports no hardware errors. */
    public void setHardwareErrorCallback(HardwareErrorCallback callback) {
        hardwareErrorCallback = callback;
    }

    public void setCompileConfigurations(Hashtable<String, Object> configurations) {
        compileConfigurations = configurations;
    }

    public void setCustomCompileVideoHeight(int height) {
        // The SDK uses this height only when compileTimeline gets the custom resolution grade,
        // while this stub uses it for every compile whenever it is above 0.
        customCompileVideoHeight = height;
    }

    /** Kept for the engine's own output; the stand-in plays no sound. */
    public void setAudioOutputDeviceVolume(float volume) {
        audioOutputVolume = volume;
    }

    /**
     * Unlike the SDK, which frees its cached resources here, this stub has nothing cached, so the
     * call does nothing and asyncFlag is ignored.
     */
    public void clearCachedResources(boolean asyncFlag) {
    }

    public int getStreamingEngineState() {
        return state;
    }

    public long getTimelineCurrentPosition(NvsTimeline timeline) {
        return timeline == null ? 0 : timeline.position;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            // A state the engine has already left by delivery time is not reported.
            main.post(() -> {
                if (engineCallback != null && state == newState) {
                    engineCallback.onStreamingEngineStateChanged(newState);
                }
            });
        }
    }

    /** Plays from start to end (end below 0: to the timeline's end), reporting on the main looper. */
    public boolean playbackTimeline(NvsTimeline timeline, long start, long end, int videoSizeMode, boolean preload, int flags) {
        // The SDK uses videoSizeMode, preload and flags, while this stub ignores all three: it
        // does no preloading and posts onPlaybackPreloadingCompletion straight after the start.
        if (timeline == null) {
            return false;
        }
        stopPlayback(false);
        long duration = timeline.getDuration();
        playing = timeline;
        playStart = Math.max(0, Math.min(start, duration));
        playEnd = end < 0 || end > duration ? duration : end;
        playStartClock = SystemClock.uptimeMillis();
        lastFramePosition = playStart;
        timeline.position = playStart;
        setState(STATE_PLAYBACK);
        main.post(() -> {
            if (playbackCallback != null && playing == timeline) {
                playbackCallback.onPlaybackPreloadingCompletion(timeline);
            }
            if (engineCallback != null && playing == timeline) {
                engineCallback.onFirstVideoFramePresented(timeline);
            }
        });
        main.post(tick);
        return true;
    }

    private void tick() {
        NvsTimeline timeline = playing;
        if (timeline == null) {
            return;
        }
        long position = Math.min(playEnd, playStart + (SystemClock.uptimeMillis() - playStartClock) * 1000);
        timeline.position = position;
        if (playbackCallback2 != null) {
            playbackCallback2.onPlaybackTimelinePosition(timeline, position);
        }
        if (timeline.liveWindow != null && (position >= playEnd || Math.abs(position - lastFramePosition) >= FRAME_EVERY_US)) {
            lastFramePosition = position;
            timeline.liveWindow.showFrame(timeline, position);
        }
        if (playing != timeline) {
            return;
        }
        if (position >= playEnd) {
            playing = null;
            setState(STATE_STOPPED);
            if (playbackCallback != null) {
                playbackCallback.onPlaybackEOF(timeline);
            }
        } else {
            main.postDelayed(tick, TICK_MS);
        }
    }

    private void stopPlayback(boolean report) {
        NvsTimeline timeline = playing;
        if (timeline == null) {
            return;
        }
        main.removeCallbacks(tick);
        playing = null;
        if (report) {
            setState(STATE_STOPPED);
            main.post(() -> {
                if (playbackCallback != null) {
                    playbackCallback.onPlaybackStopped(timeline);
                }
            });
        }
        if (timeline.liveWindow != null) {
            timeline.liveWindow.showFrame(timeline, timeline.position);
        }
    }

    /** Stops playback (reporting onPlaybackStopped) or the running compile. */
    public void stop() {
        stop(0);
    }

    /**
     * The SDK's stop flags change how it stops, while this stub ignores flags, so stop(flags) does
     * the same as stop().
     */
    public void stop(int flags) {
        stopPlayback(true);
        Process[] holder = compiling;
        if (holder != null) {
            compileCancelled = true;
            if (holder[0] != null) {
                holder[0].destroy();
            }
        }
    }

    /** Moves the timeline to a position and shows the frame there; a playing timeline plays on from it. */
    public boolean seekTimeline(NvsTimeline timeline, long position, int videoSizeMode, int flags) {
        // The SDK uses videoSizeMode and flags to pick the preview size and seek mode, while this
        // stub ignores both.
        if (timeline == null) {
            return false;
        }
        long at = Math.max(0, Math.min(position, timeline.getDuration()));
        if (timeline == playing) {
            playStart += at - timeline.position;
            timeline.position = at;
            return true;
        }
        stopPlayback(true);
        timeline.position = at;
        setState(STATE_SEEKING);
        if (timeline.liveWindow != null) {
            timeline.liveWindow.showFrame(timeline, at);
        }
        main.post(() -> {
            if (seekingCallback != null) {
                seekingCallback.onSeekingTimelinePosition(timeline, at);
            }
            if (state == STATE_SEEKING) {
                setState(STATE_STOPPED);
            }
        });
        return true;
    }

    /** The frame of the clip under a timeline position, as the file holds it (no effects). */
    public Bitmap grabImageFromTimeline(NvsTimeline timeline, long position, NvsRational proxyScale) {
        // The SDK scales the grabbed image by proxyScale, while this stub ignores proxyScale and
        // decodes the clip frame without that scaling.
        return grabFrame(timeline, position, 0);
    }

    static Bitmap grabFrame(NvsTimeline timeline, long position, int maxWidth) {
        if (timeline == null) {
            return null;
        }
        long at = Math.max(0, Math.min(position, timeline.getDuration() - 1));
        long[] filePosition = new long[1];
        try {
            NvsClip clip = timeline.videoClipAt(at, filePosition);
            return clip == null ? null : NvsFFmpeg.frame(clip.filePath, filePosition[0], maxWidth);
        } catch (RuntimeException e) {
            // the timeline changed while a background frame was looked up
            return null;
        }
    }

    /**
     * Writes the part start..end of the timeline to outputPath with ffmpeg, off the main thread:
     * the clips of the main video track (trimmed, at their speed, fitted into the frame; gaps
     * black; a nested timeline's clip shows that timeline's own clips and sound) and the mixed sound
     * of the video and audio clips. An audio file name (.m4a, .mp3,
     * .aac, .wav) gets sound only. Progress and the result go to the compile callbacks on the
     * main looper. Effects, captions and transitions are not rendered.
     */
    public boolean compileTimeline(NvsTimeline timeline, long start, long end, String outputPath,
                                   int resolutionGrade, int bitrateGrade, int flags) {
        // The SDK takes the output height from resolutionGrade and the bitrate from bitrateGrade,
        // while this stub ignores both: the height comes from setCustomCompileVideoHeight or the
        // timeline, and the bitrate only from the "bitrate" configuration key.
        if (timeline == null || outputPath == null || end <= start || compiling != null) {
            return false;
        }
        stopPlayback(true);
        List<List<String>> nested = new ArrayList<>();
        List<String> cmd = compileCommand(timeline, start, end, outputPath, nested);
        Process[] holder = new Process[1];
        compiling = holder;
        compileCancelled = false;
        setState(STATE_COMPILE);
        long length = end - start;
        int[] reported = {-1};
        Thread thread = new Thread(() -> {
            new File(outputPath).delete();
            int code = 0;
            for (int i = 0; i < nested.size() && code == 0 && !compileCancelled; i++) {
                code = NvsFFmpeg.run(nested.get(i), null, null, holder);
            }
            code = code != 0 || compileCancelled ? code : NvsFFmpeg.run(cmd, null, done -> {
                int percent = (int) Math.max(0, Math.min(100, done * 100 / length));
                if (percent != reported[0]) {
                    reported[0] = percent;
                    main.post(() -> {
                        if (compileCallback != null) {
                            compileCallback.onCompileProgress(timeline, percent);
                        }
                    });
                }
            }, holder);
            for (List<String> part : nested) {
                new File(part.get(part.size() - 1)).delete();
            }
            boolean ok = code == 0 && !compileCancelled && new File(outputPath).length() > 0;
            boolean cancelled = compileCancelled;
            int exit = code;
            main.post(() -> {
                compiling = null;
                if (state == STATE_COMPILE) {
                    setState(STATE_STOPPED);
                }
                if (compileCallback != null) {
                    if (ok) {
                        compileCallback.onCompileFinished(timeline);
                    } else {
                        compileCallback.onCompileFailed(timeline);
                    }
                }
                if (compileCallback3 != null) {
                    // The SDK reports here whether a hardware encoder was used, while this stub
                    // always passes false because it encodes in software with libx264.
                    compileCallback3.onCompileCompleted(timeline, false, ok || cancelled ? 0 : 1,
                            ok || cancelled ? "" : "ffmpeg exit " + exit, flags);
                }
            });
        }, "nvs-compile");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** The ffmpeg command for the timeline; a nested timeline's clip is compiled first to a file by a command added to nested. */
    private List<String> compileCommand(NvsTimeline timeline, long start, long end, String outputPath, List<List<String>> nested) {
        boolean audioOnly = outputPath.toLowerCase(Locale.ROOT).matches(".*\\.(m4a|aac|mp3|wav)$");
        Hashtable<String, Object> config = compileConfigurations != null ? compileConfigurations : new Hashtable<>();
        NvsVideoResolution res = timeline.videoRes;
        int height = customCompileVideoHeight > 0 ? customCompileVideoHeight : Math.max(2, res.imageHeight);
        int width = res.imageHeight > 0 ? Math.round(height * (float) res.imageWidth / res.imageHeight) : height;
        width = Math.max(2, width - width % 2);
        height = Math.max(2, height - height % 2);
        NvsRational rate = config.get("fps") instanceof NvsRational ? (NvsRational) config.get("fps") : timeline.fps;
        String fps = rate != null && rate.num > 0 && rate.den > 0 ? rate.num + "/" + rate.den : "25";
        String fit = "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease,pad=" + width + ":" + height
                + ":(ow-iw)/2:(oh-ih)/2:color=black,setsar=1,fps=" + fps + ",format=yuv420p";
        String black = "color=c=black:s=" + width + "x" + height + ":r=" + fps + ":d=%s,setsar=1,format=yuv420p";
        long duration = timeline.getDuration();
        List<String> cmd = new ArrayList<>(List.of(NvsFFmpeg.FFMPEG, "-v", "error", "-y", "-progress", "pipe:1", "-nostats"));
        List<String> filters = new ArrayList<>();
        List<String> videoParts = new ArrayList<>();
        List<String> audioParts = new ArrayList<>();
        int inputs = 0;
        NvsVideoTrack mainTrack = timeline.getVideoTrackByIndex(0);
        for (NvsVideoTrack track : timeline.videoTracks) {
            long cursor = 0;
            for (NvsClip clip : track.clips) {
                long from = Math.max(clip.inPoint, cursor);
                long length = clip.getOutPoint() - from;
                boolean video = track == mainTrack && !audioOnly;
                if (length <= 0) {
                    continue;
                }
                String path = clip.filePath;
                int fileType = clip.fileType;
                boolean hasAudio = clip.fileHasAudio;
                if (clip.sourceTimeline != null) {
                    path = new File(System.getProperty("java.io.tmpdir"), "nvs-nested-" + System.nanoTime() + ".mp4").getPath();
                    List<String> part = compileCommand(clip.sourceTimeline, 0, clip.sourceTimeline.getDuration(), path, nested);
                    nested.add(part);
                    fileType = 0;
                    hasAudio = part.contains("[aout]");
                }
                boolean sound = hasAudio && clip.leftGain + clip.rightGain > 0;
                if (video && from > cursor) {
                    videoParts.add(source(filters, String.format(black, NvsFFmpeg.seconds(from - cursor)), videoParts.size()));
                }
                int input = -1;
                if (video && fileType != 1 || sound) {
                    input = inputs++;
                    if (fileType == 2) {
                        cmd.addAll(List.of("-loop", "1", "-framerate", fps, "-t", NvsFFmpeg.seconds(length)));
                    } else {
                        cmd.addAll(List.of("-ss", NvsFFmpeg.seconds(clip.trimIn), "-t", NvsFFmpeg.seconds(clip.trimOut - clip.trimIn)));
                    }
                    cmd.addAll(List.of("-i", path));
                }
                if (video) {
                    String label = "v" + videoParts.size();
                    if (input >= 0 && fileType != 1) {
                        filters.add("[" + input + ":v]setpts=(PTS-STARTPTS)/" + clip.speed + "," + fit
                                + ",tpad=stop_mode=clone:stop_duration=" + NvsFFmpeg.seconds(length)
                                + ",trim=duration=" + NvsFFmpeg.seconds(length) + ",setpts=PTS-STARTPTS[" + label + "]");
                        videoParts.add("[" + label + "]");
                    } else {
                        videoParts.add(source(filters, String.format(black, NvsFFmpeg.seconds(length)), videoParts.size()));
                    }
                    cursor = clip.getOutPoint();
                }
                if (sound && input >= 0) {
                    audioParts.add(audio(filters, input, clip, from, audioParts.size()));
                }
            }
            if (track == mainTrack && !audioOnly && cursor < duration) {
                videoParts.add(source(filters, String.format(black, NvsFFmpeg.seconds(duration - cursor)), videoParts.size()));
            }
        }
        for (NvsAudioTrack track : timeline.audioTracks) {
            for (NvsClip clip : track.clips) {
                if (clip.fileHasAudio && clip.leftGain + clip.rightGain > 0) {
                    int input = inputs++;
                    cmd.addAll(List.of("-ss", NvsFFmpeg.seconds(clip.trimIn), "-t", NvsFFmpeg.seconds(clip.trimOut - clip.trimIn),
                            "-i", clip.filePath));
                    audioParts.add(audio(filters, input, clip, clip.inPoint, audioParts.size()));
                }
            }
        }
        if (!audioOnly && videoParts.isEmpty()) {
            videoParts.add(source(filters, String.format(black, NvsFFmpeg.seconds(duration)), 0));
        }
        if (!audioOnly) {
            filters.add(String.join("", videoParts) + "concat=n=" + videoParts.size() + ":v=1:a=0[vout]");
        }
        int sampleRate = timeline.audioRes != null && timeline.audioRes.sampleRate > 0 ? timeline.audioRes.sampleRate : 44100;
        int channels = timeline.audioRes != null && timeline.audioRes.channelCount > 0 ? timeline.audioRes.channelCount : 2;
        if (audioParts.isEmpty() && audioOnly) {
            filters.add("anullsrc=r=" + sampleRate + ":d=" + NvsFFmpeg.seconds(duration) + "[aout]");
        } else if (!audioParts.isEmpty()) {
            filters.add(String.join("", audioParts) + "amix=inputs=" + audioParts.size()
                    + ":normalize=0:duration=longest,apad=whole_dur=" + NvsFFmpeg.seconds(duration) + "[aout]");
        }
        cmd.addAll(List.of("-filter_complex", String.join(";", filters)));
        if (!audioOnly) {
            cmd.addAll(List.of("-map", "[vout]", "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p"));
            if (config.get("bitrate") instanceof Number) {
                cmd.addAll(List.of("-b:v", String.valueOf(((Number) config.get("bitrate")).longValue())));
            }
        }
        if (audioOnly || !audioParts.isEmpty()) {
            cmd.addAll(List.of("-map", "[aout]", "-ar", String.valueOf(sampleRate), "-ac", String.valueOf(channels)));
            if (!audioOnly) {
                cmd.addAll(List.of("-c:a", "aac"));
            }
        }
        if (config.get("metadata description") != null) {
            cmd.addAll(List.of("-metadata", "description=" + config.get("metadata description")));
        }
        cmd.addAll(List.of("-ss", NvsFFmpeg.seconds(start), "-t", NvsFFmpeg.seconds(end - start), outputPath));
        return cmd;
    }

    private static String source(List<String> filters, String source, int index) {
        filters.add(source + "[v" + index + "]");
        return "[v" + index + "]";
    }

    /** The sound of one clip: at its speed and gain, with its fades, delayed to its in-point. */
    private static String audio(List<String> filters, int input, NvsClip clip, long at, int index) {
        StringBuilder chain = new StringBuilder("[" + input + ":a]asetpts=PTS-STARTPTS");
        double speed = clip.speed;
        while (speed > 2) {
            chain.append(",atempo=2");
            speed /= 2;
        }
        while (speed < 0.5) {
            chain.append(",atempo=0.5");
            speed /= 0.5;
        }
        chain.append(",atempo=").append(speed);
        chain.append(",volume=").append((clip.leftGain + clip.rightGain) / 2);
        long length = clip.getOutPoint() - clip.inPoint;
        if (clip instanceof NvsAudioClip && ((NvsAudioClip) clip).fadeIn > 0) {
            chain.append(",afade=t=in:st=0:d=").append(NvsFFmpeg.seconds(((NvsAudioClip) clip).fadeIn));
        }
        if (clip instanceof NvsAudioClip && ((NvsAudioClip) clip).fadeOut > 0) {
            long fadeOut = Math.min(((NvsAudioClip) clip).fadeOut, length);
            chain.append(",afade=t=out:st=").append(NvsFFmpeg.seconds(length - fadeOut))
                    .append(":d=").append(NvsFFmpeg.seconds(fadeOut));
        }
        long delay = Math.max(0, at) / 1000;
        chain.append(",adelay=").append(delay).append(':').append("all=1[a").append(index).append(']');
        filters.add(chain.toString());
        return "[a" + index + "]";
    }
}
