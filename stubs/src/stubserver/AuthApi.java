/*
 * Part of the stand-in REST server (see StubServer): sign-in, sign-out and the signed-in
 * profile, whose modules and effective permissions follow the user's role and permission flags.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static stubserver.Store.bool;
import static stubserver.Store.str;

public final class AuthApi {
    /** Permission flags as UsersActivity sends them (perm_<name>), plus the two it never sends. */
    static final String[] PERMISSIONS = {
            "dashboard_view", "dashboard_customize", "projects_view", "projects_manage", "categories_view",
            "debit_view", "debit_manage", "credit_view", "credit_manage", "investors_view", "investors_manage",
            "inventory_manage", "workforce_manage"};
    static final String[] MODULES = {
            "dashboard", "projects", "categories", "companies", "investors", "debit", "credit", "vendors",
            "inventory", "workforce", "users", "activity_logs", "settings"};

    private AuthApi() {}

    static void register(StubServer s) {
        Store store = s.store;
        s.onOpen("POST", "api/v1/login", req -> {
            String email = str(req.body, "email"), password = str(req.body, "password");
            for (JsonObject u : store.table("users")) {
                if (email != null && email.equalsIgnoreCase(str(u, "email")) && password != null
                        && password.equals(str(u, "password")) && "active".equalsIgnoreCase(str(u, "status"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("success", true);
                    o.addProperty("message", "Signed in.");
                    o.addProperty("token", store.newToken(u));
                    o.add("user", profile(store, u));
                    return StubServer.Reply.json(200, o);
                }
            }
            return StubServer.Reply.error(401, "Invalid credentials or account deactivated.");
        });
        s.on("POST", "api/v1/logout", req -> {
            store.dropToken(req.token);
            return StubServer.Reply.ok("Signed out.", null);
        });
        s.on("GET", "api/v1/me", req -> {
            JsonObject o = new JsonObject();
            o.add("user", profile(store, req.user));
            JsonObject company = new JsonObject();
            company.addProperty("name", str(store.seed, "company_name"));
            company.add("logo_url", null);
            company.add("favicon_url", null);
            o.add("company", company);
            return StubServer.Reply.ok(o);
        });
    }

    public static boolean isAdmin(JsonObject user) {
        return "admin".equalsIgnoreCase(str(user, "role"));
    }

    /** Whether the user holds a permission: admins hold all, others by their perm_ flag. */
    public static boolean can(JsonObject user, String permission) {
        return isAdmin(user) || bool(user, "perm_" + permission);
    }

    static JsonArray allowedProjects(JsonObject user) {
        return user.has("allowed_projects") && user.get("allowed_projects").isJsonArray()
                ? user.getAsJsonArray("allowed_projects") : new JsonArray();
    }

    /** The UserDto the app stores: role, modules, allowed projects and effective permissions. */
    static JsonObject profile(Store store, JsonObject u) {
        boolean admin = isAdmin(u);
        JsonObject p = new JsonObject();
        p.addProperty("id", u.get("id").getAsInt());
        p.addProperty("name", str(u, "name"));
        p.addProperty("email", str(u, "email"));
        String role = str(u, "role") != null ? str(u, "role").toLowerCase() : "viewer";
        p.addProperty("role", role);
        p.addProperty("role_label", Character.toUpperCase(role.charAt(0)) + role.substring(1));
        p.addProperty("is_admin", admin);
        JsonArray allowed = allowedProjects(u);
        p.add("allowed_projects", allowed);
        if (allowed.size() == 1) p.addProperty("locked_project_id", allowed.get(0).getAsInt());
        else p.add("locked_project_id", null);
        JsonObject perms = new JsonObject();
        for (String perm : PERMISSIONS) perms.addProperty(perm, can(u, perm));
        p.add("effective_permissions", perms);
        p.add("permissions", perms.deepCopy());
        JsonObject modules = new JsonObject();
        boolean unrestricted = allowed.size() == 0;
        for (String m : MODULES) {
            JsonObject a = new JsonObject();
            a.addProperty("view", moduleAccess(u, m, false, unrestricted));
            a.addProperty("manage", moduleAccess(u, m, true, unrestricted));
            modules.add(m, a);
        }
        p.add("modules", modules);
        p.addProperty("can_see_funds", admin || can(u, "dashboard_view") || can(u, "debit_view") || can(u, "credit_view"));
        return p;
    }

    private static boolean moduleAccess(JsonObject u, String module, boolean manage, boolean unrestricted) {
        switch (module) {
            case "dashboard": return can(u, manage ? "dashboard_customize" : "dashboard_view");
            case "projects": return can(u, manage ? "projects_manage" : "projects_view");
            case "categories": return can(u, manage ? "debit_manage" : "categories_view");
            case "companies": return can(u, manage ? "projects_manage" : "projects_view") && unrestricted;
            case "investors": return can(u, manage ? "investors_manage" : "investors_view");
            case "debit": return can(u, manage ? "debit_manage" : "debit_view");
            case "credit": return can(u, manage ? "credit_manage" : "credit_view");
            case "vendors": return can(u, manage ? "debit_manage" : "debit_view") && unrestricted;
            case "inventory":
                return manage ? can(u, "inventory_manage") || can(u, "debit_manage")
                        : can(u, "debit_view") || can(u, "inventory_manage");
            case "workforce":
                return manage ? can(u, "workforce_manage") || can(u, "debit_manage")
                        : can(u, "debit_view") || can(u, "workforce_manage");
            default: return isAdmin(u);
        }
    }
}
