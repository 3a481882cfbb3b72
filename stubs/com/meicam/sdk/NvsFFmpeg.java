// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in's bridge to /usr/bin/ffprobe and /usr/bin/ffmpeg. */
final class NvsFFmpeg {
    static final String FFMPEG = "/usr/bin/ffmpeg";
    static final String FFPROBE = "/usr/bin/ffprobe";
    /** Length given to a still image placed on a track without a trim. */
    static final long IMAGE_DURATION = 4000000L;

    private static final Map<String, NvsAVFileInfo> INFO = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Pattern FLAT = Pattern.compile("^(streams\\.stream\\.(\\d+)\\.|format\\.)([\\w.]+)=\"?([^\"]*)\"?$");

    private NvsFFmpeg() {
    }

    static void onMain(Runnable runnable) {
        MAIN.post(runnable);
    }

    static String seconds(long micros) {
        return String.format(Locale.ROOT, "%.6f", micros / 1e6);
    }

    /** Reads type, duration and streams of a media file, or null when ffprobe can't read it. */
    static NvsAVFileInfo probe(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return null;
        }
        String key = path + '|' + file.lastModified() + '|' + file.length();
        NvsAVFileInfo info = INFO.get(key);
        if (info == null) {
            info = readInfo(path);
            if (info != null) {
                INFO.put(key, info);
            }
        }
        return info;
    }

    private static NvsAVFileInfo readInfo(String path) {
        List<String> lines = new ArrayList<>();
        int code = run(List.of(FFPROBE, "-v", "error", "-show_entries",
                "format=duration,format_name:stream=codec_type,width,height:stream_disposition=attached_pic",
                "-of", "flat", path), lines, null, null);
        if (code != 0) {
            return null;
        }
        String formatName = "";
        double duration = 0;
        boolean audio = false;
        NvsSize video = null;
        List<String[]> stream = new ArrayList<>();
        for (String line : lines) {
            Matcher m = FLAT.matcher(line.trim());
            if (!m.matches()) {
                continue;
            }
            if (m.group(2) == null) {
                if (m.group(3).equals("format_name")) {
                    formatName = m.group(4);
                } else if (m.group(3).equals("duration") && !m.group(4).equals("N/A")) {
                    duration = Double.parseDouble(m.group(4));
                }
            } else {
                int index = Integer.parseInt(m.group(2));
                while (stream.size() <= index) {
                    stream.add(new String[4]);
                }
                String[] s = stream.get(index);
                switch (m.group(3)) {
                    case "codec_type": s[0] = m.group(4); break;
                    case "width": s[1] = m.group(4); break;
                    case "height": s[2] = m.group(4); break;
                    case "disposition.attached_pic": s[3] = m.group(4); break;
                    default: break;
                }
            }
        }
        for (String[] s : stream) {
            if ("audio".equals(s[0])) {
                audio = true;
            } else if ("video".equals(s[0]) && !"1".equals(s[3]) && video == null && s[1] != null) {
                video = new NvsSize(Integer.parseInt(s[1]), Integer.parseInt(s[2]));
            }
        }
        boolean image = formatName.equals("image2") || formatName.endsWith("_pipe");
        if (image && video != null) {
            return new NvsAVFileInfo(2, 0, video, false);
        }
        if (video == null && !audio) {
            return null;
        }
        return new NvsAVFileInfo(video != null ? 0 : 1, Math.round(duration * 1e6), video, audio);
    }

    /**
     * Decodes one frame of a file at a file position (an image file is decoded as it is),
     * scaled down to at most maxWidth when that is above 0. Null when there is no frame.
     */
    static Bitmap frame(String path, long position, int maxWidth) {
        NvsAVFileInfo info = probe(path);
        if (info == null || info.videoSize == null) {
            return null;
        }
        if (info.type == 2) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (maxWidth > 0 && info.videoSize.width / (options.inSampleSize * 2) >= maxWidth) {
                options.inSampleSize *= 2;
            }
            return decode(path, options);
        }
        long at = Math.max(0, Math.min(position, info.duration - 40000L));
        File out = null;
        try {
            out = File.createTempFile("nvs-frame", ".png");
            List<String> cmd = new ArrayList<>(List.of(FFMPEG, "-v", "error", "-y", "-ss", seconds(at), "-i", path,
                    "-frames:v", "1"));
            if (maxWidth > 0 && info.videoSize.width > maxWidth) {
                cmd.addAll(List.of("-vf", "scale=" + maxWidth + ":-2"));
            }
            cmd.add(out.getAbsolutePath());
            if (run(cmd, null, null, null) != 0 || out.length() == 0) {
                return null;
            }
            return decode(out.getAbsolutePath(), null);
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                out.delete();
            }
        }
    }

    /** Decodes from bytes read here (decodeFile's stream closing needs java.io opened on JDK 17). */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException e) {
            return null;
        }
    }

    /** Largest distance in frames between two key frames of the first video stream. */
    static int keyframeInterval(String path) {
        List<String> lines = new ArrayList<>();
        if (path == null || run(List.of(FFPROBE, "-v", "error", "-select_streams", "v:0", "-show_entries",
                "packet=flags", "-of", "csv=p=0", path), lines, null, null) != 0) {
            return 0;
        }
        int max = 0;
        int sinceKey = 0;
        for (String line : lines) {
            if (line.startsWith("K") && sinceKey > 0) {
                max = Math.max(max, sinceKey);
                sinceKey = 0;
            }
            if (!line.isEmpty()) {
                sinceKey++;
            }
        }
        return Math.max(max, sinceKey);
    }

    /**
     * Runs a command to its end and returns its exit code (-1 when it can't start). Output lines
     * go to lines; with "-progress pipe:1" in the command, out_time_us values go to progress.
     * holder, when given, receives the process so that another thread can destroy it.
     */
    static int run(List<String> cmd, List<String> lines, LongConsumer progress, Process[] holder) {
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            if (holder != null) {
                holder[0] = process;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (progress != null && line.startsWith("out_time_us=")) {
                        try {
                            progress.accept(Long.parseLong(line.substring(12).trim()));
                        } catch (NumberFormatException ignored) {
                            // "N/A" before the first frame
                        }
                    } else if (lines != null) {
                        lines.add(line);
                    }
                }
            }
            return process.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
