/*
 * Stand-in for the app's back end (shared/BACKEND.md): the servers behind radio-app.example,
 * media-host.example, media.example, music-service.example, station.example and uploads.example.
 * One JDK HttpServer on 127.0.0.1:80 and one HttpsServer on 127.0.0.1:443 serve every host
 * (stubs/hosts maps them here), answering from stubs/backend-data.json and the request.
 * Voice lists (voices/list, notif-voices) have pages of PAGE items; singers/genres pages hold
 * "Limitation" items; music-list pages hold the size in their URL. Like, visit and share counts
 * live in memory; posts are appended as JSON lines under target/backend/.
 * System properties: stubs.data, stubs.keystore (password changeit), stubs.out.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    /** Page size of voices/list and voices/notif-voices. */
    static final int PAGE = 5;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static JsonObject data;
    static File out;

    /** Starts both servers once per JVM, whichever class loader calls it first. */
    public static synchronized void start() {
        if (System.getProperty("stubs.started") != null) return;
        try (InputStream in = new FileInputStream(System.getProperty("stubs.data", "stubs/backend-data.json"))) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            out = new File(System.getProperty("stubs.out", "target/backend"));
            new File(out, "uploads").mkdirs();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
            for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
                server.createContext("/", BackendServer::handle);
                server.start();
            }
            System.setProperty("stubs.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("back-end stand-in did not start", e);
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("BackendServer listening on 127.0.0.1:80 and :443");
    }

    static SSLContext ssl() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = read(ex.getRequestBody());
            // a test's switch: "<path prefix> <status>" answers those paths with that status and a body that is no JSON
            String[] fail = System.getProperty("stubs.fail", "").split(" ");
            if (fail.length == 2 && path.startsWith(fail[0])) {
                send(ex, Integer.parseInt(fail[1]), "text/plain", "failed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // a test's switch: "<path> <json>" answers that path with that body
            String[] given = System.getProperty("stubs.reply", "").split(" ", 2);
            if (given.length == 2 && path.equals(given[0])) {
                send(ex, 200, "application/json; charset=utf-8", given[1].getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/files/")) {
                boolean image = path.matches(".*\\.(png|jpe?g|gif)$");
                send(ex, 200, image ? "image/png" : "audio/mpeg", image ? picture(path) : new byte[4096]);
                return;
            }
            if (!path.startsWith("/api/v2/")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> f = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) multipart(body, type, f, files);
            else form(new String(body, StandardCharsets.UTF_8), f);
            Object reply = route(path.substring("/api/v2/".length()).split("/", -1), f, files);
            if (reply == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Object route(String[] p, Map<String, String> f, Map<String, byte[]> files) throws IOException {
        switch (p[0] + "/" + (p.length > 1 ? p[1] : "")) {
            case "initial/list":
                return data.get("initial");
            case "gifs/click": {
                record("gif-clicks.jsonl", f);
                boolean known = false;
                for (JsonElement gif : data.getAsJsonObject("initial").getAsJsonArray("gif"))
                    known |= str(gif.getAsJsonObject(), "id").equals(f.get("gif_id"));
                return map("result", known ? "true" : "false");
            }
            case "register/": {
                boolean ok = filled(f, "regid");
                if (ok) record("register.jsonl", f);
                return map("err", !ok, "message", ok ? "success" : "regid is missing");
            }
            case "voices/list":
            case "voices/notif-voices":
                return page(where("voices", o -> str(o, "type").equals(f.get("type"))
                        && (!"true".equals(f.get("parent")) || !o.has("book"))
                        && (f.get("genre") == null || f.get("genre").equals(str(o, "genre")))
                        && (f.get("search_str") == null || str(o, "title").contains(f.get("search_str"))),
                        "Like".equals(f.get("sort"))), f.get("page"), PAGE);
            case "voices/books-list":
                return page(where("voices", o -> p[2].equals(str(o, "book")), false), "1", Integer.MAX_VALUE);
            case "voices/like":
            case "voices/visit":
            case "voices/share":
                return count("voices", f.get("voice_id"), p[1]);
            case "news/list":
                return page(where("news", o -> true, false), "1", Integer.MAX_VALUE);
            case "news/like":
            case "news/visit":
            case "news/share":
                return count("news", f.get("news_id"), p[1]);
            case "singers/list":
            case "genres/list": {
                String key = p[0].substring(0, p[0].length() - 1);
                List<JsonObject> items = new ArrayList<>();
                for (JsonObject o : where(p[0], o -> f.get("nationality") == null
                        || o.get("nationality").getAsBoolean() == f.get("nationality").equals("1"), false)) {
                    JsonObject item = o.deepCopy();
                    item.addProperty("count", where("voices", v -> str(o, "id").equals(str(v, key)), false).size());
                    items.add(item);
                }
                return page(items, f.get("page"), number(f.get("Limitation"), PAGE));
            }
            case "singers/music-list":
            case "genres/music-list": {
                String key = p[0].substring(0, p[0].length() - 1);
                return page(where("voices", o -> p[2].equals(str(o, key)), false), p[3], number(p[4], PAGE));
            }
            case "contact/send": {
                boolean ok = filled(f, "name", "email", "body");
                if (ok) record("contact.jsonl", f);
                return map("result", ok, "message", ok ? "پیام شما دریافت شد." : "نام، ایمیل و متن پیام لازم است.");
            }
            case "voice/send": {
                boolean ok = files.containsKey("src") && files.get("src").length > 0 && filled(f, "name", "title");
                if (ok) {
                    for (Map.Entry<String, byte[]> file : files.entrySet()) {
                        File saved = new File(out, "uploads/" + System.currentTimeMillis() + "-" + file.getKey() + "-" + new File(f.get(file.getKey())).getName());
                        Files.write(saved.toPath(), file.getValue());
                        f.put(file.getKey(), saved.getPath());
                    }
                    record("uploads.jsonl", f);
                }
                return map("result", ok, "message", ok ? "فایل شما دریافت شد." : "فایل صوتی، نام و عنوان لازم است.");
            }
        }
        return null;
    }

    /** The items of a data array that match, as stored or ordered by likes, highest first. */
    static List<JsonObject> where(String array, Predicate<JsonObject> match, boolean byLikes) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(array))
            if (match.test(e.getAsJsonObject())) items.add(e.getAsJsonObject());
        if (byLikes) items.sort((a, b) -> b.get("likes").getAsInt() - a.get("likes").getAsInt());
        return items;
    }

    /** {items:[...]} holding page number {@code page} (1-based) of {@code size} items. */
    static JsonObject page(List<JsonObject> items, String page, int size) {
        long from = (long) (number(page, 1) - 1) * size;
        JsonArray array = new JsonArray();
        for (long i = Math.max(0, from); i < Math.min(from + size, items.size()); i++) array.add(items.get((int) i));
        JsonObject r = new JsonObject();
        r.add("items", array);
        return r;
    }

    /** Raises likes, visits or shares of the item with that id. */
    static Object count(String array, String id, String action) {
        for (JsonElement e : data.getAsJsonArray(array)) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "id").equals(id)) {
                o.addProperty(action + "s", o.get(action + "s").getAsInt() + 1);
                return map("result", "true");
            }
        }
        return map("result", "false");
    }

    /** A reply object from name, value, name, value... */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    static boolean filled(Map<String, String> f, String... names) {
        for (String name : names) if (f.get(name) == null || f.get(name).trim().isEmpty()) return false;
        return true;
    }

    static String str(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : "";
    }

    static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static void record(String file, Map<String, String> f) throws IOException {
        Files.write(new File(out, file).toPath(), (GSON.toJson(f) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void form(String body, Map<String, String> f) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            f.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Text parts go to f; a file part goes to files, with its file name in f. */
    static void multipart(byte[] body, String type, Map<String, String> f, Map<String, byte[]> files) {
        String delimiter = "\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String s = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile(";\\s*name=\"([^\"]*)\""), fileName = Pattern.compile("filename=\"([^\"]*)\"");
        for (int at = s.indexOf(delimiter); at >= 0 && !s.startsWith("--", at + delimiter.length()); ) {
            int head = at + delimiter.length() + 2, content = s.indexOf("\r\n\r\n", head) + 4, end = s.indexOf(delimiter, content);
            String headers = s.substring(head, content);
            byte[] bytes = Arrays.copyOfRange(body, content - 2, end - 2);
            Matcher n = name.matcher(headers), fn = fileName.matcher(headers);
            if (n.find()) {
                if (fn.find()) {
                    files.put(n.group(1), bytes);
                    f.put(n.group(1), fn.group(1));
                } else f.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
            at = end;
        }
    }

    /** A 16x16 PNG in one colour taken from the path. */
    static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, path.hashCode() & 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
