// Stand-in for FFmpegAndroid (com.frank.ffmpeg JNI wrapper, not served): waveform samples of an
// audio file or of WAV bytes, decoded with Debian's ffmpeg to mono 16-bit at 8 kHz; each sample is
// the peak amplitude (0-32767) of 80 decoded samples, i.e. 100 samples per second.
package com.frank.ffmpeg;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AudioCmd {
    private static final int WINDOW = 80;

    public static class Result {
        public List<Integer> samples = new ArrayList<>();
    }

    public static Result processAudioSamples(Context context, String path) {
        return decode(path, null);
    }

    public static Result processAudioSamples(Context context, byte[] audio) {
        return decode("pipe:0", audio);
    }

    private static Result decode(String input, byte[] stdin) {
        Result result = new Result();
        try {
            Process process = new ProcessBuilder(FFmpegCmd.FFMPEG, "-v", "error", "-i", input,
                    "-ac", "1", "-ar", "8000", "-f", "s16le", "pipe:1")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Thread writer = new Thread(() -> {
                try (OutputStream out = process.getOutputStream()) {
                    if (stdin != null) out.write(stdin);
                } catch (Exception ignored) {
                    // ffmpeg stopped reading
                }
            });
            writer.start();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(pcm);
            }
            process.waitFor();
            writer.join();
            byte[] data = pcm.toByteArray();
            int count = data.length / 2;
            for (int start = 0; start < count; start += WINDOW) {
                int peak = 0;
                for (int i = start; i < Math.min(count, start + WINDOW); i++) {
                    int value = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
                    peak = Math.max(peak, Math.min(32767, Math.abs(value)));
                }
                result.samples.add(peak);
            }
        } catch (Exception e) {
            // an unreadable input gives no samples
        }
        return result;
    }
}
