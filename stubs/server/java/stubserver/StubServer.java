// Stand-in for the app's backend server, which can't be had: answers the app's NEW API on
// http://localhost:<port> from the in-memory Store, the other version's API under /api/v1/ from
// the same Store (OldApi), and serves the placeholder images.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class StubServer {

    private static final Set<String> URL_KEYS = Set.of("original", "thumbnail", "image_url", "profile_image_url", "source_profile_image_url");

    private final HttpServer http;
    private final Store store;
    private final String base;
    private final OldApi oldApi;

    private StubServer(int port) throws IOException {
        InputStream seed = Objects.requireNonNull(resource("seed.json"), "seed.json not on the classpath nor under stubs/server");
        try (Reader reader = new InputStreamReader(seed, StandardCharsets.UTF_8)) {
            store = new Store(new JsonParser().parse(reader).getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        base = "http://localhost:" + port();
        oldApi = new OldApi(store, base);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "18089"));
        StubServer server = start(port);
        System.out.println("Stub server on http://localhost:" + server.port());
    }

    // A classpath resource (stubs/server is a resource dir in the build), else the file under stubs/server.
    private static InputStream resource(String name) throws IOException {
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream(name);
        Path file = Paths.get("stubs/server", name);
        return in != null ? in : Files.exists(file) ? Files.newInputStream(file) : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                if (oldApi.refused(params(ex.getRequestURI().getRawQuery()))) {
                    send(ex, 403, envelope(403, null, "Image URL expired"));
                } else {
                    image(ex, path.substring("/images/".length()));
                }
                return;
            }
            if (path.startsWith("/api/v1/")) {
                old(ex, path.substring("/api/v1/".length()));
                return;
            }
            if (path.equals("/help")) {
                try (InputStream in = resource("help.html")) {
                    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    send(ex, 200, in.readAllBytes());
                }
                return;
            }
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            params.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            JsonObject data;
            try {
                data = newApi(ex.getRequestMethod(), path, params, ex.getRequestHeaders().getFirst("X-MUSE-Auth-Token"));
            } catch (Store.Fail f) {
                send(ex, 200, envelope(f.code, null, f.getMessage()));
                return;
            }
            if (data == null) {
                send(ex, 404, envelope(404, null, "No route for " + ex.getRequestMethod() + " " + path));
            } else {
                send(ex, 200, envelope(200, data, null));
            }
        } catch (RuntimeException e) {
            send(ex, 500, envelope(500, null, String.valueOf(e)));
        }
    }

    // The other version's API: bare JSON replies; app errors are {"error": text} with 200.
    private void old(HttpExchange ex, String path) throws IOException {
        JsonElement reply;
        try {
            reply = oldApi.answer(ex.getRequestMethod(), path, params(ex.getRequestURI().getRawQuery()),
                    ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("X-Authorization"));
        } catch (Store.Fail f) {
            if (f.code == 400) {
                send(ex, 400, node("error", new JsonPrimitive(f.getMessage())));
                return;
            }
            reply = node("error", new JsonPrimitive(f.getMessage()));
        }
        if (reply == null) {
            send(ex, 404, node("error", new JsonPrimitive("No route for " + ex.getRequestMethod() + " " + path)));
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject newApi(String method, String path, Map<String, String> p, String token) {
        String[] parts = path.split("/");
        int id = parts.length > 2 && parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) : -1;
        String route = method + " " + path.replaceFirst("^(/\\w+)/\\d+(?=/|$)", "$1/:id");
        switch (route) {
            case "POST /users/create_anonymous_user":
                return node("user", Store.userJson(store.newUser()));
            case "POST /users/sign_up":
                return node("user", Store.userJson(store.signUp(store.byToken(token), p.get("email"), p.get("password"))));
            case "POST /users/sign_in":
                return node("user", Store.userJson(store.signIn(p.get("email"), p.get("password"))));
            case "POST /oauth/facebook/callback":
            case "POST /oauth/google/callback":
                return node("user", Store.userJson(store.social(store.byToken(token), parts[2], p.get("access_token"))));
            case "POST /users/password":
                return node("user", Store.userJson(store.changePassword(store.auth(token), p.get("current_password"), p.get("password"))));
            case "POST /categories/:id/follow":
                return follow(token, store.categories, id, "Category", true);
            case "DELETE /categories/:id/unfollow":
                return follow(token, store.categories, id, "Category", false);
            case "POST /publishers/:id/follow":
                return follow(token, store.sources, id, "Publisher", true);
            case "DELETE /publishers/:id/unfollow":
                return follow(token, store.sources, id, "Publisher", false);
            case "POST /packages/:id/save":
                return follow(token, store.packages, id, "Package", true);
            case "DELETE /packages/:id/unsave":
                return follow(token, store.packages, id, "Package", false);
            case "GET /packages/saved": {
                Store.User u = store.auth(token);
                return packages(u.saved.stream().map(s -> Store.need(store.packages, s, "Package")).collect(Collectors.toList()), p);
            }
            case "GET /packages/recommended": {
                Store.User u = store.auth(token);
                return packages(store.recommended(u, num(p.get("limit"), 5)), p);
            }
            case "GET /categories":
                return node("categories", page(store.categories, p));
            case "GET /categories/:id/packages":
                Store.need(store.categories, id, "Category");
                return packages(Store.where(store.packages, x -> store.categoryOf(x) == id), p);
            case "GET /categories/:id/publishers":
                Store.need(store.categories, id, "Category");
                return sources(Store.where(store.sources, x -> x.get("category_id").getAsInt() == id), p);
            case "GET /publishers/:id":
                return node("source", store.sourceJson(Store.need(store.sources, id, "Publisher")));
            case "GET /publishers/:id/packages":
                Store.need(store.sources, id, "Publisher");
                return packages(Store.where(store.packages, x -> x.get("source_id").getAsInt() == id), p);
            case "GET /products": {
                String category = p.get("category_id");
                return node("products", page(Store.where(store.products, x -> category == null || x.get("category_id").getAsString().equals(category)), p));
            }
            case "GET /search": {
                String type = String.valueOf(p.get("type")), term = p.get("search_term");
                if (type.equalsIgnoreCase("package")) {
                    return packages(Store.where(store.packages, x -> Store.matches(x, term, "title", "pkg_text", "author", "pkg_name")), p);
                } else if (type.equalsIgnoreCase("source")) {
                    return sources(Store.where(store.sources, x -> Store.matches(x, term, "name", "username", "about_me")), p);
                }
                throw new Store.Fail(422, "Unknown search type: " + type);
            }
            default:
                return null;
        }
    }

    private JsonObject follow(String token, List<JsonObject> list, int id, String what, boolean add) {
        Store.User u = store.auth(token);
        Store.need(list, id, what);
        Set<Integer> ids = list == store.categories ? u.categories : list == store.sources ? u.sources : u.saved;
        if (add) {
            ids.add(id);
        } else {
            ids.remove(id);
        }
        return node("user", Store.userJson(u));
    }

    private JsonObject packages(List<JsonObject> list, Map<String, String> p) {
        list.replaceAll(store::packageJson);
        return node("packages", page(list, p));
    }

    private JsonObject sources(List<JsonObject> list, Map<String, String> p) {
        list.replaceAll(store::sourceJson);
        return node("sources", page(list, p));
    }

    private static JsonArray page(List<JsonObject> list, Map<String, String> p) {
        int skip = Math.max(num(p.get("skip"), 0), 0);
        int max = Math.max(num(p.get("max"), Integer.MAX_VALUE), 0);
        JsonArray out = new JsonArray();
        list.stream().skip(skip).limit(max).forEach(out::add);
        return out;
    }

    static int num(String s, int fallback) {
        return s == null || s.isEmpty() ? fallback : Integer.parseInt(s);
    }

    private static JsonObject node(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    private JsonObject envelope(int code, JsonObject data, String message) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("timestamp", format.format(new Date()));
        JsonObject error = new JsonObject();
        if (message != null) {
            error.addProperty("message", message);
        }
        JsonObject response = new JsonObject();
        response.add("status", status);
        response.add("data", data == null ? new JsonObject() : absolute(data));
        response.add("error", error);
        return node("response", response);
    }

    // Seed image paths ("/images/x.png") become URLs on this server; returns a copy.
    private JsonElement absolute(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonElement v = entry.getValue();
                boolean path = URL_KEYS.contains(entry.getKey()) && v.isJsonPrimitive() && v.getAsString().startsWith("/");
                o.add(entry.getKey(), path ? new JsonPrimitive(base + v.getAsString()) : absolute(v));
            }
            return o;
        } else if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(v -> a.add(absolute(v)));
            return a;
        }
        return e;
    }

    private void image(HttpExchange ex, String name) throws IOException {
        InputStream in = name.matches("[\\w.-]+") ? resource("images/" + name) : null;
        if (in == null) {
            send(ex, 404, envelope(404, null, "Image not found"));
            return;
        }
        try (in) {
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
            send(ex, 200, in.readAllBytes());
        }
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
