/*
 * Stand-in for the app's backend (lists of templates, music, stickers, fonts, effects and AI
 * features; login; orders; uploads; speech and AI tasks), for runs on this machine. It serves the
 * JSON catalogue and media kept in stubs/backend/data, computing each answer from the request
 * (category, keyword, page and cursor filter the lists; the client's version decides the update
 * notice). Uploads are stored and served back by URL; a login stores a user whose VIP state is
 * unpaid; orders are created unpaid and VIP codes are refused. Text to speech hands on to Debian's
 * espeak-ng and vocal separation to ffmpeg (centre channel against sides); fonts are the
 * machine's own; pasted links resolve to tracks of the catalogue or direct media links; lyrics are
 * tidied; texts are matched to materials by their words. The AI paths (speech recognition,
 * translation, AI writing, AI image and video work) are answered by AiWork beside this file. As
 * the JVM's HTTP proxy it also answers the app's CDN links with a plain data file of each kind.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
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
    /** Item fields a keyword is looked for in. */
    private static final String[] SEARCHED = {"title", "name", "artist", "keywords", "desc", "content"};
    private static final java.util.Set<String> MEDIA_TYPES = java.util.Set.of("mp3", "m4a", "aac", "wav", "ogg", "flac", "mp4", "mov");
    private final File fontsDir = new File(System.getProperty("backend.fonts", "/usr/share/fonts"));
    private final File dataDir;
    final File storeDir;
    private final JsonObject catalog;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> separations = new ConcurrentHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private HttpServer server;
    String base;
    private final AiWork ai = new AiWork(this);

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
            if (ex.getRequestURI().getHost() != null) {
                cdn(ex, ex.getRequestURI().getHost() + ex.getRequestURI().getPath());
            } else if (path.startsWith("files/")) {
                file(ex, dataDir, new File(dataDir, path));
            } else if (path.matches("anim/[A-Za-z0-9_]+\\.gif")) {
                // One placeholder preview serves every text animation.
                file(ex, dataDir, new File(dataDir, "files/anim.gif"));
            } else if (path.startsWith("fonts/")) {
                font(ex, path.substring(6));
            } else if (path.startsWith("store/")) {
                file(ex, storeDir, new File(storeDir, path.substring(6)));
            } else if (path.equals("upload")) {
                upload(ex, raw);
            } else if (path.matches("(agreement|privacy|permissions)\\.html|effect/")) {
                page(ex, path);
            } else {
                JsonObject body = raw.length == 0 ? new JsonObject() : parseBody(raw);
                answer(ex, path, q, body);
            }
        } catch (Exception e) {
            send(ex, 500, error("500", String.valueOf(e)));
        }
    }

    /**
     * The app's CDN hosts (the *.example hosts its code names) and the data file of each kind that
     * answers them: the app's HTTP requests reach this server as a proxy's (http.proxyHost and
     * http.proxyPort point here, loopback in http.nonProxyHosts), whose request line carries the
     * full URL.
     */
    private static final String[][] CDN = {
            {"cdn.bubbles.example/textbg/", "files/bubble.png"},
            {"assets.example/blend/", "files/img.jpg"},
            {"file.cdn.example/original/", "files/animation.zip"},
            {"cdn.app.example/tempo/", "files/anim.gif"},
            {"cdn.example/animoji/", "files/anim.gif"},
            {"cdn.example/normal/aiimage/", "files/img.jpg"},
            {"files.example/effects/gif/", "files/img.jpg"},
            {"files.example/material/jpg/", "files/img.jpg"},
            {"files.example/course/", "files/video.mp4"},
            {"file.media.example/course/", "files/video.mp4"},
            {"tutorials.example/course/", "pages/tutorial.html"}};

    /** Answers a URL of the app's CDN (host and path) with the data file of its kind. */
    private void cdn(HttpExchange ex, String url) throws IOException {
        for (String[] kind : CDN) {
            if (url.startsWith(kind[0])) {
                file(ex, dataDir, new File(dataDir, kind[1]));
                return;
            }
        }
        send(ex, 404, error("404", "not found"));
    }

    private void answer(HttpExchange ex, String path, Map<String, String> q, JsonObject body) throws Exception {
        String token = ex.getRequestHeaders().getFirst("token");
        if (ai.answer(ex, path, q, body)) {
            return;
        }
        switch (path) {
            case "app/checkVersion": {
                JsonObject spec = catalog.getAsJsonObject(path);
                JsonObject d = spec.getAsJsonObject("data").deepCopy();
                JsonObject device = body.has("device") && body.get("device").isJsonObject() ? body.getAsJsonObject("device") : new JsonObject();
                boolean newer = num(str(device, "versionCode")) < spec.get("latestVersionCode").getAsDouble();
                d.addProperty("hasNewVersion", newer);
                d.addProperty("title", newer ? str(spec, "title") : "");
                d.addProperty("desc", newer ? str(spec, "desc") : "");
                JsonObject res = ok(null);
                res.add("data", d);
                send(ex, 200, res);
                return;
            }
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
            case "user/wxLogin":
                wxLogin(ex, str(body, "code"));
                return;
            case "user/delete":
                if (token == null || token.isEmpty()) {
                    send(ex, 406, error("401", "not signed in"));
                } else {
                    users.remove(token);
                    send(ex, 200, ok(null));
                }
                return;
            case "pay/wxOrder":
            case "pay/alipayOrder":
                order(ex, path, body);
                return;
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
                if (path.equals("activity/join") && users.containsKey(String.valueOf(token))) {
                    users.get(token).addProperty("joined", true);
                }
                send(ex, 200, ok(path.equals("activity/join") ? data("message", "Thank you, your photo was received.") : null));
                return;
            case "activity/canJoin": {
                // A signed-in user who hasn't joined yet can join.
                JsonObject res = merge(ok(null), catalog.getAsJsonObject(path).getAsJsonObject("body"));
                res.getAsJsonObject("data").addProperty("result", users.containsKey(String.valueOf(token))
                        && !users.get(token).has("joined"));
                send(ex, 200, res);
                return;
            }
            case "tts/do":
                send(ex, 200, ok(data("rawData", Base64.getEncoder().encodeToString(
                        mp3(speak(str(body, "content"), str(body, "voice"), num(str(body, "speed"))))))));
                return;
            case "tts/batch":
                ttsBatch(ex, body);
                return;
            case "tts/preview":
                file(ex, speak("This is the voice " + q.getOrDefault("voice", ""), q.get("voice"), 1), "audio/wav");
                return;
            case "separate/submit":
                separate(ex, str(body, "url"));
                return;
            case "separate/result": {
                JsonObject job = separations.get(q.getOrDefault("jobId", ""));
                if (job == null) {
                    send(ex, 406, error("404", "unknown task"));
                } else {
                    JsonObject res = ok(null);
                    synchronized (job) {
                        res.add("data", job.deepCopy());
                    }
                    send(ex, 200, res);
                }
                return;
            }
            case "music/list":
                musicList(ex, q);
                return;
            case "music/latest":
                musicLatest(ex);
                return;
            case "music/hifiUrl":
                for (JsonElement e : catalog.getAsJsonObject("music/list").getAsJsonArray("items")) {
                    if (q.getOrDefault("id", "").equals(str(e.getAsJsonObject(), "hifiMusicId"))) {
                        send(ex, 200, withBase(ok(data("url", str(e.getAsJsonObject(), "hifiUrl")))));
                        return;
                    }
                }
                send(ex, 406, error("404", "no such music"));
                return;
            case "music/lrc":
                send(ex, 200, ok(data("text", formatLrc(q.getOrDefault("id", "")))));
                return;
            case "music/analyze":
                analyzeLink(ex, str(body, "text"));
                return;
            case "textvideo/match":
                matchMaterials(ex, body);
                return;
            default:
                break;
        }
        JsonObject spec = catalog.getAsJsonObject(path);
        if (spec == null) {
            send(ex, 404, error("404", "no such endpoint: " + path));
            return;
        }
        send(ex, 200, spec.has("body") ? withBase(merge(ok(null), spec.getAsJsonObject("body"))) : list(spec, q));
    }

    private JsonArray items(JsonObject spec) {
        return spec.has("from") ? catalog.getAsJsonObject(spec.get("from").getAsString()).getAsJsonArray("items")
                : spec.getAsJsonArray("items");
    }

    /** The items of a list that match the query's category, type and keyword. */
    private List<JsonObject> select(JsonObject spec, Map<String, String> q) {
        List<JsonObject> items = new ArrayList<>();
        String keyword = q.getOrDefault("keyword", "").trim().toLowerCase();
        double cursor = num(q.get("cursor"));
        for (JsonElement e : items(spec)) {
            JsonObject o = e.getAsJsonObject();
            if (!matches(o, "category", q.get("category")) || !matches(o, "type", q.get("type"))) {
                continue;
            }
            if (!keyword.isEmpty() && !searchText(o).contains(keyword)) {
                continue;
            }
            if (cursor > 0 && o.has("order") && o.get("order").getAsDouble() >= cursor) {
                continue;
            }
            items.add(o);
        }
        if (spec.has("sort")) {
            String key = spec.get("sort").getAsString();
            items.sort((a, b) -> Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble()));
        }
        return items;
    }

    private static String searchText(JsonObject o) {
        StringBuilder text = new StringBuilder();
        for (String key : SEARCHED) {
            text.append(str(o, key).toLowerCase()).append(' ');
        }
        return text.toString();
    }

    /** First and last index of the requested page; "page" counts from 0 or 1, or is an offset. */
    private static int[] page(JsonObject spec, Map<String, String> q, int total) {
        int size = spec.has("size") ? spec.get("size").getAsInt() : 20;
        String mode = spec.has("page") ? spec.get("page").getAsString() : "one";
        int p = (int) num(q.get("page"));
        int from = mode.equals("offset") ? p : mode.equals("zero") ? p * size : (Math.max(1, p) - 1) * size;
        from = Math.max(0, Math.min(total, from));
        return new int[]{from, Math.min(total, from + size)};
    }

    private JsonObject list(JsonObject spec, Map<String, String> q) {
        List<JsonObject> items = select(spec, q);
        int[] range = page(spec, q, items.size());
        JsonArray pageItems = new JsonArray();
        items.subList(range[0], range[1]).forEach(pageItems::add);
        JsonObject res = ok(null);
        if (spec.has("rest")) {
            merge(res, spec.getAsJsonObject("rest"));
        }
        put(res, spec.get("list").getAsString(), pageItems);
        if (spec.has("end")) {
            put(res, spec.get("end").getAsString(), new JsonPrimitive(range[1] >= items.size()));
        }
        if (spec.has("count")) {
            put(res, spec.get("count").getAsString(), new JsonPrimitive(items.size()));
        }
        return withBase(res);
    }

    /**
     * Music of a channel or a search. Tracks with a URL are listed under "music" and, for the
     * library search, "items"; hi-fi tracks are listed under "hifiMusics" when asked for (their
     * URL is looked up by music/hifiUrl).
     */
    private void musicList(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject spec = catalog.getAsJsonObject("music/list");
        List<JsonObject> items = select(spec, q);
        int[] range = page(spec, q, items.size());
        JsonArray music = new JsonArray();
        JsonArray hifi = new JsonArray();
        boolean wantHifi = "true".equals(q.get("hifi"));
        for (JsonObject o : items.subList(range[0], range[1])) {
            if (o.has("hifiMusicId")) {
                if (wantHifi) {
                    JsonObject h = new JsonObject();
                    for (String key : new String[]{"name", "duration", "avatarUrl", "hifiMusicId"}) {
                        h.add(key, o.get(key));
                    }
                    hifi.add(h);
                }
            } else {
                music.add(o);
            }
        }
        JsonObject d = new JsonObject();
        d.add("music", music);
        d.add("items", music);
        d.add("hifiMusics", hifi);
        JsonObject res = ok(null);
        res.add("data", d);
        send(ex, 200, withBase(res));
    }

    /** The newest tracks that have a URL, newest first. */
    private void musicLatest(HttpExchange ex) throws IOException {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : catalog.getAsJsonObject("music/list").getAsJsonArray("items")) {
            if (e.getAsJsonObject().has("url")) {
                items.add(e.getAsJsonObject());
            }
        }
        items.sort((a, b) -> Double.compare(b.get("order").getAsDouble(), a.get("order").getAsDouble()));
        JsonArray music = new JsonArray();
        items.stream().limit(catalog.getAsJsonObject("music/latest").get("size").getAsInt()).forEach(music::add);
        JsonObject d = new JsonObject();
        d.add("music", music);
        JsonObject res = ok(null);
        res.add("data", d);
        send(ex, 200, withBase(res));
    }

    /**
     * Lyrics in LRC form, cleaned: metadata tags dropped, the offset tag applied, lines with several
     * time tags split, and the lines sorted by time as [mm:ss.xx]text. Text without time tags gets
     * one line every three seconds.
     */
    static String formatLrc(String text) {
        java.util.regex.Pattern tag = java.util.regex.Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
        java.util.regex.Matcher offsetTag = java.util.regex.Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\]").matcher(text);
        double offset = offsetTag.find() ? Integer.parseInt(offsetTag.group(1)) / 1000.0 : 0;
        List<double[]> times = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        List<String> plain = new ArrayList<>();
        for (String raw : text.split("\\r?\\n|\\r")) {
            java.util.regex.Matcher m = tag.matcher(raw);
            int end = 0;
            List<Double> lineTimes = new ArrayList<>();
            while (m.find() && m.start() == end) {
                String frac = m.group(3) == null ? "0" : m.group(3);
                lineTimes.add(Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))
                        + Integer.parseInt(frac) / Math.pow(10, frac.length()));
                end = m.end();
            }
            String lyric = raw.substring(end).trim();
            if (lineTimes.isEmpty()) {
                if (!lyric.isEmpty() && !lyric.matches("\\[[a-zA-Z]+:.*\\]")) {
                    plain.add(lyric);
                }
                continue;
            }
            for (double t : lineTimes) {
                times.add(new double[]{Math.max(0, t - offset), lines.size()});
            }
            lines.add(lyric);
        }
        if (times.isEmpty()) {
            for (String lyric : plain) {
                times.add(new double[]{times.size() * 3.0, lines.size()});
                lines.add(lyric);
            }
        }
        times.sort((a, b) -> Double.compare(a[0], b[0]));
        StringBuilder out = new StringBuilder();
        for (double[] t : times) {
            int centis = (int) Math.round(t[0] * 100);
            out.append(String.format("[%02d:%02d.%02d]", centis / 6000, centis / 100 % 60, centis % 100))
                    .append(lines.get((int) t[1])).append('\n');
        }
        return out.toString();
    }

    /**
     * Resolves a pasted link to a downloadable track: a track of this catalogue (by its link), or
     * a direct link to an audio or video file. Pages of music sites can't be read here.
     */
    private void analyzeLink(HttpExchange ex, String text) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("https?://[^\\s\"'<>]+").matcher(text);
        if (!m.find()) {
            send(ex, 406, error("400", "no link in the text"));
            return;
        }
        String url = m.group();
        for (JsonElement e : catalog.getAsJsonObject("music/list").getAsJsonArray("items")) {
            JsonObject o = withBase(e.getAsJsonObject());
            if (url.equals(str(o, "url")) || url.equals(str(o, "hifiUrl"))) {
                JsonObject d = new JsonObject();
                d.addProperty("url", url);
                d.addProperty("type", extension(url));
                d.addProperty("pic", str(o, "avatarUrl"));
                d.addProperty("lyrics", o.has("lyrics") ? formatLrc(str(o, "lyrics")) : "");
                d.addProperty("title", str(o, "title"));
                JsonObject res = ok(null);
                res.add("data", d);
                send(ex, 200, res);
                return;
            }
        }
        String ext = extension(url);
        if (!MEDIA_TYPES.contains(ext)) {
            send(ex, 406, error("501", "links of this site can't be read by the stand-in backend"));
            return;
        }
        String name = url.replaceFirst("[?#].*$", "");
        name = URLDecoder.decode(name.substring(name.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        JsonObject d = new JsonObject();
        d.addProperty("url", url);
        d.addProperty("type", ext);
        d.addProperty("pic", "");
        d.addProperty("lyrics", "");
        d.addProperty("title", name.substring(0, name.length() - ext.length() - 1));
        JsonObject res = ok(null);
        res.add("data", d);
        send(ex, 200, res);
    }

    private static String extension(String url) {
        String p = url.replaceFirst("[?#].*$", "");
        int dot = p.lastIndexOf('.');
        return dot < 0 || dot < p.lastIndexOf('/') ? "" : p.substring(dot + 1).toLowerCase();
    }

    /**
     * Finds a picture or video for each text: the material whose keywords and title share the most
     * words with the text; texts that share none take the materials in turn.
     */
    private void matchMaterials(HttpExchange ex, JsonObject body) throws IOException {
        JsonArray materials = catalog.getAsJsonObject("material/list").getAsJsonArray("items");
        JsonArray out = new JsonArray();
        int turn = 0;
        for (JsonElement e : body.has("items") ? body.getAsJsonArray("items") : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String text = firstString(item, "text", "content").toLowerCase();
            JsonObject best = null;
            int bestScore = 0;
            for (JsonElement m : materials) {
                int score = 0;
                for (String word : (str(m.getAsJsonObject(), "keywords") + " " + str(m.getAsJsonObject(), "title")).toLowerCase().split("\\s+")) {
                    if (!word.isEmpty() && text.contains(word)) {
                        score++;
                    }
                }
                if (score > bestScore) {
                    best = m.getAsJsonObject();
                    bestScore = score;
                }
            }
            if (best == null) {
                best = materials.get(turn++ % materials.size()).getAsJsonObject();
            }
            JsonObject match = new JsonObject();
            match.addProperty("id", str(item, "id"));
            match.addProperty("type", str(best, "type"));
            match.addProperty("url", str(best, "url"));
            out.add(match);
        }
        JsonObject d = new JsonObject();
        d.add("items", out);
        JsonObject res = ok(null);
        res.add("data", d);
        send(ex, 200, withBase(res));
    }

    /** An unpaid order for the signed-in user; payment itself is answered unpaid by the pay stand-ins. */
    private void order(HttpExchange ex, String path, JsonObject body) throws Exception {
        if (str(body, "token").isEmpty()) {
            send(ex, 406, error("401", "not signed in"));
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject order = new JsonObject();
        order.addProperty("prePayId", id);
        order.addProperty("nonceStr", id.substring(0, 16));
        order.addProperty("package", "Sign=WXPay");
        order.addProperty("signType", "SHA256");
        order.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // A digest of the order fields: the stand-in holds no merchant key, so nothing is signed.
        String fields = "nonceStr=" + id.substring(0, 16) + "&package=Sign=WXPay&prepayId=" + id
                + "&timestamp=" + order.get("timestamp").getAsString();
        order.addProperty("paySign", String.format("%064x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("SHA-256").digest(fields.getBytes(StandardCharsets.UTF_8)))));
        if (path.equals("pay/alipayOrder")) {
            order.addProperty("payURL", "out_trade_no=" + id + "&subject=" + URLEncoder.encode(str(body, "type"), StandardCharsets.UTF_8)
                    + "&timestamp=" + order.get("timestamp").getAsString());
        }
        order.addProperty("type", str(body, "type"));
        order.addProperty("paid", false);
        orders.put(id, order);
        JsonObject res = ok(null);
        res.add("data", order);
        send(ex, 200, res);
    }

    /**
     * WeChat sign-in with the code of WeChat's answer: the code stands for the WeChat user (its
     * openId), who is created unpaid on a first sign-in and found again on a later one. Answers the
     * profile and a new token.
     */
    private void wxLogin(HttpExchange ex, String code) throws IOException {
        if (code.isEmpty()) {
            send(ex, 406, error("401", "no code"));
            return;
        }
        String openId = "wx" + UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        JsonObject user = users.values().stream().filter(u -> openId.equals(str(u, "openId"))).findFirst().orElseGet(() -> {
            JsonObject u = new JsonObject();
            u.addProperty("userId", "u" + openId.substring(2, 12));
            u.addProperty("openId", openId);
            u.addProperty("nickname", "WeChat user " + openId.substring(openId.length() - 6));
            u.addProperty("avatar", "");
            u.addProperty("phone", "");
            u.addProperty("isVip", false);
            u.addProperty("vipExpireTime", "");
            return u;
        });
        String userToken = UUID.randomUUID().toString();
        users.put(userToken, user);
        JsonObject res = ok(user.deepCopy());
        res.addProperty("userToken", userToken);
        send(ex, 200, res);
    }

    /** The plain web pages the app links to (agreement, privacy, permission list, effects), kept in data/pages. */
    private void page(HttpExchange ex, String path) throws IOException {
        File page = new File(dataDir, "pages/" + (path.endsWith("/") ? path + "index.html" : path));
        file(ex, Files.readAllBytes(page.toPath()), "text/html; charset=utf-8");
    }

    /** Speaks every item with its own voice and speed, one after the other, into one MP3 file. */
    private void ttsBatch(HttpExchange ex, JsonObject body) throws Exception {
        java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
        byte[] header = null;
        for (JsonElement item : body.has("items") ? body.getAsJsonArray("items") : new JsonArray()) {
            JsonObject o = item.getAsJsonObject();
            byte[] wav = speak(firstString(o, "text", "content"), firstString(o, "voice", "id", "voiceId"), num(firstString(o, "speed")));
            int data = dataChunk(wav);
            header = header == null ? java.util.Arrays.copyOf(wav, data) : header;
            pcm.write(wav, data, wav.length - data);
        }
        if (header == null) {
            send(ex, 406, error("400", "nothing to speak"));
            return;
        }
        byte[] wav = new byte[header.length + pcm.size()];
        System.arraycopy(header, 0, wav, 0, header.length);
        System.arraycopy(pcm.toByteArray(), 0, wav, header.length, pcm.size());
        java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(4, wav.length - 8).putInt(header.length - 4, pcm.size());
        String name = "tts/" + UUID.randomUUID() + ".mp3";
        File out = new File(storeDir, name);
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), mp3(wav));
        send(ex, 200, ok(data("url", base + "store/" + name)));
    }

    /** Offset of the sample data of a WAV file (just past the "data" chunk header). */
    private static int dataChunk(byte[] wav) throws IOException {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int at = 12; at + 8 <= wav.length; at += 8 + b.getInt(at + 4)) {
            if (wav[at] == 'd' && wav[at + 1] == 'a' && wav[at + 2] == 't' && wav[at + 3] == 'a') {
                return at + 8;
            }
        }
        throw new IOException("no data chunk in WAV");
    }

    /**
     * Splits the track's centre from its sides with ffmpeg: the voice is the centre channel (left
     * plus right, speech band), the accompaniment is what the centre leaves (left minus right). The
     * task runs in the background; separate/result tells whether it is running or done.
     */
    private void separate(HttpExchange ex, String url) throws IOException {
        File in = local(url);
        if (in == null) {
            send(ex, 406, error("404", "the audio to separate is not stored here"));
            return;
        }
        String jobId = UUID.randomUUID().toString();
        JsonObject job = new JsonObject();
        job.addProperty("jobId", jobId);
        job.addProperty("running", true);
        job.addProperty("successful", false);
        separations.put(jobId, job);
        Thread worker = new Thread(() -> {
            String dir = "separate/" + jobId + "/";
            new File(storeDir, dir).mkdirs();
            boolean done = ffmpeg(in, new File(storeDir, dir + "voice.m4a"),
                    "aformat=channel_layouts=stereo,pan=mono|c0=0.5*c0+0.5*c1,highpass=f=100,lowpass=f=8000")
                    && ffmpeg(in, new File(storeDir, dir + "accompaniment.m4a"),
                    "aformat=channel_layouts=stereo,pan=stereo|c0=c0-c1|c1=c1-c0");
            synchronized (job) {
                job.addProperty("running", false);
                job.addProperty("successful", done);
                if (done) {
                    job.addProperty("voiceAudio", base + "store/" + dir + "voice.m4a");
                    job.addProperty("backAudio", base + "store/" + dir + "accompaniment.m4a");
                }
            }
        });
        worker.setDaemon(true);
        worker.start();
        JsonObject res = ok(null);
        res.add("data", job.deepCopy());
        send(ex, 200, res);
    }

    private static boolean ffmpeg(File in, File out, String filter) {
        try {
            Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", in.getPath(), "-vn", "-af", filter,
                    "-c:a", "aac", out.getPath()).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0 && out.isFile();
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The file behind a URL this server serves (uploads and data files), or null. */
    File local(String url) throws IOException {
        if (url == null || base == null || !url.startsWith(base)) {
            return null;
        }
        String path = URLDecoder.decode(url.substring(base.length()).replaceFirst("[?#].*$", ""), StandardCharsets.UTF_8);
        File root = path.startsWith("store/") ? storeDir : path.startsWith("files/") ? dataDir : null;
        File f = root == null ? null : new File(root, path.startsWith("store/") ? path.substring(6) : path);
        return f != null && f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) ? f : null;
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

    /** WAV of the text spoken by espeak-ng; speed 1 is the normal rate, 0 means normal. */
    private byte[] speak(String text, String voice, double speed) throws IOException, InterruptedException {
        Path wav = Files.createTempFile("tts", ".wav");
        int rate = (int) Math.max(80, Math.min(450, 175 * (speed > 0 ? speed : 1)));
        List<String> cmd = new ArrayList<>(List.of("espeak-ng", "-s", String.valueOf(rate), "-w", wav.toString()));
        // A voice espeak-ng doesn't have (the app's own voice ids) speaks with its default voice.
        if (voice != null && voice.matches("[A-Za-z0-9+_-]+") && voices().contains(voice.split("\\+")[0])) {
            cmd.add("-v");
            cmd.add(voice);
        }
        // SSML pause tags are read as markup.
        if (text != null && text.contains("<")) {
            cmd.add("-m");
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

    /** The WAV encoded as MP3 by ffmpeg: the app keeps the speech under an .mp3 name. */
    private static byte[] mp3(byte[] wav) throws IOException, InterruptedException {
        Path in = Files.createTempFile("tts", ".wav");
        Files.write(in, wav);
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", in.toString(), "-f", "mp3", "-")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] bytes = p.getInputStream().readAllBytes();
        int code = p.waitFor();
        Files.delete(in);
        if (code != 0) {
            throw new IOException("ffmpeg failed");
        }
        return bytes;
    }

    private static java.util.Set<String> voiceNames;

    /** The voice names espeak-ng knows ("en", "cmn", ...). */
    private static synchronized java.util.Set<String> voices() throws IOException, InterruptedException {
        if (voiceNames == null) {
            Process p = new ProcessBuilder("espeak-ng", "--voices").redirectErrorStream(true).start();
            java.util.Set<String> names = new java.util.HashSet<>();
            for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length > 4 && !cols[0].equals("Pty")) {
                    names.add(cols[1]);
                    names.add(cols[3]);
                    names.add(cols[4].substring(cols[4].lastIndexOf('/') + 1));
                }
            }
            p.waitFor();
            voiceNames = names;
        }
        return voiceNames;
    }

    private void file(HttpExchange ex, File root, File f) throws IOException {
        if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            send(ex, 404, error("404", "not found"));
            return;
        }
        String type = Files.probeContentType(f.toPath());
        file(ex, Files.readAllBytes(f.toPath()), type == null ? "application/octet-stream" : type);
    }

    /** A font of this machine: "X.zip" holds its file X.ttf or X.otf alone, as the app unpacks each font it downloads. */
    private void font(HttpExchange ex, String name) throws IOException {
        if (name.matches("[A-Za-z0-9_.-]+\\.zip") && fontsDir.isDirectory()) {
            String base = java.util.regex.Pattern.quote(name.substring(0, name.length() - 4));
            try (java.util.stream.Stream<Path> found = Files.walk(fontsDir.toPath())) {
                Path font = found.filter(f -> f.getFileName().toString().matches(base + "\\.(ttf|otf)")).findFirst().orElse(null);
                if (font != null) {
                    java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
                    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
                        out.putNextEntry(new java.util.zip.ZipEntry(font.getFileName().toString()));
                        Files.copy(font, out);
                    }
                    file(ex, zip.toByteArray(), "application/zip");
                    return;
                }
            }
        }
        send(ex, 404, error("404", "no such font"));
    }

    private void file(HttpExchange ex, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject parseBody(byte[] raw) {
        JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", OK);
        o.addProperty("desc", "ok");
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    static JsonObject error(String code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("desc", desc);
        return o;
    }

    static JsonObject data(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static String str(JsonObject o, String key) {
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

    static double num(String s) {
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

    static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
