// Part of the Huawei HMS Audio Editor Kit stand-in (not served): runs Debian's ffmpeg on a
// background thread for the file jobs and reports progress (0-100) from its -progress output.
package com.huawei.hms.audioeditor.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

class FfmpegAudioTask {
    static final String FFMPEG = "/usr/bin/ffmpeg";
    static final String FFPROBE = "/usr/bin/ffprobe";

    private volatile Process process;
    private volatile boolean cancelled;

    /** Runs ffmpeg -i input [args] -y output; true when it exits with 0 and the output exists. */
    boolean run(String input, List<String> args, String output, IntConsumer progress) {
        long durationUs = durationUs(input);
        List<String> command = new ArrayList<>(Arrays.asList(FFMPEG, "-hide_banner", "-nostats", "-progress", "pipe:1", "-i", input));
        command.addAll(args);
        command.add("-y");
        command.add(output);
        try {
            new File(output).getAbsoluteFile().getParentFile().mkdirs();
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("out_time_us=") && durationUs > 0 && progress != null) {
                        try {
                            long done = Long.parseLong(line.substring(12).trim());
                            progress.accept((int) Math.max(0, Math.min(99, done * 100 / durationUs)));
                        } catch (NumberFormatException ignored) {
                            // "N/A" before the first frame
                        }
                    }
                }
            }
            return process.waitFor() == 0 && !cancelled && new File(output).exists();
        } catch (Exception e) {
            return false;
        }
    }

    void cancel() {
        cancelled = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }

    boolean isCancelled() {
        return cancelled;
    }

    static long durationUs(String input) {
        try {
            Process p = new ProcessBuilder(FFPROBE, "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", input).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = reader.readLine();
                p.waitFor();
                return line == null ? 0 : (long) (Double.parseDouble(line.trim()) * 1_000_000);
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
