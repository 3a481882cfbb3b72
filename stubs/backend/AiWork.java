/*
 * Part of the backend stand-in (BackendServer): the AI work paths. No served package does the
 * AI work itself, so each path answers, in the shape its caller reads, with the plainest result
 * computed from the request; where a Debian tool does the real work it is handed on to:
 * speech recognition to pocketsphinx (English model), caption translation English to Spanish to
 * apertium, picture and video work to ffmpeg. Results are stored and served back under store/ai/.
 * The AI image and video callers read "0" as success, the others the backend's usual "1000".
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

final class AiWork {
    /** Colour names a drawing prompt may ask for, as ffmpeg names them. */
    private static final String[] COLOURS = {"red", "green", "blue", "yellow", "orange", "purple", "pink", "white",
            "black", "gray", "brown", "cyan"};
    private final BackendServer server;
    private final AtomicLong taskIds = new AtomicLong();
    /** Running and finished speech and face-video tasks, by id. */
    private final Map<String, JsonObject> tasks = new ConcurrentHashMap<>();

    AiWork(BackendServer server) {
        this.server = server;
    }

    /** Answers an AI path; false for any other path. */
    boolean answer(HttpExchange ex, String path, Map<String, String> q, JsonObject body) throws Exception {
        switch (path) {
            case "asr/submit":
                asrSubmit(ex, body);
                return true;
            case "asr/result":
            case "magic/result":
                result(ex, q.getOrDefault("jobId", ""), path.startsWith("magic"));
                return true;
            case "subtitle/translate":
                translate(ex, body);
                return true;
            case "effects/do":
                effect(ex, body);
                return true;
            case "image/do":
                picture(ex, BackendServer.str(body, "url"), "imageUrl", "jpg",
                        "colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131");
                return true;
            case "image/fix":
                fix(ex, body);
                return true;
            case "ai/textToImage":
                draw(ex, body);
                return true;
            case "magic/do":
                magic(ex, body);
                return true;
            case "ai/videoSegment":
                segment(ex, body);
                return true;
            case "ai/script":
                script(ex, body);
                return true;
            default:
                return false;
        }
    }

    private static JsonObject done(JsonObject data, boolean zeroCode) {
        JsonObject res = BackendServer.ok(data);
        if (zeroCode) {
            res.addProperty("code", "0");
        }
        return res;
    }

    private File input(HttpExchange ex, String url) throws IOException {
        File in = server.local(url);
        if (in == null) {
            BackendServer.send(ex, 406, BackendServer.error("404", "the file to work on is not stored here"));
        }
        return in;
    }

    private File output(String extension) {
        File out = new File(server.storeDir, "ai/" + UUID.randomUUID() + "." + extension);
        out.getParentFile().mkdirs();
        return out;
    }

    private String url(File stored) {
        return server.base + "store/ai/" + stored.getName();
    }

    private static String extension(File f, String fallback) {
        String name = f.getName().toLowerCase();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        return ext.matches("png|jpe?g|webp|bmp") ? ext : fallback;
    }

    /**
     * Speech recognition task: the audio is converted to 16 kHz mono WAV by ffmpeg and read by
     * pocketsphinx_continuous in the background; asr/result answers status 1 while it runs and 2
     * with one timed text per utterance (seconds) when done.
     */
    private void asrSubmit(HttpExchange ex, JsonObject body) throws IOException {
        File in = input(ex, BackendServer.str(body, "url"));
        if (in == null) {
            return;
        }
        long taskId = taskIds.incrementAndGet();
        String jobId = UUID.randomUUID().toString();
        JsonObject task = new JsonObject();
        task.addProperty("taskId", taskId);
        task.addProperty("jobId", jobId);
        task.addProperty("loopSeconds", 1);
        task.addProperty("status", 1);
        tasks.put(jobId, task);
        background(() -> {
            File wav = output("wav");
            JsonArray text = run(new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", in.getPath(), "-vn", "-ar", "16000",
                    "-ac", "1", wav.getPath())) == null ? null : utterances(run(new ProcessBuilder("pocketsphinx_continuous",
                    "-infile", wav.getPath(), "-time", "yes").redirectError(ProcessBuilder.Redirect.DISCARD)));
            finish(task, text == null ? null : "text", text);
        });
        BackendServer.send(ex, 200, done(task.deepCopy(), false));
    }

    /** One text a recognised utterance (between <s> and </s>), with its first and last word's times. */
    private static JsonArray utterances(String out) {
        if (out == null) {
            return null;
        }
        JsonArray text = new JsonArray();
        StringBuilder words = new StringBuilder();
        double start = -1, end = 0;
        for (String line : out.split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length != 4 || !f[1].matches("[0-9.]+") || !f[2].matches("[0-9.]+")) {
                continue;
            }
            if (f[0].equals("</s>") && words.length() > 0) {
                JsonObject t = new JsonObject();
                t.addProperty("startTime", start);
                t.addProperty("endTime", end);
                t.addProperty("text", words.toString());
                text.add(t);
                words.setLength(0);
                start = -1;
            } else if (!f[0].startsWith("<") && !f[0].startsWith("[") && !f[0].startsWith("++")) {
                words.append(words.length() > 0 ? " " : "").append(f[0].replaceFirst("\\(\\d+\\)$", ""));
                start = start < 0 ? Double.parseDouble(f[1]) : start;
                end = Double.parseDouble(f[2]);
            }
        }
        return text;
    }

    /** Marks a task done: its result under the key, or failed (status 3, no result) when null. */
    private static void finish(JsonObject task, String key, JsonElement result) {
        synchronized (task) {
            task.addProperty("status", result == null ? 3 : 2);
            if (result != null) {
                task.add(key, result);
            }
        }
    }

    /** A task's state: running (asr status 1, magic nextTime 1), done, or failed (answered as an error). */
    private void result(HttpExchange ex, String jobId, boolean magic) throws IOException {
        JsonObject task = tasks.get(jobId);
        if (task == null) {
            BackendServer.send(ex, 406, BackendServer.error("404", "unknown task"));
            return;
        }
        JsonObject data;
        synchronized (task) {
            data = task.deepCopy();
        }
        if (data.get("status").getAsInt() == 3) {
            BackendServer.send(ex, 406, BackendServer.error("500", magic ? "the video could not be made" : "the speech could not be read"));
            return;
        }
        if (magic && !data.has("videoUrl")) {
            data.addProperty("nextTime", 1);
        }
        BackendServer.send(ex, 200, done(data, magic));
    }

    /** Captions translated English to Spanish by apertium (eng-spa), one call a caption; other pairs aren't here. */
    private void translate(HttpExchange ex, JsonObject body) throws IOException {
        if (!"spa".equals(BackendServer.str(body, "language"))) {
            BackendServer.send(ex, 406, BackendServer.error("501", "translation to " + BackendServer.str(body, "language")
                    + " is not available in the stand-in backend"));
            return;
        }
        JsonArray result = new JsonArray();
        for (JsonElement caption : body.has("captions") ? body.getAsJsonArray("captions") : new JsonArray()) {
            String src = caption.getAsString();
            File text = output("txt");
            Files.write(text.toPath(), src.getBytes(StandardCharsets.UTF_8));
            String dst = run(new ProcessBuilder("apertium", "-u", "eng-spa").redirectInput(text));
            if (dst == null) {
                BackendServer.send(ex, 406, BackendServer.error("500", "apertium failed"));
                return;
            }
            JsonObject item = new JsonObject();
            item.addProperty("src", src);
            item.addProperty("dst", dst.trim().replaceAll("\\s+", " "));
            result.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("result", result);
        BackendServer.send(ex, 200, done(data, false));
    }

    /** object_extract cuts the picture's background out (as the HMS stand-in does); other effects posterize it. */
    private void effect(HttpExchange ex, JsonObject body) throws Exception {
        if (!"object_extract".equals(BackendServer.str(body, "type"))) {
            picture(ex, BackendServer.str(body, "url"), "url", null, "lutrgb=r=bitand(val\\,192)+32:g=bitand(val\\,192)+32:b=bitand(val\\,192)+32");
            return;
        }
        File in = input(ex, BackendServer.str(body, "url"));
        if (in == null) {
            return;
        }
        BufferedImage image = ImageIO.read(in);
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        com.huawei.hms.mlsdk.common.ForegroundEstimator.clearBackground(pixels, w, h);
        BufferedImage cut = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        cut.setRGB(0, 0, w, h, pixels, 0, w);
        File out = output("png");
        ImageIO.write(cut, "png", out);
        JsonObject data = new JsonObject();
        data.addProperty("url", url(out));
        data.addProperty("type", "image");
        BackendServer.send(ex, 200, done(data, true));
    }

    /** The stored picture through one ffmpeg filter, answered as data.<key> (its callers read code "0"). */
    private void picture(HttpExchange ex, String url, String key, String extension, String filter) throws IOException {
        File in = input(ex, url);
        if (in == null) {
            return;
        }
        File out = output(extension != null ? extension : extension(in, "png"));
        if (run(new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", in.getPath(), "-vf", filter, "-frames:v", "1",
                out.getPath())) == null) {
            BackendServer.send(ex, 406, BackendServer.error("500", "the picture could not be read"));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty(key, url(out));
        if (key.equals("url")) {
            data.addProperty("type", "image");
        }
        BackendServer.send(ex, 200, done(data, true));
    }

    /**
     * Erases the masked pixels (the bright ones of the mask picture, a Base64 JPEG scaled to the
     * photo) by filling them, ring by ring from the edge inwards, with the mean of their filled
     * neighbours.
     */
    private void fix(HttpExchange ex, JsonObject body) throws IOException {
        File in = input(ex, BackendServer.str(body, "url"));
        if (in == null) {
            return;
        }
        BufferedImage photo = ImageIO.read(in);
        BufferedImage mask = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(BackendServer.str(body, "image"))));
        int w = photo.getWidth(), h = photo.getHeight();
        int[] px = photo.getRGB(0, 0, w, h, null, 0, w);
        boolean[] hole = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int m = mask.getRGB(x * mask.getWidth() / w, y * mask.getHeight() / h);
                hole[y * w + x] = ((m >> 16 & 0xff) + (m >> 8 & 0xff) + (m & 0xff)) / 3 > 127;
            }
        }
        for (boolean filled = true; filled; ) {
            filled = false;
            boolean[] next = hole.clone();
            for (int i = 0; i < px.length; i++) {
                if (!hole[i]) {
                    continue;
                }
                int x = i % w, y = i / w, n = 0, r = 0, g = 0, b = 0;
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = x + d[0], ny = y + d[1];
                    if (nx >= 0 && ny >= 0 && nx < w && ny < h && !hole[ny * w + nx]) {
                        int c = px[ny * w + nx];
                        r += c >> 16 & 0xff;
                        g += c >> 8 & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                if (n > 0) {
                    px[i] = 0xff000000 | r / n << 16 | g / n << 8 | b / n;
                    next[i] = false;
                    filled = true;
                }
            }
            hole = next;
        }
        BufferedImage fixed = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fixed.setRGB(0, 0, w, h, px, 0, w);
        File out = output("png");
        ImageIO.write(fixed, "png", out);
        JsonObject data = new JsonObject();
        data.addProperty("url", url(out));
        data.addProperty("timestamp", System.currentTimeMillis());
        BackendServer.send(ex, 200, done(data, false));
    }

    /**
     * A plain picture in the asked ratio (1 is 3:4, 2 is 4:3, others 1:1): the colour the prompt
     * names, else one taken from the prompt's hash, with the prompt's words drawn on it by ffmpeg.
     */
    private void draw(HttpExchange ex, JsonObject body) throws IOException {
        String prompt = BackendServer.str(body, "content");
        int ratio = (int) BackendServer.num(BackendServer.str(body, "ratio"));
        String size = ratio == 1 ? "600x800" : ratio == 2 ? "800x600" : "600x600";
        String colour = String.format("0x%06x", prompt.hashCode() & 0x7f7f7f);
        for (String name : COLOURS) {
            if (prompt.toLowerCase().matches("(?s).*\\b" + name + "\\b.*")) {
                colour = name;
                break;
            }
        }
        File text = output("txt");
        Files.write(text.toPath(), prompt.replaceAll("(\\S+(\\s+\\S+){0,2})\\s*", "$1\n").getBytes(StandardCharsets.UTF_8));
        File out = output("png");
        if (run(new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=" + colour + ":s=" + size,
                "-vf", "drawtext=textfile=" + text.getPath() + ":fontsize=48:fontcolor=white:borderw=2:x=(w-text_w)/2:y=(h-text_h)/2",
                "-frames:v", "1", out.getPath())) == null) {
            BackendServer.send(ex, 406, BackendServer.error("500", "the picture could not be drawn"));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("url", url(out));
        data.addProperty("ratio", ratio);
        BackendServer.send(ex, 200, done(data, false));
    }

    /** A 3 s video of the uploaded photo fading in, made by ffmpeg in the background and fetched by magic/result. */
    private void magic(HttpExchange ex, JsonObject body) throws IOException {
        File in = input(ex, BackendServer.str(body, "input"));
        if (in == null) {
            return;
        }
        String jobId = UUID.randomUUID().toString();
        JsonObject task = new JsonObject();
        task.addProperty("jobId", jobId);
        task.addProperty("status", 1);
        tasks.put(jobId, task);
        background(() -> {
            File out = output("mp4");
            finish(task, "videoUrl", run(new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-loop", "1", "-i", in.getPath(),
                    "-t", "3", "-r", "10", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2,fade=in:0:15,format=yuv420p",
                    out.getPath())) == null ? null : new com.google.gson.JsonPrimitive(url(out)));
        });
        JsonObject data = new JsonObject();
        data.addProperty("jobId", jobId);
        data.addProperty("fetchTime", 1);
        BackendServer.send(ex, 200, done(data, true));
    }

    /**
     * The video with its background (the colour of its first frame's top-left corner) keyed out by
     * ffmpeg and put on red, the colour the app keys out when it lays the person over a clip.
     */
    private void segment(HttpExchange ex, JsonObject body) throws IOException {
        File in = input(ex, BackendServer.str(body, "url"));
        if (in == null) {
            return;
        }
        File pixel = output("rgb");
        File out = output("mp4");
        boolean made = run(new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", in.getPath(), "-vf", "format=rgb24,crop=2:2:0:0",
                "-frames:v", "1", "-f", "rawvideo", pixel.getPath())) != null;
        if (made) {
            byte[] rgb = Files.readAllBytes(pixel.toPath());
            String key = String.format("0x%02x%02x%02x", rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
            made = run(new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", in.getPath(), "-filter_complex",
                    "[0:v]split[a][b];[a]drawbox=c=red:t=fill[bg];[b]colorkey=" + key + ":0.2:0.05[fg];[bg][fg]overlay,format=yuv420p[v]",
                    "-map", "[v]", "-map", "0:a?", "-c:a", "aac", out.getPath())) != null;
        }
        if (!made) {
            BackendServer.send(ex, 406, BackendServer.error("500", "the video could not be read"));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("imageUrl", url(out));
        BackendServer.send(ex, 200, done(data, true));
    }

    /** A three-scene script built from the question: open on it, show it step by step, sum it up. */
    private void script(HttpExchange ex, JsonObject body) throws IOException {
        String topic = BackendServer.str(body, "question").trim().replaceAll("[?？。.!！]+$", "");
        String style = BackendServer.str(body, "style");
        String text = (style.isEmpty() ? "" : "Style: " + style + "\n")
                + "Scene 1: Open with the question: " + topic + "?\n"
                + "Scene 2: Show " + topic + " step by step, one shot a step.\n"
                + "Scene 3: Sum up " + topic + " in one sentence and ask viewers to follow for more.";
        BackendServer.send(ex, 200, done(BackendServer.data("text", text), false));
    }

    private static void background(Runnable work) {
        Thread worker = new Thread(work);
        worker.setDaemon(true);
        worker.start();
    }

    /** Runs a tool; its output, or null when it failed. */
    private static String run(ProcessBuilder command) {
        try {
            if (command.redirectError() == ProcessBuilder.Redirect.PIPE) {
                command.redirectErrorStream(true);
            }
            Process p = command.start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return p.waitFor() == 0 ? out : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
