/*
 * Stand-in for the app's backend (lists of templates, music, stickers, fonts, effects and AI
 * features; login; orders; uploads; speech and AI tasks), for runs on this machine. It serves the
 * JSON catalogue and media kept in stubs/backend/data, computing each answer from the request
 * (category, keyword, page and cursor filter the lists). Uploads are stored and served back by
 * URL; a login stores a user whose VIP state is unpaid; orders are created unpaid and VIP codes
 * are refused. Text to speech hands on to Debian's espeak-ng. Speech recognition, vocal
 * separation and AI image/video work are not available here: their tasks get an id and, when
 * polled, answer that the work is not available.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final String OK = "1000";
    private final File dataDir;
    private final File storeDir;
    private final JsonObject catalog;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private final Map<String, String> tasks = new ConcurrentHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private HttpServer server;
    private String base;

    public BackendServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.storeDir = Files.createTempDirectory("backend-store").toFile();
        this.catalog = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "catalog.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public BackendServer() throws IOException {
        this(new File(System.getProperty("backend.data", "stubs/backend/data")));
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. Returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        int bound = server.getAddress().getPort();
        base = "http://127.0.0.1:" + bound + "/";
        return bound;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int bound = new BackendServer().start(port);
        System.out.println("backend stand-in on http://127.0.0.1:" + bound + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (path.startsWith("files/")) {
                file(ex, dataDir, new File(dataDir, path));
            } else if (path.startsWith("store/")) {
                file(ex, storeDir, new File(storeDir, path.substring(6)));
            } else if (path.equals("upload")) {
                upload(ex, raw);
            } else {
                JsonObject body = raw.length == 0 ? new JsonObject() : parseBody(raw);
                answer(ex, path, q, body);
            }
        } catch (Exception e) {
            send(ex, 500, error("500", String.valueOf(e)));
        }
    }

    private void answer(HttpExchange ex, String path, Map<String, String> q, JsonObject body) throws Exception {
        String token = ex.getRequestHeaders().getFirst("token");
        switch (path) {
            case "user/tokenInfo":
                send(ex, 200, ok(data("info", "stand-in")));
                return;
            case "user/phoneLogin": {
                String userToken = UUID.randomUUID().toString();
                JsonObject user = new JsonObject();
                String digits = String.format("%08d", Math.abs(str(body, "token").hashCode()) % 100000000);
                user.addProperty("phone", "138" + digits);
                user.addProperty("vip", false);
                users.put(userToken, user);
                JsonObject res = ok(data("phone", user.get("phone").getAsString()));
                res.addProperty("userToken", userToken);
                send(ex, 200, res);
                return;
            }
            case "user/delete":
                send(ex, 200, token != null && users.remove(token) != null ? ok(null) : error("401", "not signed in"));
                return;
            case "pay/wxOrder":
            case "pay/alipayOrder": {
                String id = UUID.randomUUID().toString().replace("-", "");
                JsonObject order = new JsonObject();
                order.addProperty("prePayId", id);
                order.addProperty("nonceStr", id.substring(0, 16));
                order.addProperty("signType", "none");
                order.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                order.addProperty("type", str(body, "type"));
                order.addProperty("paid", false);
                orders.put(id, order);
                JsonObject res = ok(null);
                res.add("data", order);
                send(ex, 200, res);
                return;
            }
            case "vip/exchange":
                send(ex, 406, error("406", "invalid code"));
                return;
            case "feedback":
            case "report/draft":
            case "template/use":
            case "music/report":
            case "activity/join":
                synchronized (reports) {
                    body.addProperty("path", path);
                    reports.add(body);
                }
                send(ex, 200, ok(path.equals("activity/join") ? data("message", "received") : null));
                return;
            case "tts/do":
                send(ex, 200, ok(data("rawData", Base64.getEncoder().encodeToString(speak(str(body, "content"), str(body, "voice"))))));
                return;
            case "tts/batch": {
                StringBuilder text = new StringBuilder();
                String voice = null;
                for (JsonElement item : body.has("items") ? body.getAsJsonArray("items") : new JsonArray()) {
                    JsonObject o = item.getAsJsonObject();
                    voice = voice == null ? firstString(o, "id", "voice", "voiceId") : voice;
                    text.append(firstString(o, "content", "text")).append(' ');
                }
                String name = "tts/" + UUID.randomUUID() + ".wav";
                File out = new File(storeDir, name);
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), speak(text.toString().replaceAll("<[^>]+>", " "), voice));
                send(ex, 200, ok(data("url", base + "store/" + name)));
                return;
            }
            case "asr/submit":
            case "separate/submit":
            case "magic/do": {
                String jobId = UUID.randomUUID().toString();
                long taskId = tasks.size() + 1;
                tasks.put(jobId, path);
                JsonObject d = data("jobId", jobId);
                d.addProperty("taskId", taskId);
                d.addProperty("status", 1);
                d.addProperty("loopSeconds", 1);
                d.addProperty("fetchTime", 1);
                d.addProperty("running", true);
                JsonObject res = ok(null);
                res.add("data", d);
                if (path.equals("magic/do")) {
                    res.addProperty("code", "0");
                }
                send(ex, 200, res);
                return;
            }
            case "asr/result":
            case "separate/result":
            case "magic/result":
                send(ex, 406, error("501", tasks.containsKey(q.getOrDefault("jobId", ""))
                        ? "this work is not available in the stand-in backend" : "unknown task"));
                return;
            case "music/hifiUrl":
                for (JsonElement e : catalog.getAsJsonObject("music/list").getAsJsonArray("items")) {
                    if (q.getOrDefault("id", "").equals(str(e.getAsJsonObject(), "hifiMusicId"))) {
                        send(ex, 200, ok(data("url", str(e.getAsJsonObject(), "url").replace("{base}", base))));
                        return;
                    }
                }
                send(ex, 406, error("404", "no such music"));
                return;
            default:
                break;
        }
        JsonObject spec = catalog.getAsJsonObject(path);
        if (spec == null) {
            // AI image/video work, speech work and link analysis: no served package does it here.
            send(ex, 406, error("501", path + " is not available in the stand-in backend"));
            return;
        }
        send(ex, 200, spec.has("body") ? withBase(merge(ok(null), spec.getAsJsonObject("body"))) : list(spec, q));
    }

    private JsonObject list(JsonObject spec, Map<String, String> q) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : spec.getAsJsonArray("items")) {
            JsonObject o = e.getAsJsonObject();
            if (!matches(o, "category", q.get("category")) || !matches(o, "type", q.get("type"))) {
                continue;
            }
            String keyword = q.get("keyword");
            if (keyword != null && !keyword.isEmpty() && !o.toString().toLowerCase().contains(keyword.toLowerCase())) {
                continue;
            }
            double cursor = num(q.get("cursor"));
            if (cursor > 0 && o.has("order") && o.get("order").getAsDouble() >= cursor) {
                continue;
            }
            items.add(o);
        }
        if (spec.has("sort")) {
            String key = spec.get("sort").getAsString();
            items.sort((a, b) -> Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble()));
        }
        int size = spec.has("size") ? spec.get("size").getAsInt() : 20;
        int page = Math.max(1, (int) num(q.get("page")));
        int from = Math.min(items.size(), (page - 1) * size);
        int to = Math.min(items.size(), from + size);
        JsonArray pageItems = new JsonArray();
        items.subList(from, to).forEach(pageItems::add);
        JsonObject res = ok(null);
        if (spec.has("rest")) {
            merge(res, spec.getAsJsonObject("rest"));
        }
        put(res, spec.get("list").getAsString(), pageItems);
        if (spec.has("end")) {
            put(res, spec.get("end").getAsString(), new com.google.gson.JsonPrimitive(to >= items.size()));
        }
        if (spec.has("count")) {
            put(res, spec.get("count").getAsString(), new com.google.gson.JsonPrimitive(items.size()));
        }
        return withBase(res);
    }

    private static boolean matches(JsonObject o, String key, String wanted) {
        return wanted == null || wanted.isEmpty() || !o.has(key) || o.get(key).getAsString().equals(wanted);
    }

    private static void put(JsonObject root, String pointer, JsonElement value) {
        String[] parts = pointer.split("\\.");
        JsonObject at = root;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!at.has(parts[i]) || !at.get(parts[i]).isJsonObject()) {
                at.add(parts[i], new JsonObject());
            }
            at = at.getAsJsonObject(parts[i]);
        }
        at.add(parts[parts.length - 1], value);
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            into.add(e.getKey(), e.getValue().deepCopy());
        }
        return into;
    }

    private JsonObject withBase(JsonObject o) {
        return JsonParser.parseString(o.toString().replace("{base}", base)).getAsJsonObject();
    }

    /** Stores the multipart "file" part under store/<dir>/ and answers its URL. */
    private void upload(HttpExchange ex, byte[] raw) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null || !type.contains("boundary=") ? null : "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        if (boundary == null) {
            send(ex, 400, error("400", "multipart expected"));
            return;
        }
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        String dir = "once";
        String fileName = null;
        byte[] content = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            if (headers.contains("name=\"dir\"")) {
                dir = value.replaceAll("[^A-Za-z0-9_/-]", "");
            } else if (headers.contains("name=\"file\"")) {
                int f = headers.indexOf("filename=\"");
                fileName = f < 0 ? "file" : headers.substring(f + 10, headers.indexOf('"', f + 10));
                content = value.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (content == null) {
            send(ex, 400, error("400", "no file"));
            return;
        }
        String name = dir + "/" + UUID.randomUUID() + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        File out = new File(storeDir, name);
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), content);
        JsonObject res = ok(null);
        res.addProperty("url", base + "store/" + name);
        send(ex, 200, res);
    }

    /** WAV of the text spoken by espeak-ng. */
    private byte[] speak(String text, String voice) throws IOException, InterruptedException {
        Path wav = Files.createTempFile("tts", ".wav");
        List<String> cmd = new ArrayList<>(List.of("espeak-ng", "-w", wav.toString()));
        if (voice != null && voice.matches("[A-Za-z0-9+_-]+")) {
            cmd.add("-v");
            cmd.add(voice);
        }
        cmd.add(text == null || text.isBlank() ? " " : text);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("espeak-ng failed");
        }
        byte[] bytes = Files.readAllBytes(wav);
        Files.delete(wav);
        return bytes;
    }

    private void file(HttpExchange ex, File root, File f) throws IOException {
        if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            send(ex, 404, error("404", "not found"));
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject parseBody(byte[] raw) {
        JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", OK);
        o.addProperty("desc", "ok");
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private static JsonObject error(String code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("desc", desc);
        return o;
    }

    private static JsonObject data(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String firstString(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k) && o.get(k).isJsonPrimitive()) {
                return o.get(k).getAsString();
            }
        }
        return "";
    }

    private static double num(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
