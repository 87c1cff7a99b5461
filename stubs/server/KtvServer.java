package server;

import com.common.util.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the provider's servers (outside code that can't be had): the song catalogue
 * (ktv/api/*, encrypted with CryptUtil as ApiClient expects), the version check and the update APK,
 * DNS-over-HTTPS, dtinfo.dat, the public-IP lookup, the QR image (a QR code of its request's URL,
 * drawn with ZXing), singer/list images and the media the songs point at. It answers on 127.0.0.1
 * from the small data file server/catalogue.json, with real filtering and paging. The app is
 * pointed at it by the system property ktv.server = address().
 */
public class KtvServer {

    private static final String PKG = "com.miku.klok";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject data;
    private final Map<String, JsonObject> singers = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> songs = new LinkedHashMap<>();
    /** Generated media and images, by request path. */
    private final Map<String, byte[]> generated = new ConcurrentHashMap<>();
    /** Decrypted catalogue calls, "name?query", in arrival order. */
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    /** Request headers of the latest request for each media path (what the player sends). */
    private final Map<String, Map<String, List<String>>> mediaHeaders = new ConcurrentHashMap<>();
    private final byte[] apk;
    private volatile int offeredVersionCode;

    private KtvServer(int port) throws IOException {
        try (InputStream in = KtvServer.class.getResourceAsStream("/server/catalogue.json")) {
            if (in == null) {
                throw new IOException("server/catalogue.json is not on the class path");
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("singers")) {
            singers.put(str(e.getAsJsonObject(), "singerId"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("songs")) {
            songs.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        apk = makeApk();
        offeredVersionCode = manifestVersionCode();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ktv-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
    public static KtvServer start(int port) {
        try {
            return new KtvServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "127.0.0.1:PORT", the value for the system property ktv.server. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** The versioncode the version check offers; defaults to the manifest's versionCode (no update). */
    public void setOfferedVersionCode(int versionCode) {
        offeredVersionCode = versionCode;
    }

    public int getOfferedVersionCode() {
        return offeredVersionCode;
    }

    /** Request headers of the latest request for a media path such as /media/1.mkv, or null. */
    public Map<String, List<String>> mediaHeaders(String path) {
        return mediaHeaders.get(path);
    }

    /** Catalogue calls received so far, each as "name?decrypted query". */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** The bytes served as the update APK. */
    public byte[] apkBytes() {
        return apk.clone();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int api = path.indexOf("/ktv/api/");
            if (path.equals("/")) {
                send(ex, 200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (api >= 0) {
                catalogue(ex, path.substring(api + "/ktv/api/".length()));
            } else if (path.endsWith("/resolve") || path.endsWith("/dns-query")) {
                resolve(ex);
            } else if (path.endsWith("/dtinfo.dat")) {
                send(ex, 200, "application/octet-stream", ("dtinfo v1\nserver=" + address() + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/json") || path.equals("/json/")) {
                JsonObject o = new JsonObject();
                o.addProperty("status", "success");
                o.addProperty("query", ex.getRemoteAddress().getAddress().getHostAddress());
                sendJson(ex, o);
            } else if (path.startsWith("/qr")) {
                sendRanged(ex, "image/png", qrPng("http://" + address() + ex.getRequestURI()));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                sendRanged(ex, "image/png", generated.computeIfAbsent(path, KtvServer::imagePng));
            } else if (path.startsWith("/media/") || path.startsWith("/p2p/")) {
                mediaHeaders.put(path, ex.getRequestHeaders());
                sendRanged(ex, "audio/x-matroska", generated.computeIfAbsent(path, KtvServer::songMkv));
            } else if (path.equals("/apk/" + PKG + ".apk")) {
                sendRanged(ex, "application/vnd.android.package-archive", apk);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * ktv/api/name: the form field (or URL query field) content is the URL-encoded ciphertext of
     * "k1=v1&k2=v2". The answer is {"code":0,"data":encrypted JSON}, for appVersion
     * {"code":0,"content":encrypted JSON}; an unknown name or bad content gives a code other than 0.
     */
    private void catalogue(HttpExchange ex, String name) throws IOException {
        Map<String, String> params;
        try {
            params = requestParams(ex);
        } catch (Exception e) {
            sendJson(ex, failure(2, "bad content"));
            return;
        }
        requestLog.add(name + "?" + query(params));
        JsonElement result = answer(name, params);
        if (result == null) {
            sendJson(ex, failure(404, "unknown api " + name));
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty(name.equals("appVersion") ? "content" : "data", new CryptUtil().ifc_encrypt(gson.toJson(result)));
        sendJson(ex, reply);
    }

    private JsonElement answer(String name, Map<String, String> p) {
        switch (name) {
            case "getSongLangs":
                return names(data.getAsJsonArray("langs"));
            case "getSingerAreas":
                return names(data.getAsJsonArray("areas"));
            case "getRankings":
                return lists(data.getAsJsonArray("rankings"));
            case "getCates":
                return lists(data.getAsJsonArray("cates"));
            case "keywordSearch":
                if ("1".equals(p.get("searchType"))) {
                    return page(findSingers(p), p, true);
                }
                return page(findSongs(p), p, false);
            case "singerSongSearch":
                return page(findSongs(p), p, false);
            case "newSongsRankings":
                return page(playlist(data.get("newSongs").getAsString()), p, false);
            case "getPlaylist":
                return page(playlist(p.get("playlistId")), p, false);
            case "allPlaylistSearch": {
                JsonObject o = new JsonObject();
                o.add("songs", page(findSongs(p), p, false));
                o.add("singers", page(findSingers(p), p, true));
                return o;
            }
            case "appVersion": {
                JsonObject info = new JsonObject();
                info.addProperty("pkgname", PKG);
                info.addProperty("versioncode", offeredVersionCode);
                info.addProperty("versionname", "1.0." + offeredVersionCode);
                info.addProperty("url", "http://" + address() + "/apk/" + PKG + ".apk");
                info.addProperty("md5", md5(apk));
                JsonArray list = new JsonArray();
                list.add(info);
                return list;
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- catalogue rules

    /**
     * Songs matching keyword (keywordType 1: initials, nameCap contains it; otherwise name,
     * nameFull or singer name contains it), langName and singerId; empty values don't filter.
     */
    private List<JsonObject> findSongs(Map<String, String> p) {
        String lang = filterValue(p.get("langName"));
        String singerId = p.get("singerId");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : songs.values()) {
            if (lang != null && !lang.equals(str(s, "lang"))) {
                continue;
            }
            if (singerId != null && !singerId.equals(str(s, "singerId"))) {
                continue;
            }
            JsonObject singer = singers.get(str(s, "singerId"));
            if (!matches(p, str(s, "nameCap"), str(s, "name"), str(s, "nameFull"), singer == null ? "" : str(singer, "name"))) {
                continue;
            }
            out.add(songJson(s));
        }
        return out;
    }

    /** Singers matching keyword (as for songs, on the singer's initials, name and pinyin) and areaName. */
    private List<JsonObject> findSingers(Map<String, String> p) {
        String area = filterValue(p.get("areaName"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : singers.values()) {
            if (area != null && !area.equals(str(s, "area"))) {
                continue;
            }
            if (!matches(p, str(s, "cap"), str(s, "name"), str(s, "full"), "")) {
                continue;
            }
            out.add(singerJson(s));
        }
        return out;
    }

    private static boolean matches(Map<String, String> p, String cap, String name, String full, String singerName) {
        String keyword = p.get("keyword");
        if (keyword == null || keyword.trim().isEmpty()) {
            return true;
        }
        keyword = keyword.trim();
        if ("1".equals(p.get("keywordType"))) {
            return cap.toUpperCase(Locale.ROOT).contains(keyword.toUpperCase(Locale.ROOT));
        }
        String lower = keyword.toLowerCase(Locale.ROOT);
        return name.toLowerCase(Locale.ROOT).contains(lower)
                || full.contains(lower.replace(" ", ""))
                || singerName.toLowerCase(Locale.ROOT).contains(lower);
    }

    /** An absent, empty or "全部" value means no filter. */
    private static String filterValue(String v) {
        return v == null || v.isEmpty() || v.equals("全部") ? null : v;
    }

    private List<JsonObject> playlist(String id) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray ids = id == null ? null : data.getAsJsonObject("playlists").getAsJsonArray(id);
        if (ids != null) {
            for (JsonElement e : ids) {
                out.add(songJson(songs.get(e.getAsInt())));
            }
        }
        return out;
    }

    /** {items: the page, itemCount: all matches}; pageNo is 1-based, no pageSize means all. */
    private static JsonObject page(List<JsonObject> all, Map<String, String> p, boolean singerModel) {
        int pageNo = intValue(p.get("pageNo"), 1);
        int pageSize = intValue(p.get("pageSize"), all.size());
        JsonArray items = new JsonArray();
        if (pageNo >= 1 && pageSize > 0) {
            long from = (long) (pageNo - 1) * pageSize;
            for (long i = from; i < Math.min(all.size(), from + pageSize); i++) {
                items.add(all.get((int) i));
            }
        }
        JsonObject model = new JsonObject();
        model.add("items", items);
        model.addProperty("itemCount", all.size());
        return model;
    }

    private JsonObject songJson(JsonObject s) {
        JsonObject singer = singers.get(str(s, "singerId"));
        JsonObject o = new JsonObject();
        o.addProperty("id", s.get("id").getAsInt());
        o.addProperty("name", str(s, "name"));
        o.addProperty("singerName", singer == null ? "" : str(singer, "name"));
        o.addProperty("filepath", "http://" + address() + str(s, "filepath"));
        o.addProperty("p2purl", s.has("p2p") ? "p2p://" + address() + "/" + str(s, "p2p") : "");
        o.addProperty("nameCap", str(s, "nameCap"));
        o.addProperty("nameFull", str(s, "nameFull"));
        o.addProperty("accomp", str(s, "accomp"));
        return o;
    }

    private JsonObject singerJson(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("singerId", str(s, "singerId"));
        o.addProperty("name", str(s, "name"));
        o.addProperty("image", "http://" + address() + str(s, "image"));
        return o;
    }

    private static JsonArray names(JsonArray values) {
        JsonArray out = new JsonArray();
        for (JsonElement e : values) {
            JsonObject o = new JsonObject();
            o.addProperty("name", e.getAsString());
            out.add(o);
        }
        return out;
    }

    /** Rankings and categories: name, image (made absolute), playlistId. */
    private JsonArray lists(JsonArray values) {
        JsonArray out = new JsonArray();
        for (JsonElement e : values) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("image", "http://" + address() + str(o, "image"));
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- request decoding

    /**
     * Fields of the URL query and of a form body, each form-decoded once. The content field is
     * URL-decoded once more if it still holds %-escapes (ApiClient URL-encodes the ciphertext before
     * the form encodes it again), then decrypted to "k1=v1&k2=v2" and split with values URL-decoded.
     */
    private static Map<String, String> requestParams(HttpExchange ex) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), fields);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), fields);
        }
        String content = fields.get("content");
        Map<String, String> params = new LinkedHashMap<>();
        if (content == null || content.isEmpty()) {
            return params;
        }
        if (content.indexOf('%') >= 0) {
            content = URLDecoder.decode(content, "UTF-8");
        }
        CryptUtil crypt = new CryptUtil();
        String query = crypt.ifc_decrypt(content);
        // ifc_decrypt answers "" for text that is no cipher text; only the cipher of "" may give "".
        if (query == null || (query.isEmpty() && !crypt.ifc_encrypt("").equals(content))) {
            throw new IllegalArgumentException("undecryptable content");
        }
        parseForm(query, params);
        return params;
    }

    private static void parseForm(String s, Map<String, String> into) throws Exception {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- other endpoints

    /** DNS-over-HTTPS: every name resolves to this server. */
    private void resolve(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        try {
            parseForm(ex.getRequestURI().getRawQuery(), q);
        } catch (Exception ignored) {
            // a malformed query still gets an answer
        }
        // Whatever type the query asks for, the one answer has type 1 and its data is this
        // server's host:port. A DNS-over-HTTPS JSON answer of type 1 carries a bare IPv4 address
        // instead and also echoes the Question section.
        JsonObject answer = new JsonObject();
        answer.addProperty("name", q.getOrDefault("name", ""));
        answer.addProperty("type", 1);
        answer.addProperty("TTL", 300);
        answer.addProperty("data", address());
        JsonArray answers = new JsonArray();
        answers.add(answer);
        JsonObject o = new JsonObject();
        o.addProperty("Status", 0);
        o.add("Answer", answers);
        sendJson(ex, o);
    }

    private static JsonObject failure(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Answers "Range: bytes=a-b" (one range) with 206, else the whole body with 200. */
    private static void sendRanged(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        // Several ranges, such as bytes=0-9,20-29, don't match the pattern and get the whole body
        // with 200. A fuller server might answer with multipart/byteranges, but HTTP lets a server
        // ignore Range this way.
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(ex, 200, type, body);
            return;
        }
        long start;
        long end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, body.length - Long.parseLong(m.group(2)));
            end = body.length - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(m.group(2)), body.length - 1);
        }
        if (start >= body.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        byte[] part = Arrays.copyOfRange(body, (int) start, (int) end + 1);
        send(ex, 206, type, part);
    }

    // ---------------------------------------------------------------- generated content

    /**
     * One second of a Matroska song with two audio tracks (mono 16-bit 8 kHz PCM), the song's two
     * voices: sines at two pitches taken from the path. Blocks of 100 ms, the tracks interleaved.
     */
    private static byte[] songMkv(String path) {
        int rate = 8000;
        double freq = 220 + Math.floorMod(path.hashCode(), 20) * 22;
        ByteArrayOutputStream tracks = new ByteArrayOutputStream();
        ByteArrayOutputStream cluster = new ByteArrayOutputStream();
        cluster.writeBytes(ebml(0xE7, uint(0)));
        for (int track = 1; track <= 2; track++) {
            tracks.writeBytes(ebml(0xAE, ebml(0xD7, uint(track)), ebml(0x73C5, uint(track)), ebml(0x83, uint(2)),
                    ebml(0x86, "A_PCM/INT/LIT".getBytes(StandardCharsets.US_ASCII)),
                    ebml(0xE1, ebml(0xB5, ByteBuffer.allocate(8).putDouble(rate).array()), ebml(0x9F, uint(1)), ebml(0x6264, uint(16)))));
        }
        int block = rate / 10;
        for (int start = 0; start < rate; start += block) {
            for (int track = 1; track <= 2; track++) {
                ByteBuffer b = ByteBuffer.allocate(4 + block * 2).order(ByteOrder.LITTLE_ENDIAN);
                int time = start * 1000 / rate;
                b.put((byte) (0x80 | track)).put((byte) (time >> 8)).put((byte) time).put((byte) 0x80);
                for (int i = start; i < start + block; i++) {
                    b.putShort((short) (Math.sin(2 * Math.PI * freq * (track == 1 ? 1 : 1.5) * i / rate) * 8000));
                }
                cluster.writeBytes(ebml(0xA3, b.array()));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ebml(0x1A45DFA3, ebml(0x4286, uint(1)), ebml(0x42F7, uint(1)), ebml(0x42F2, uint(4)), ebml(0x42F3, uint(8)),
                ebml(0x4282, "matroska".getBytes(StandardCharsets.US_ASCII)), ebml(0x4287, uint(4)), ebml(0x4285, uint(2))));
        out.writeBytes(ebml(0x18538067,
                ebml(0x1549A966, ebml(0x2AD7B1, uint(1000000)), ebml(0x4489, ByteBuffer.allocate(8).putDouble(1000).array())),
                ebml(0x1654AE6B, tracks.toByteArray()),
                ebml(0x1F43B675, cluster.toByteArray())));
        return out.toByteArray();
    }

    /** An EBML element: its id, its size in 4 bytes, then the children's bytes. */
    private static byte[] ebml(int id, byte[]... children) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] child : children) {
            body.writeBytes(child);
        }
        ByteBuffer b = ByteBuffer.allocate(8 + body.size());
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((id >>> shift) != 0) {
                b.put((byte) (id >>> shift));
            }
        }
        b.putInt(0x10000000 | body.size()).put(body.toByteArray());
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] uint(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /** A 64x64 picture in a colour taken from the path. */
    private static byte[] imagePng(String path) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(path.hashCode(), 360) / 360f, 0.5f, 0.9f));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(16, 12, 32, 32);
        g.dispose();
        return png(img);
    }

    /** A QR code of text, 6 px a module. */
    private static byte[] qrPng(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int m = 6;
            BufferedImage img = new BufferedImage(matrix.getWidth() * m, matrix.getHeight() * m, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setColor(Color.BLACK);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        g.fillRect(x * m, y * m, m, m);
                    }
                }
            }
            g.dispose();
            return png(img);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Small fixed bytes standing for the update package. */
    private static byte[] makeApk() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            sb.append("update package of ").append(PKG).append(" block ").append(i).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** android:versionCode of src/main/AndroidManifest.xml under the working directory, else 1. */
    private static int manifestVersionCode() {
        Path manifest = Paths.get(System.getProperty("user.dir"), "src", "main", "AndroidManifest.xml");
        try {
            Matcher m = Pattern.compile("android:versionCode\\s*=\\s*\"(\\d+)\"")
                    .matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        } catch (IOException | NumberFormatException ignored) {
            // no manifest here: fall back to 1
        }
        return 1;
    }

    private static int intValue(String v, int def) {
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
