// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Converts (re-encodes, optionally reversed) part of a media file with ffmpeg. */
public class NvsMediaFileConvertor {
    private static final AtomicLong TASK_IDS = new AtomicLong();

    private MeidaFileConvertorCallback callback;
    private Handler handler = new Handler(Looper.getMainLooper());
    private final List<Process[]> running = new ArrayList<>();
    private volatile boolean released;

    public interface MeidaFileConvertorCallback {
        void onProgress(long taskId, float progress);

        void onFinish(long taskId, String srcFile, String dstFile, int errorCode);

        void notifyAudioMuteRage(long taskId, long muteStart, long muteEnd);
    }

    /** Callbacks run on the handler's looper, or on the main looper when it is null. */
    public void setMeidaFileConvertorCallback(MeidaFileConvertorCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /**
     * Writes srcFile from fromPosition to toPosition (microseconds) to dstFile, reversed when
     * isReverse. Config keys used: bitrate, custom-video-height, custom-video-frame-rate, gopsize,
     * convertor-no-audio. Returns the task id given to the callbacks.
     */
    public long convertMeidaFile(String srcFile, String dstFile, boolean isReverse, long fromPosition, long toPosition,
                                 Hashtable<String, Object> config) {
        long taskId = TASK_IDS.incrementAndGet();
        NvsAVFileInfo info = NvsFFmpeg.probe(srcFile);
        long end = toPosition > fromPosition ? toPosition : info != null ? info.duration : 0;
        List<String> cmd = new ArrayList<>(List.of(NvsFFmpeg.FFMPEG, "-v", "error", "-y", "-progress", "pipe:1", "-nostats",
                "-ss", NvsFFmpeg.seconds(fromPosition)));
        if (end > fromPosition) {
            cmd.addAll(List.of("-t", NvsFFmpeg.seconds(end - fromPosition)));
        }
        cmd.addAll(List.of("-i", String.valueOf(srcFile)));
        List<String> videoFilters = new ArrayList<>();
        if (isReverse) {
            videoFilters.add("reverse");
            cmd.addAll(List.of("-af", "areverse"));
        }
        if (config != null) {
            if (config.get("custom-video-height") instanceof Number) {
                videoFilters.add("scale=-2:" + ((Number) config.get("custom-video-height")).intValue());
            }
            if (config.get("bitrate") instanceof Number) {
                cmd.addAll(List.of("-b:v", String.valueOf(((Number) config.get("bitrate")).longValue())));
            }
            if (config.get("custom-video-frame-rate") instanceof Number) {
                cmd.addAll(List.of("-r", String.valueOf(((Number) config.get("custom-video-frame-rate")).intValue())));
            }
            if (config.get("gopsize") instanceof Number) {
                cmd.addAll(List.of("-g", String.valueOf(((Number) config.get("gopsize")).intValue())));
            }
            if (Boolean.TRUE.equals(config.get("convertor-no-audio"))) {
                cmd.add("-an");
            }
        }
        if (!videoFilters.isEmpty()) {
            cmd.addAll(List.of("-vf", String.join(",", videoFilters)));
        }
        if (info != null && info.videoSize != null) {
            cmd.addAll(List.of("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p"));
        }
        cmd.add(String.valueOf(dstFile));
        Process[] holder = new Process[1];
        synchronized (running) {
            running.add(holder);
        }
        long length = Math.max(1, end - fromPosition);
        Thread thread = new Thread(() -> {
            int code = info == null ? -1 : NvsFFmpeg.run(cmd, null,
                    done -> post(c -> c.onProgress(taskId, Math.min(1f, done / (float) length))), holder);
            synchronized (running) {
                running.remove(holder);
            }
            boolean ok = code == 0 && new File(dstFile).length() > 0;
            if (!released) {
                post(c -> c.onFinish(taskId, srcFile, dstFile, ok ? 0 : 1));
            }
        }, "nvs-convertor");
        thread.setDaemon(true);
        thread.start();
        return taskId;
    }

    private void post(java.util.function.Consumer<MeidaFileConvertorCallback> call) {
        handler.post(() -> {
            MeidaFileConvertorCallback target = callback;
            if (target != null && !released) {
                call.accept(target);
            }
        });
    }

    /** Stops every running conversion; no callback follows. */
    public void release() {
        released = true;
        synchronized (running) {
            for (Process[] holder : running) {
                if (holder[0] != null) {
                    holder[0].destroy();
                }
            }
        }
    }

    public boolean isReleased() {
        return released;
    }
}
