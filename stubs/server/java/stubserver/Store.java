// Stand-in for the app's backend server, which can't be had: the in-memory state it answers from
// (categories, sources, packages and products from the seed file, plus the users it creates).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class Store {

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class User {
        int id;
        String token;
        String email;
        String password;
        String social;
        Set<Integer> categories = new LinkedHashSet<>();
        Set<Integer> sources = new LinkedHashSet<>();
        Set<Integer> saved = new LinkedHashSet<>();
        // The other version's profile fields and the lock-screen actions it reports (OldApi).
        String userName, name, sex, dob;
        byte[] picture;
        Map<String, List<Integer>> actions = new HashMap<>();
    }

    final List<JsonObject> categories;
    final List<JsonObject> sources;
    final List<JsonObject> packages;
    final List<JsonObject> products;
    final List<User> users = new ArrayList<>();

    Store(JsonObject seed) {
        categories = list(seed, "categories");
        sources = list(seed, "sources");
        packages = list(seed, "packages");
        products = list(seed, "products");
        categories.sort(Comparator.comparingInt(c -> c.get("category_order").getAsInt()));
        packages.sort(Comparator.comparing((JsonObject p) -> p.get("created").getAsString()).reversed());
    }

    private static List<JsonObject> list(JsonObject seed, String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    static JsonObject need(List<JsonObject> list, int id, String what) {
        for (JsonObject o : list) {
            if (id(o) == id) {
                return o;
            }
        }
        throw new Fail(404, what + " not found");
    }

    static List<JsonObject> where(List<JsonObject> list, Predicate<JsonObject> test) {
        return list.stream().filter(test).collect(Collectors.toList());
    }

    static boolean matches(JsonObject o, String term, String... keys) {
        String t = term == null ? "" : term.toLowerCase();
        for (String key : keys) {
            JsonElement v = o.get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().toLowerCase().contains(t)) {
                return true;
            }
        }
        return false;
    }

    int categoryOf(JsonObject pkg) {
        return need(sources, pkg.get("source_id").getAsInt(), "Publisher").get("category_id").getAsInt();
    }

    /* USERS */

    User newUser() {
        User u = new User();
        u.id = users.size() + 1;
        u.token = UUID.randomUUID().toString();
        users.add(u);
        return u;
    }

    User byToken(String token) {
        return users.stream().filter(u -> u.token.equals(token)).findFirst().orElse(null);
    }

    User byId(String id) {
        return users.stream().filter(u -> String.valueOf(u.id).equals(id)).findFirst().orElse(null);
    }

    boolean emailTaken(String email) {
        return email != null && users.stream().anyMatch(u -> email.trim().equalsIgnoreCase(u.email));
    }

    User auth(String token) {
        User u = byToken(token);
        if (u == null) {
            throw new Fail(401, "Invalid or missing authentication token");
        }
        return u;
    }

    // An anonymous caller becomes the new account, so what it followed and saved stays with it.
    private User claim(User caller) {
        return caller != null && caller.email == null && caller.social == null ? caller : newUser();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    User signUp(User caller, String email, String password) {
        if (blank(email) || blank(password)) {
            throw new Fail(422, "Email and password are required");
        }
        if (emailTaken(email)) {
            throw new Fail(422, "Email has already been taken");
        }
        User u = claim(caller);
        u.email = email.trim();
        u.password = password;
        return u;
    }

    User signIn(String email, String password) {
        if (blank(email) || blank(password)) {
            throw new Fail(422, "Email and password are required");
        }
        User u = users.stream().filter(x -> email.trim().equalsIgnoreCase(x.email)).findFirst()
                .orElseThrow(() -> new Fail(401, "No account found for this email"));
        if (!u.password.equals(password)) {
            throw new Fail(401, "Wrong password");
        }
        return u;
    }

    // The sign-in SDKs are stand-ins too: any non-empty token is accepted, one user per token.
    User social(User caller, String provider, String accessToken) {
        if (blank(accessToken)) {
            throw new Fail(401, "Missing access token");
        }
        String key = provider + ":" + accessToken;
        User u = users.stream().filter(x -> key.equals(x.social)).findFirst().orElse(null);
        if (u == null) {
            u = claim(caller);
            u.social = key;
        }
        return u;
    }

    User changePassword(User u, String current, String password) {
        if (u.password == null) {
            throw new Fail(422, "This account has no password");
        }
        if (!u.password.equals(current)) {
            throw new Fail(401, "Current password is wrong");
        }
        if (blank(password)) {
            throw new Fail(422, "Password can't be blank");
        }
        u.password = password;
        return u;
    }

    List<JsonObject> recommended(User u, int limit) {
        Predicate<JsonObject> followed = p -> u.sources.contains(p.get("source_id").getAsInt())
                || u.categories.contains(categoryOf(p));
        List<JsonObject> out = where(packages, p -> !u.saved.contains(id(p)) && followed.test(p));
        out.addAll(where(packages, p -> !u.saved.contains(id(p)) && !followed.test(p)));
        return out.subList(0, Math.min(Math.max(limit, 0), out.size()));
    }

    /* JSON */

    static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("authentication_token", u.token);
        o.add("categories_followed", ints(u.categories));
        o.add("sources_followed", ints(u.sources));
        o.add("packagesSaved", ints(u.saved));
        return o;
    }

    private static JsonArray ints(Set<Integer> ids) {
        JsonArray a = new JsonArray();
        ids.forEach(a::add);
        return a;
    }

    JsonObject packageJson(JsonObject p) {
        JsonObject o = new JsonObject();
        p.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        o.remove("product_ids");
        JsonObject source = need(sources, p.get("source_id").getAsInt(), "Publisher");
        o.add("source_name", source.get("name"));
        o.add("source_profile_image_url", source.get("profile_image_url"));
        JsonArray list = new JsonArray();
        if (p.has("product_ids")) {
            for (JsonElement id : p.getAsJsonArray("product_ids")) {
                list.add(need(products, id.getAsInt(), "Product"));
            }
        }
        o.add("products", list);
        return o;
    }

    JsonObject sourceJson(JsonObject s) {
        JsonObject o = new JsonObject();
        s.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        int id = id(s);
        o.addProperty("number_of_packages", where(packages, p -> p.get("source_id").getAsInt() == id).size());
        o.addProperty("number_of_followers", users.stream().filter(u -> u.sources.contains(id)).count());
        return o;
    }
}
