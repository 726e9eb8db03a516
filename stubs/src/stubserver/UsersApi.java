/*
 * Part of the stand-in REST server (see StubServer): users and activity logs.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static stubserver.Store.str;

public final class UsersApi {
    static final List<String> ROLES = Arrays.asList("admin", "manager", "accountant", "viewer");

    private UsersApi() {}

    static void register(StubServer s) {
        Store store = s.store;

        s.on("GET", "api/v1/users", req -> {
            if (!AuthApi.isAdmin(req.user)) return StubServer.Reply.error(403, "Admin access required.");
            List<JsonObject> all = store.table("users");
            String q = blankToNull(req.query.get("q"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject u : all) {
                if (q == null || contains(str(u, "name"), q) || contains(str(u, "email"), q)
                        || contains(str(u, "phone"), q) || contains(str(u, "role"), q)) rows.add(u);
            }
            rows.sort(Comparator.comparingInt((JsonObject u) -> u.get("id").getAsInt()).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject u : rows) list.add(item(u));
            JsonObject data = new JsonObject();
            data.addProperty("total_users", all.size());
            data.addProperty("active_count", all.stream().filter(UsersApi::active).count());
            data.addProperty("admin_count", all.stream().filter(AuthApi::isAdmin).count());
            data.add("users", page(list));
            return StubServer.Reply.ok(null, data);
        });

        s.on("POST", "api/v1/users", req -> {
            if (!AuthApi.isAdmin(req.user)) return StubServer.Reply.error(403, "Admin access required.");
            String error = invalid(store, req.body, null);
            if (error != null) return StubServer.Reply.error(422, error);
            JsonObject u = new JsonObject();
            fill(u, req.body);
            if (!u.has("status")) u.addProperty("status", "active");
            store.insert("users", u);
            return StubServer.Reply.ok("User created.", item(u));
        });

        s.on("PUT", "api/v1/users/{id}", req -> {
            if (!AuthApi.isAdmin(req.user)) return StubServer.Reply.error(403, "Admin access required.");
            JsonObject u = store.find("users", req.intParam("id"));
            if (u == null) return StubServer.Reply.error(404, "User not found.");
            String error = invalid(store, req.body, u);
            if (error != null) return StubServer.Reply.error(422, error);
            fill(u, req.body);
            return StubServer.Reply.ok("User updated.", item(u));
        });

        s.on("POST", "api/v1/users/{id}/toggle", req -> {
            if (!AuthApi.isAdmin(req.user)) return StubServer.Reply.error(403, "Admin access required.");
            JsonObject u = store.find("users", req.intParam("id"));
            if (u == null) return StubServer.Reply.error(404, "User not found.");
            if (self(req, u)) return StubServer.Reply.error(422, "You cannot deactivate your own account.");
            boolean nowActive = !active(u);
            u.addProperty("status", nowActive ? "active" : "inactive");
            return StubServer.Reply.ok(nowActive ? "User activated." : "User deactivated.", item(u));
        });

        s.on("DELETE", "api/v1/users/{id}", req -> {
            if (!AuthApi.isAdmin(req.user)) return StubServer.Reply.error(403, "Admin access required.");
            JsonObject u = store.find("users", req.intParam("id"));
            if (u == null) return StubServer.Reply.error(404, "User not found.");
            if (self(req, u)) return StubServer.Reply.error(422, "You cannot delete your own account.");
            store.remove("users", u.get("id").getAsInt());
            return StubServer.Reply.ok("User deleted.", null);
        });

        s.on("GET", "api/v1/activity-logs", req -> {
            if (!AuthApi.isAdmin(req.user)) return StubServer.Reply.error(403, "Admin access required.");
            String search = blankToNull(req.query.get("search"));
            String date = blankToNull(req.query.get("date"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject log : store.table("activity_logs")) {
                JsonObject user = store.find("users", intOr(log, "user_id"));
                if (user == null && str(log, "user_name") != null) {    // a deleted user: the name stored with the row
                    user = new JsonObject();
                    user.addProperty("id", intOr(log, "user_id"));
                    user.addProperty("name", str(log, "user_name"));
                }
                if (date != null && (str(log, "created_at") == null || !str(log, "created_at").startsWith(date))) continue;
                if (search != null && !contains(str(log, "action"), search) && !contains(str(log, "description"), search)
                        && !contains(str(user, "name"), search)) continue;
                JsonObject row = new JsonObject();
                row.addProperty("id", log.get("id").getAsInt());
                row.addProperty("action", str(log, "action"));
                row.addProperty("description", str(log, "description"));
                row.addProperty("created_at", str(log, "created_at"));
                row.add("user", user != null ? item(user) : null);
                rows.add(row);
            }
            rows.sort(Comparator.comparingInt((JsonObject r) -> r.get("id").getAsInt()).reversed());
            JsonArray list = new JsonArray();
            rows.forEach(list::add);
            JsonObject data = new JsonObject();
            data.add("logs", page(list));
            return StubServer.Reply.ok(null, data);
        });
    }

    /** The refusal for a create (existing == null) or an update, or null when the body is valid. */
    private static String invalid(Store store, JsonObject body, JsonObject existing) {
        String name = blankToNull(str(body, "name")), email = blankToNull(str(body, "email"));
        if (name == null || email == null) return "Name and email are required.";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "The email must be a valid email address.";
        for (JsonObject u : store.table("users")) {
            if (u != existing && email.equalsIgnoreCase(str(u, "email"))) return "The email has already been taken.";
        }
        String password = str(body, "password");
        if (existing == null && password == null) return "The password field is required.";
        if (password != null && password.length() < 8) return "The password must be at least 8 characters.";
        String role = str(body, "role");
        if (role == null || !ROLES.contains(role.toLowerCase(Locale.US))) return "The selected role is invalid.";
        String status = str(body, "status");
        if (status != null && !"active".equalsIgnoreCase(status) && !"inactive".equalsIgnoreCase(status)) {
            return "The selected status is invalid.";
        }
        return null;
    }

    /** Copies the sent fields onto the stored user; a missing password or phone keeps the old one. */
    private static void fill(JsonObject u, JsonObject body) {
        u.addProperty("name", str(body, "name").trim());
        u.addProperty("email", str(body, "email").trim());
        if (str(body, "password") != null) u.addProperty("password", str(body, "password"));
        if (str(body, "phone") != null) u.addProperty("phone", str(body, "phone"));
        u.addProperty("role", str(body, "role").toLowerCase(Locale.US));
        if (str(body, "status") != null) u.addProperty("status", str(body, "status").toLowerCase(Locale.US));
        JsonArray allowed = new JsonArray();
        if (body.has("allowed_projects") && body.get("allowed_projects").isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray("allowed_projects")) allowed.add(id.getAsInt());
        }
        // A list left out keeps the user's projects, as a flag left out keeps its value.
        if (body.has("allowed_projects") || !u.has("allowed_projects")) u.add("allowed_projects", allowed);
        for (String perm : AuthApi.PERMISSIONS) {
            String key = "perm_" + perm;
            if (body.has(key) && !body.get(key).isJsonNull()) u.addProperty(key, body.get(key).getAsBoolean());
        }
    }

    /** A user as the app's UserItem reads it, without the password. */
    private static JsonObject item(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.get("id").getAsInt());
        for (String key : new String[]{"name", "email", "phone", "role", "status", "created_at"}) {
            o.addProperty(key, str(u, key));
        }
        return o;
    }

    /** One page holding every row, as the app reads only page 1. */
    private static JsonObject page(JsonArray rows) {
        JsonObject p = new JsonObject();
        p.addProperty("current_page", 1);
        p.add("data", rows);
        p.addProperty("last_page", 1);
        p.addProperty("total", rows.size());
        return p;
    }

    private static boolean self(StubServer.Req req, JsonObject u) {
        return u.get("id").getAsInt() == req.user.get("id").getAsInt();
    }

    private static boolean active(JsonObject u) {
        return "active".equalsIgnoreCase(str(u, "status"));
    }

    private static boolean contains(String value, String term) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT));
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static int intOr(JsonObject o, String key) {
        Integer v = Store.intOrNull(o, key);
        return v != null ? v : -1;
    }
}
