// Stand-in for FFmpegAndroid (com.frank.ffmpeg JNI wrapper, not served): runs the command with
// Debian's ffmpeg on a background thread, reporting progress and the result through the listener
// (called on that thread).
package com.frank.ffmpeg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegCmd {
    static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)\\.(\\d+)");

    public static void execute(String[] commands, OnHandleListener listener) {
        new Thread(() -> {
            int[] result = run(commands, listener);
            if (listener != null) {
                listener.onEnd(result[0] == 0, result[0] == 0 ? "success" : "ffmpeg exited with " + result[0]);
            }
        }, "ffmpeg-cmd").start();
    }

    /** Runs the command and waits; the leading "ffmpeg" word is optional. Returns {exit code}. */
    static int[] run(String[] commands, OnHandleListener listener) {
        List<String> command = new ArrayList<>(Arrays.asList(commands));
        if (!command.isEmpty() && command.get(0).endsWith("ffmpeg")) {
            command.remove(0);
        }
        command.add(0, FFMPEG);
        command.add(1, "-hide_banner");
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            long durationMs = 0;
            LinkedList<String> tail = new LinkedList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    for (String part : line.split("\r")) {
                        Matcher d = DURATION.matcher(part);
                        if (durationMs == 0 && d.find()) {
                            durationMs = millis(d);
                        }
                        Matcher t = TIME.matcher(part);
                        if (t.find() && durationMs > 0 && listener != null) {
                            listener.onProgress((int) Math.min(100, millis(t) * 100 / durationMs), (int) durationMs);
                        }
                    }
                    tail.add(line);
                    if (tail.size() > 20) tail.removeFirst();
                }
            }
            int exit = process.waitFor();
            if (exit == 0 && listener != null) {
                listener.onProgress(100, (int) durationMs);
            }
            return new int[]{exit};
        } catch (Exception e) {
            return new int[]{-1};
        }
    }

    private static long millis(Matcher m) {
        String fraction = (m.group(4) + "00").substring(0, 3);
        return ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000
                + Long.parseLong(fraction);
    }
}
