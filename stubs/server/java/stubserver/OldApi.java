// Stand-in for the app's backend server, which can't be had: answers the other version's API
// (webservices/, under /api/v1/) from the same Store as the NEW API, in that API's JSON shapes.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

class OldApi {

    static final String EXPIRED = "Failed to validate access-token";
    // Image URLs are signed for this long; after that the image route answers 403 until the app
    // asks POST image for a fresh one.
    private static final long URL_LIFE = 10 * 60 * 1000;
    private static final Set<String> ACTIONS = Set.of("viewed_packages", "skipped_packages", "engaged_packages", "flip", "exit_packages", "shared_packages");

    private final Store store;
    private final String base;

    OldApi(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    /**
     * The reply to one call: a JSON object or array, or null when no route matches. Store.Fail is
     * the app-level error ({"error": text} with 200), except code 400, a malformed request.
     * auth is X-Authorization: the session token, or the session id where the app sends that.
     */
    JsonElement answer(String method, String path, Map<String, String> q, byte[] raw, String auth) {
        String route = method + " " + path.replaceFirst("^(sources/category|packages/sources|users)/\\d+", "$1/:id");
        int index = StubServer.num(q.get("index"), 0);
        if (route.startsWith("POST ") && ACTIONS.contains(path)) {
            Store.User u = session(store.byId(auth));
            for (JsonElement id : body(raw).getAsJsonArray("Packages")) {
                u.actions.computeIfAbsent(path, k -> new ArrayList<>()).add(Store.id(Store.need(store.packages, id.getAsInt(), "Package")));
            }
            return new JsonObject();
        }
        switch (route) {
            case "POST android_token":
                return sessionJson(store.newUser());
            case "POST users/login":
                return sessionJson(store.signIn(text(raw, "Email"), text(raw, "Password")));
            case "POST users/linkprofile":
                return sessionJson(store.signUp(session(store.byId(auth)), text(raw, "Email"), text(raw, "Password")));
            case "POST users/google":
            case "POST users/fb": {
                JsonObject b = body(raw);
                String social = path.endsWith("google") ? text(raw, "GoogleId") : b.has("FbId") ? b.get("FbId").getAsString() : null;
                Store.User u = store.social(null, path.substring(6), social);
                u.name = u.name != null ? u.name : text(raw, "Name");
                u.userName = u.userName != null ? u.userName : text(raw, "UserName");
                return withCategories(u);
            }
            case "POST fb/sources": {
                Store.User u = user(auth);
                for (JsonElement id : body(raw).getAsJsonArray("Packages")) {
                    u.categories.add(store.categoryOf(Store.need(store.packages, id.getAsInt(), "Package")));
                }
                return withCategories(u);
            }
            case "POST users/password":
                return sessionJson(store.changePassword(user(auth), text(raw, "OldPassword"), text(raw, "NewPassword")));
            case "POST users/profile": {
                Store.User u = user(auth);
                JsonObject b = body(raw);
                if (b.has("Email") && !b.get("Email").getAsString().equalsIgnoreCase(u.email) && store.emailTaken(b.get("Email").getAsString())) {
                    throw new Store.Fail(422, "Email has already been taken");
                }
                u.userName = b.has("UserName") ? b.get("UserName").getAsString() : u.userName;
                u.name = b.has("Name") ? b.get("Name").getAsString() : u.name;
                u.email = b.has("Email") ? b.get("Email").getAsString() : u.email;
                u.sex = b.has("Sex") ? b.get("Sex").getAsString() : u.sex;
                u.dob = b.has("DOB") ? b.get("DOB").getAsString() : u.dob;
                return sessionJson(u);
            }
            case "POST users/profilepic/": {
                Store.User u = user(auth);
                // The one part's bytes: after its headers' blank line, up to the closing boundary.
                String s = new String(raw, StandardCharsets.ISO_8859_1);
                int start = s.indexOf("\r\n\r\n") + 4, end = s.lastIndexOf("\r\n--");
                if (start < 4 || end < start) {
                    throw new Store.Fail(400, "No picture part");
                }
                u.picture = Arrays.copyOfRange(raw, start, end);
                return sessionJson(u);
            }
            case "POST users/email/":
                return free(store.emailTaken(text(raw, "Email")), "Email has already been taken");
            case "POST users/username/":
                return free(userNameTaken(text(raw, "UserName")), "User name has already been taken");
            case "POST users/validity":
                return store.emailTaken(text(raw, "Email")) ? free(true, "Email has already been taken")
                        : free(userNameTaken(text(raw, "UserName")), "User name has already been taken");
            case "GET slideshow":
                // The sign-up slideshow counts its pages from 1.
                return page(store.packages, index - 1, 9, p -> {
                    JsonObject o = new JsonObject();
                    o.add("Id", p.get("id"));
                    o.addProperty("CDNUrl", signed(p.getAsJsonObject("images").get("thumbnail").getAsString()));
                    return o;
                });
            case "GET websources":
                user(auth);
                return page(store.sources, index, 8, this::sourceJson);
            case "GET categories":
                user(auth);
                return page(store.categories, index, 9, c -> {
                    JsonObject o = new JsonObject();
                    o.add("Id", c.get("id"));
                    o.add("Name", c.get("name"));
                    o.addProperty("CDNUrl", base + c.get("image_url").getAsString());
                    return o;
                });
            case "GET sources/category/:id": {
                user(auth);
                int id = Store.id(Store.need(store.categories, Integer.parseInt(path.split("/")[2]), "Category"));
                return page(Store.where(store.sources, s -> s.get("category_id").getAsInt() == id), index, 8, this::sourceJson);
            }
            case "GET source/profile":
            case "GET source/profile_details":
                user(auth);
                return sourceJson(Store.need(store.sources, StubServer.num(q.get("id"), -1), "Source"));
            case "GET packages/sources/:id": {
                Store.User u = user(auth);
                int id = Store.id(Store.need(store.sources, Integer.parseInt(path.split("/")[2]), "Source"));
                return page(Store.where(store.packages, p -> p.get("source_id").getAsInt() == id), index, 9, p -> packageJson(u, p));
            }
            case "GET saved_packages": {
                Store.User u = user(auth);
                return page(u.saved.stream().map(id -> Store.need(store.packages, id, "Package")).collect(Collectors.toList()), index, 9, p -> packageJson(u, p));
            }
            case "POST saved_packages":
            case "POST delete_packages": {
                Store.User u = user(auth);
                int id = Store.id(Store.need(store.packages, body(raw).get("PackageId").getAsInt(), "Package"));
                if (path.startsWith("saved")) {
                    u.saved.add(id);
                } else {
                    u.saved.remove(id);
                }
                return new JsonObject();
            }
            case "GET users/:id/recommend": {
                Store.User u = user(auth);
                if (!path.equals("users/" + u.id + "/recommend")) {
                    throw new Store.Fail(403, "Not this user's recommendations");
                }
                return list(store.recommended(u, StubServer.num(q.get("count"), 60)), p -> packageJson(u, p));
            }
            case "GET popular": {
                Store.User u = user(auth);
                List<JsonObject> popular = new ArrayList<>(store.packages);
                popular.sort(Comparator.comparingInt((JsonObject p) -> views(source(p))).reversed());
                return list(popular.subList(0, Math.min(StubServer.num(q.get("count"), 60), popular.size())), p -> packageJson(u, p));
            }
            case "POST image": {
                user(auth);
                String name = text(raw, "Path");
                if (name == null || !name.matches("[\\w.-]+") || StubServer.class.getClassLoader().getResource("images/" + name) == null) {
                    throw new Store.Fail(404, "Image not found");
                }
                JsonObject o = new JsonObject();
                o.addProperty("Path", signed("/images/" + name));
                return o;
            }
            default:
                if (method.equals("GET") && path.startsWith("sources/")) {
                    user(auth);
                    String term = path.substring("sources/".length());
                    return page(Store.where(store.sources, s -> Store.matches(s, term, "name", "username", "about_me")), index, 8, this::sourceJson);
                }
                return null;
        }
    }

    /** A signed image URL (expires) is its own permission: served to anyone until it expires. */
    boolean refused(Map<String, String> q) {
        String expires = q.get("expires");
        return expires != null && Long.parseLong(expires) < System.currentTimeMillis();
    }

    private Store.User user(String token) {
        return session(token == null ? null : store.byToken(token));
    }

    private static Store.User session(Store.User u) {
        if (u == null) {
            throw new Store.Fail(401, EXPIRED);
        }
        return u;
    }

    private boolean userNameTaken(String name) {
        return name != null && store.users.stream().anyMatch(u -> name.equalsIgnoreCase(userName(u)));
    }

    private static JsonObject body(byte[] raw) {
        try {
            return raw.length == 0 ? new JsonObject() : new JsonParser().parse(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Store.Fail(400, "Malformed JSON body");
        }
    }

    private static String text(byte[] raw, String key) {
        JsonElement v = body(raw).get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static JsonObject free(boolean taken, String message) {
        JsonObject o = new JsonObject();
        if (taken) {
            o.addProperty("error", message);
        }
        return o;
    }

    private String signed(String path) {
        return base + path + "?expires=" + (System.currentTimeMillis() + URL_LIFE);
    }

    // One page of a list: `size` items from page `index` (0 first); item 0 of page 0 carries the total.
    private static JsonArray page(List<JsonObject> all, int index, int size, Function<JsonObject, JsonObject> json) {
        JsonArray out = list(all.stream().skip((long) Math.max(index, 0) * size).limit(index < 0 ? 0 : size).collect(Collectors.toList()), json);
        if (index == 0 && out.size() > 0) {
            out.get(0).getAsJsonObject().addProperty("Count", all.size());
        }
        return out;
    }

    private static JsonArray list(List<JsonObject> all, Function<JsonObject, JsonObject> json) {
        JsonArray out = new JsonArray();
        all.forEach(o -> out.add(json.apply(o)));
        return out;
    }

    /* JSON */

    private static String userName(Store.User u) {
        return u.userName != null ? u.userName : u.email != null ? u.email.substring(0, Math.max(u.email.indexOf('@'), 0)) : "";
    }

    static JsonObject sessionJson(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", u.id);
        o.addProperty("UserName", userName(u));
        o.addProperty("Email", u.email != null ? u.email : "");
        o.addProperty("Token", u.token);
        o.addProperty("UsrType", u.email == null && u.social == null ? "Anonymous" : "User");
        // Optional keys are left out rather than sent as null, which the app would read as "null".
        if (u.name != null) {
            o.addProperty("Name", u.name);
        }
        if (u.sex != null) {
            o.addProperty("Sex", u.sex);
        }
        if (u.dob != null) {
            o.addProperty("DOB", u.dob);
        }
        if (u.picture != null) {
            o.addProperty("Picture", Base64.getEncoder().encodeToString(u.picture));
        }
        return o;
    }

    private static JsonObject withCategories(Store.User u) {
        JsonObject o = sessionJson(u);
        o.addProperty("CategoryExists", !u.categories.isEmpty());
        return o;
    }

    private JsonObject source(JsonObject pkg) {
        return Store.need(store.sources, pkg.get("source_id").getAsInt(), "Source");
    }

    private static int views(JsonObject source) {
        return source.has("number_of_views") ? source.get("number_of_views").getAsInt() : 0;
    }

    // Rank by views, 1 the most viewed, among the given sources.
    private static int rank(JsonObject source, List<JsonObject> among) {
        return 1 + (int) among.stream().filter(s -> views(s) > views(source)).count();
    }

    private JsonObject sourceJson(JsonObject s) {
        int id = Store.id(s), category = s.get("category_id").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("Id", id);
        o.add("Name", s.get("name"));
        o.add("Email", s.get("email"));
        o.add("WebSite", s.get("website"));
        o.add("UserName", s.get("username"));
        o.addProperty("Profile", base + s.get("profile_image_url").getAsString());
        o.addProperty("Category", String.valueOf(category));
        o.add("CategoryDesc", Store.need(store.categories, category, "Category").get("name"));
        o.addProperty("CategoryRank", rank(s, Store.where(store.sources, x -> x.get("category_id").getAsInt() == category)));
        o.addProperty("MuseRank", rank(s, store.sources));
        o.addProperty("Views", views(s));
        o.addProperty("ArtWorks", Store.where(store.packages, p -> p.get("source_id").getAsInt() == id).size());
        o.add("AboutMe", s.get("about_me"));
        return o;
    }

    // FunctionId: 2 when the caller saved it, else 0. One COVER page from the seed images.
    private JsonObject packageJson(Store.User u, JsonObject p) {
        JsonObject o = new JsonObject();
        o.add("Id", p.get("id"));
        o.add("PackageName", p.get("pkg_name"));
        o.add("Description", p.get("pkg_text"));
        o.add("SourceId", p.get("source_id"));
        o.add("Author", p.get("author"));
        o.add("Title", p.get("title"));
        o.addProperty("FunctionId", u.saved.contains(Store.id(p)) ? 2 : 0);
        JsonObject images = p.getAsJsonObject("images"), page = new JsonObject();
        String image = images.get("original").getAsString(), thumbnail = images.get("thumbnail").getAsString();
        page.addProperty("Id", Store.id(p) * 10L + 1);
        page.addProperty("Name", image.substring(image.lastIndexOf('/') + 1));
        page.addProperty("CDNUrl", signed(image));
        page.addProperty("Type", "COVER");
        page.addProperty("ContentType", "image/png");
        page.addProperty("ThumbNail", thumbnail.substring(thumbnail.lastIndexOf('/') + 1));
        page.addProperty("TNCDNUrl", signed(thumbnail));
        JsonArray pages = new JsonArray();
        pages.add(page);
        o.add("Pages", pages);
        return o;
    }
}
