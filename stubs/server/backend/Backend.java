/*
 * Stand-in for the app's REST backend (the server behind R.string.api_url, s3 and web_url), which cannot be had
 * here. A small working server on this machine: it keeps its own state, seeded from data.json beside this file,
 * and answers the paths the app calls in the shapes the app parses. Started by tests in-process, or by hand:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.Backend
 * Each area registers its paths in its own *Api class.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    public static final int PORT = 8088;

    /** One request: form, query and JSON-body values together in params. */
    public static class Call {
        public String method;
        public String path;
        public String rest = "";
        public final Map<String, String> params = new HashMap<>();
        public JSONObject user;

        public String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        public int getInt(String name, int def) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** A failure reply with status and error, thrown from a handler. */
    public static class Fail extends RuntimeException {
        final String status;

        public Fail(String status, String error) {
            super(error);
            this.status = status;
        }
    }

    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    public final JSONObject db;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> prefixRoutes = new HashMap<>();
    private final Map<String, Boolean> open = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** How many calls each path has had, so that a test can see how often the app asked. */
    public final Map<String, Integer> calls = new ConcurrentHashMap<>();
    private HttpServer server;

    public Backend() throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8));
        AccountApi.register(this);
        MainApi.register(this);
        NetworkApi.register(this);
        StoreApi.register(this);
        ProfileApi.register(this);
        TrackingApi.register(this);
        onPrefix("s3/", false, c -> {
            byte[] f = files.get(c.rest);
            Path p = dataFile().resolveSibling("s3").resolve(c.rest);
            return f != null ? f : Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        });
    }

    static Path dataFile() {
        Path p = Paths.get("stubs/server/backend/data.json");
        return Files.exists(p) ? p : Paths.get(System.getProperty("backend.data", "data.json"));
    }

    /** A path that needs a valid `token`. */
    public void on(String path, Handler h) {
        routes.put(path, h);
    }

    /** A path that anyone may call. */
    public void onOpen(String path, Handler h) {
        routes.put(path, h);
        open.put(path, true);
    }

    /** Paths starting with prefix; the remainder is call.rest. */
    public void onPrefix(String prefix, boolean needsToken, Handler h) {
        prefixRoutes.put(prefix, h);
        if (!needsToken) open.put(prefix, true);
    }

    public static Backend start() throws IOException, JSONException {
        return start(PORT);
    }

    public static Backend start(int port) throws IOException, JSONException {
        Backend b = new Backend();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::serve);
        b.server.start();
        TrackingSocket.start(b);
        return b;
    }

    public void stop() {
        if (server != null) server.stop(0);
        TrackingSocket.stop();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("backend stand-in on http://localhost:" + (args.length > 0 ? args[0] : PORT) + "/");
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            Call c = read(ex);
            Object out = dispatch(c);
            if (out instanceof byte[]) {
                body = (byte[]) out;
                type = contentType(c.path);
            } else if (out instanceof String) {
                body = ((String) out).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (out == null) {
                code = 404;
                body = error("not found").toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = out.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            body = fail(f.status, f.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            body = error(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    Object dispatch(Call c) throws Exception {
        calls.merge(c.path, 1, Integer::sum);
        Handler h = routes.get(c.path);
        String key = c.path;
        if (h == null) {
            String best = null;
            for (String prefix : prefixRoutes.keySet()) {
                if (c.path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
            }
            if (best == null) return null;
            h = prefixRoutes.get(best);
            c.rest = c.path.substring(best.length());
            key = best;
        }
        if (!open.containsKey(key)) {
            c.user = userByToken(c.get("token"));
        }
        synchronized (this) {
            return h.handle(c);
        }
    }

    private static Call read(HttpExchange ex) throws IOException {
        Call c = new Call();
        c.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        // Left encoded: a handler splits it on "/" first, then decodes each segment.
        c.path = path.startsWith("/") ? path.substring(1) : path;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, c.params);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        String body = buf.toString(StandardCharsets.UTF_8);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (!body.isEmpty()) {
            if ((ct != null && ct.contains("json")) || body.trim().startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(body);
                    for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String k = it.next();
                        c.params.put(k, json.optString(k));
                    }
                } catch (JSONException e) {
                    parseForm(body, c.params);
                }
            } else {
                parseForm(body, c.params);
            }
        }
        return c;
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".pdf")) return "application/pdf";
        if (path.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // ---- replies ----

    public static JSONObject ok() {
        return fail("OK", null);
    }

    public static JSONObject error(String message) {
        return fail("error", message);
    }

    static JSONObject fail(String status, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", status);
            if (message != null) o.put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    // ---- state ----

    public JSONArray table(String name) {
        JSONArray t = db.optJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            try {
                db.put(name, t);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return t;
    }

    /** The first row of table whose key equals value (compared as text), or null. */
    public JSONObject find(String table, String key, String value) {
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            JSONObject row = t.optJSONObject(i);
            if (row != null && row.optString(key).equals(value)) return row;
        }
        return null;
    }

    /** Every row of table whose key equals value (compared as text); every row when key is null. */
    public List<JSONObject> rows(String table, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            JSONObject row = t.optJSONObject(i);
            if (row != null && (key == null || row.optString(key).equals(value))) out.add(row);
        }
        return out;
    }

    public JSONObject require(String table, String key, String value, String error) {
        JSONObject row = find(table, key, value);
        if (row == null) throw new Fail("error", error);
        return row;
    }

    public void remove(String table, JSONObject row) {
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            if (t.opt(i) == row) {
                t.remove(i);
                return;
            }
        }
    }

    /** Appends row to table with the next numeric id. */
    public JSONObject insert(String table, JSONObject row) throws JSONException {
        JSONArray t = table(table);
        int max = 0;
        for (int i = 0; i < t.length(); i++) {
            max = Math.max(max, t.getJSONObject(i).optInt("id"));
        }
        row.put("id", String.valueOf(max + 1));
        t.put(row);
        return row;
    }

    /** The rows of list from skip, at most limit of them (default 20). */
    public static JSONArray page(JSONArray list, Call c) {
        int skip = Math.max(0, c.getInt("skip", 0));
        int limit = c.getInt("limit", 20);
        JSONArray out = new JSONArray();
        for (int i = skip; i < list.length() && out.length() < limit; i++) out.put(list.opt(i));
        return out;
    }

    public JSONObject userByToken(String token) {
        if (token.isEmpty()) throw new Fail("error", "token requerido");
        JSONObject u = find("users", "auth_token", token);
        if (u == null) throw new Fail("expired", "sesión expirada");
        return u;
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static JSONObject json(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /** A copy of row with only the given keys ("" for a missing one). */
    public static JSONObject pick(JSONObject row, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, row.has(k) ? row.get(k) : "");
        return o;
    }
}
